/*
 * Tests the login window and the start-up routing around it, against StandIn. LauncherWrapper.main
 * opens the login form, or the server list when a session is saved. Signing in saves the session
 * and opens the list, bad input leaves the form usable, and switching account returns to a blank
 * form. Window drag, minimise and close controls are checked on both windows. Each test gets its
 * own game folder and starts and ends with no saved session.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import launcher.auth.UserSessionManager;
import launcher.update.ServerSelector;
import launcher.util.GameDirectory;

class LoginWindowTest {

    @TempDir
    Path tmp;

    private StandIn web;
    /**
     * One manager seeds, reads and clears the stored session around each test, so no login from
     * one test leaks into the next.
     */
    private final UserSessionManager sessions = new UserSessionManager();

    @BeforeEach
    void setUp() throws Exception {
        // Set before anything reads the game folder, because the choice is stored outside tmp and
        // would otherwise point wherever the last test left it.
        GameDirectory.set(tmp.resolve("game"));
        sessions.clearSession();
        web = new StandIn(tmp);
    }

    @AfterEach
    void tearDown() {
        Ui.closeAll();
        web.close();
        sessions.clearSession();
    }

    static JTextField username(LoginWindow w) {
        // JPasswordField extends JTextField, so the password box is excluded to get the login
        // field.
        return Ui.onEdt(() -> Ui.find(w.getContentPane(), JTextField.class, c -> !(c instanceof JPasswordField)));
    }

    static JPasswordField password(LoginWindow w) {
        return Ui.onEdt(() -> Ui.find(w.getContentPane(), JPasswordField.class, c -> true));
    }

    static String status(LoginWindow w) {
        // The status line is the label whose text begins with the bullet mark.
        return Ui.onEdt(() -> Ui.find(w.getContentPane(), JLabel.class, c -> c.getText().startsWith("●")).getText());
    }

    static ServerSelector signIn(LoginWindow w, String user, String pass) {
        Ui.run(() -> {
            username(w).setText(user);
            password(w).setText(pass);
        });
        Ui.click(w.getContentPane(), "ВОЙТИ");
        // Waits until the server list window is showing and returns it.
        return Ui.window(ServerSelector.class);
    }

    @Test
    void startOpensLoginWithoutSessionAndServerListWithOne() {
        LauncherWrapper.main(new String[0]);
        Ui.window(LoginWindow.class);
        assertFalse(Ui.showing(ServerSelector.class));
        Ui.closeAll();

        // With a saved session, the start skips login and opens the list showing that name.
        sessions.saveSession("Alex", "0d9b1bbbb9bd3b9c8e2e4c7b2a29c5a1");
        LauncherWrapper.main(new String[0]);
        ServerSelector selector = Ui.window(ServerSelector.class, "Alex");
        assertFalse(Ui.showing(LoginWindow.class));
        assertNotNull(selector);
    }

    @Test
    void signInSavesSessionOpensServerListAndIsRememberedAtNextStart() {
        LauncherWrapper.main(new String[0]);
        LoginWindow login = Ui.window(LoginWindow.class);
        // The login is typed in lower case, yet the saved session and the label hold the
        // capitalised name, so the name comes from the server response.
        ServerSelector selector = signIn(login, "steve", "qwerty123");

        assertEquals("Steve", sessions.loadSession()[0]);
        Ui.until("окно входа закрыто", () -> !login.isShowing());
        assertNotNull(Ui.onEdt(() -> Ui.find(selector.getContentPane(), JLabel.class, c -> "Steve".equals(c.getText()))));

        Ui.closeAll();
        sessions.clearSession();
        LauncherWrapper.main(new String[0]);
        // After clearing the session and restarting, the form is prefilled with the last name, so
        // the remembered login outlives clearSession.
        assertEquals("Steve", username(Ui.window(LoginWindow.class)).getText());
    }

    @Test
    void emptyFieldOrWrongPasswordLeaveTheFormUsable() {
        LoginWindow login = Ui.onEdt(LoginWindow::new);
        Ui.run(() -> login.setVisible(true));
        Ui.run(() -> username(login).setText("steve"));
        // Only the login is filled, so the click must only show the fill-in prompt in the status
        // line.
        Ui.click(login.getContentPane(), "ВОЙТИ");
        Ui.until("просьба заполнить поля", () -> status(login).contains("Заполните логин и пароль."));

        Ui.run(() -> password(login).setText("wrong"));
        Ui.click(login.getContentPane(), "ВОЙТИ");
        // A wrong password shows an error dialog. After it closes, the fields and button are
        // enabled again, the status repeats the error, and no session is saved.
        JDialog error = Ui.dialog("Неверный логин или пароль.");
        Ui.run(error::dispose);
        Ui.until("форма снова доступна", () -> password(login).isEnabled() && Ui.button(login.getContentPane(), "ВОЙТИ").isEnabled());
        assertTrue(status(login).contains("Неверный логин или пароль."));
        assertNull(sessions.loadSession());
        assertFalse(Ui.showing(ServerSelector.class));
    }

    @Test
    void switchAccountClearsSessionAndTakesANewSignIn() {
        LauncherWrapper.main(new String[0]);
        LoginWindow login = Ui.window(LoginWindow.class);
        ServerSelector first = signIn(login, "steve", "qwerty123");

        // Switching account clears the session and opens a fresh form with editable fields, an
        // empty password and the initial prompt.
        Ui.click(first.getContentPane(), "СМЕНИТЬ АККАУНТ");
        LoginWindow again = Ui.window(LoginWindow.class);
        assertNull(sessions.loadSession());
        assertTrue(Ui.onEdt(() -> username(again).isEditable() && password(again).isEnabled()));
        assertEquals("", new String(password(again).getPassword()));
        assertEquals("●  Введите логин и пароль от сайта.", status(again));

        ServerSelector second = signIn(again, "alex", "secret456");
        assertEquals("Alex", sessions.loadSession()[0]);
        assertNotNull(Ui.onEdt(() -> Ui.find(second.getContentPane(), JLabel.class, c -> "Alex".equals(c.getText()))));
    }

    @Test
    void registerOpensTheBrowserOrShowsTheError() {
        LoginWindow login = Ui.onEdt(LoginWindow::new);
        Ui.run(() -> login.setVisible(true));
        Ui.click(login.getContentPane(), "РЕГИСТРАЦИЯ");
        // Whether the error dialog must appear depends on whether this machine can open a browser;
        // either way the login window stays open.
        boolean browser = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
        if (!browser) {
            assertNotNull(Ui.dialog("Не удалось открыть регистрацию"));
        }
        assertTrue(login.isShowing());
    }

    /**
     * Sends a press, a drag and a release at window-relative x, y, with screen coordinates built
     * from the window position. A handler that tracks screen positions therefore moves the window
     * by dx, dy.
     */
    private static void drag(java.awt.Component on, java.awt.Window w, int x, int y, int dx, int dy) {
        Ui.run(() -> {
            int sx = w.getX() + x, sy = w.getY() + y;
            on.dispatchEvent(new MouseEvent(on, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, sx, sy, 1, false, MouseEvent.BUTTON1));
            on.dispatchEvent(new MouseEvent(on, MouseEvent.MOUSE_DRAGGED, 0, 0, x + dx, y + dy, sx + dx, sy + dy, 1, false, MouseEvent.BUTTON1));
            on.dispatchEvent(new MouseEvent(on, MouseEvent.MOUSE_RELEASED, 0, 0, x + dx, y + dy, sx + dx, sy + dy, 1, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    void windowControlsMinimiseDragAndClose() throws Exception {
        // NoExit records the exit status instead of letting a close end the test JVM. It is
        // removed again in the finally block.
        Ui.NoExit noExit = new Ui.NoExit();
        System.setSecurityManager(noExit);
        try {
            LoginWindow login = Ui.onEdt(LoginWindow::new);
            Ui.run(() -> login.setVisible(true));
            Point start = login.getLocation();
            // A press near the top (y 20) drags the window by 40, 25, while one lower down (y 200)
            // leaves it in place, so only the top strip acts as a drag handle.
            drag(login.getContentPane(), login, 300, 20, 40, 25);
            assertEquals(new Point(start.x + 40, start.y + 25), login.getLocation());
            drag(login.getContentPane(), login, 300, 200, 40, 25);
            assertEquals(new Point(start.x + 40, start.y + 25), login.getLocation());
            // "—" minimises and "×" closes. The close counts as an exit once NoExit holds a status
            // and the window is no longer displayable.
            Ui.click(login.getContentPane(), "—");
            Ui.until("окно входа свёрнуто", () -> login.getState() == Frame.ICONIFIED);
            Ui.click(login.getContentPane(), "×");
            Ui.until("выход из окна входа", () -> noExit.status != null && !login.isDisplayable());

            // Reset so that the second window's exit is detected separately.
            noExit.status = null;
            LauncherWrapper wrapper = new LauncherWrapper();
            // The UUID is given here without dashes.
            wrapper.setLoggedInUser("Steve", "5627dd98e6be3c21b8a8e92344183641");
            ServerSelector selector = Ui.onEdt(() -> new ServerSelector(wrapper, null));
            Ui.run(() -> selector.setVisible(true));
            JLabel brand = Ui.onEdt(() -> Ui.find(selector.getContentPane(), JLabel.class, c -> "NORDHAVEN".equals(c.getText())));
            start = selector.getLocation();
            // Dragging the brand label's container moves the selector by −15, 10.
            drag(brand.getParent(), selector, 30, 20, -15, 10);
            assertEquals(new Point(start.x - 15, start.y + 10), selector.getLocation());
            // The selector's own window buttons are found by simple class name: the first
            // minimises and the second exits with status 0.
            List<JButton> controls = Ui.onEdt(() -> Ui.all(selector.getContentPane(), JButton.class).stream()
                    .filter(b -> b.getClass().getSimpleName().equals("WindowButton")).collect(Collectors.toList()));
            SwingUtilities.invokeLater(controls.get(0)::doClick);
            Ui.until("список свёрнут", () -> selector.getState() == Frame.ICONIFIED);
            SwingUtilities.invokeLater(controls.get(1)::doClick);
            Ui.until("выход из списка", () -> noExit.status != null && !selector.isDisplayable());
            assertEquals(0, noExit.status);
        } finally {
            System.setSecurityManager(null);
        }
    }
}
