/*
 * Opens ServerSelector for a signed-in user with StandIn serving the catalog. It then checks the
 * cards the selector builds, the details a picked card shows, and that the shop button leaves the
 * window open; tearDown clears the saved session.
 */
package launcher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import launcher.LauncherWrapper;
import launcher.StandIn;
import launcher.Ui;
import launcher.util.GameDirectory;

class ServerSelectorTest {

    @TempDir
    Path tmp;

    private StandIn web;
    private ServerSelector selector;

    @BeforeEach
    void setUp() throws Exception {
        GameDirectory.set(tmp.resolve("game"));
        web = new StandIn(tmp);
        LauncherWrapper wrapper = new LauncherWrapper();
        wrapper.setLoggedInUser("Steve", "5627dd98e6be3c21b8a8e92344183641");
        selector = Ui.onEdt(() -> new ServerSelector(wrapper, null));
        Ui.run(() -> selector.setVisible(true));
    }

    @AfterEach
    void tearDown() {
        Ui.closeAll();
        web.close();
        new launcher.auth.UserSessionManager().clearSession();
    }

    /**
     * Returns the whole text of the first label, in tree order, that starts with prefix, so each
     * check names a label by its opening words.
     */
    private String hero(String prefix) {
        return Ui.onEdt(() -> Ui.find(selector.getContentPane(), JLabel.class, c -> Ui.text(c).startsWith(prefix)).getText());
    }

    @Test
    void cardsComeFromTheRemoteCatalogAndAPickFillsTheBigPanel() {
        // Cards are recognized by the simple class name ServerCard and kept in tree order, which
        // is expected to be tmcraft then vanilla.
        List<JComponent> cards = Ui.onEdt(() -> Ui.all(selector.getContentPane(), JComponent.class).stream()
                .filter(c -> c.getClass().getSimpleName().equals("ServerCard")).collect(Collectors.toList()));
        assertEquals(2, cards.size());

        JComponent vanilla = cards.get(1);
        // dispatchEvent on the event thread delivers the left-button press to the card's listeners
        // at once, so the labels are updated before the next lookup.
        Ui.run(() -> vanilla.dispatchEvent(new MouseEvent(vanilla, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1)));
        assertEquals("VANILLA 1.21", hero("VANILLA"));
        assertEquals("Minecraft 1.21  •  Vanilla", hero("Minecraft"));
        assertEquals("Чистое выживание. Каталог с сайта.", hero("Чистое"));
        assertEquals("Адрес:  vanilla.nordhaven.example:25566", hero("Адрес"));
        assertEquals("Автоматически будет выбрана Java 21 для Minecraft 1.21.", hero("Автоматически"));

        JComponent tmcraft = cards.get(0);
        Ui.run(() -> tmcraft.dispatchEvent(new MouseEvent(tmcraft, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1)));
        assertEquals("Minecraft 1.12.2  •  Forge", hero("Minecraft"));
        assertEquals("Автоматически будет выбрана Java 8 для Minecraft 1.12.2.", hero("Автоматически"));
    }

    @Test
    void shopLinkGoesToTheBrowserWithoutLeavingTheList() {
        Ui.click(selector.getContentPane(), "МАГАЗИН");
        // The empty run returns only after the posted click has been handled, so the browser call
        // has happened before the window and dialog checks.
        Ui.run(() -> { });
        assertTrue(selector.isShowing());
        assertFalse(Ui.showing(JDialog.class));
    }
}
