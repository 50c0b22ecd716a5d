/*
 * Shows a fixed 1280×720 borderless login window, signs the user in and then hands control to the
 * server selection window. The constructor loads the background art, builds absolutely positioned
 * custom-painted controls, prefills the username from a stored session or a per-user text file,
 * and starts an asynchronous update check. Pressing login runs authentication on a SwingWorker
 * thread. On success, the username and UUID parsed from the returned JSON go to the shared
 * LauncherWrapper and the session manager, ServerSelector opens, and this window disposes itself.
 * The nested painted components all share the static quality helper for smooth rendering.
 */
package launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import launcher.auth.AuthClient;
import launcher.auth.UserSessionManager;
import launcher.ui.BrandIcon;
import launcher.update.LauncherAutoUpdater;
import launcher.update.ServerSelector;

/**
 * Holds the form controls as fields so restoreSavedSession, doLogin and setControlsEnabled can
 * reach them after initUI has built them.
 */
public class LoginWindow extends JFrame {
    /**
     * Shown in the bottom-left version label.
     */
    private static final String VERSION = "1.9.0";

    private final AuthClient authClient = new AuthClient();
    private final UserSessionManager sessionManager = new UserSessionManager();
    /**
     * Shared with ServerSelector, which receives it after login; both the saved-session path and
     * the login path record the user here.
     */
    private final LauncherWrapper launcherWrapper;

    private BufferedImage backgroundImage;

    private StyledTextField usernameField;
    private StyledPasswordField passwordField;
    private GlowButton loginButton;
    private GlowButton registerButton;

    private JLabel statusLabel;
    private JLabel versionLabel;
    private JProgressBar progressBar;
    private JPanel root;
    private TopBar topBar;
    /**
     * Non-null only while a drag that began on the top strip is in progress.
     */
    private Point dragOffset;

    public LoginWindow() {
        this(new LauncherWrapper());
    }

    /**
     * Order matters: initUI must create the fields before restoreSavedSession writes into them.
     * The update check runs last so it can refer to a fully built window.
     */
    public LoginWindow(LauncherWrapper launcherWrapper) {
        this.launcherWrapper = launcherWrapper;
        loadImages();
        initUI();
        restoreSavedSession();
        LauncherAutoUpdater.checkForUpdatesAsync(this);
    }

    private void loadImages() {
        // Falls back to a second image when the first is missing; if both fail, BackgroundPanel
        // paints a gradient instead.
        backgroundImage = readImage("/images/login_concept_bg.png");
        if (backgroundImage == null) {
            backgroundImage = readImage("/images/ui_bg_space.png");
        }
    }

    /**
     * Returns null both for a missing resource and for any read failure, so callers only need a
     * null check.
     */
    private BufferedImage readImage(String path) {
        try {
            URL url = getClass().getResource(path);
            return url == null ? null : ImageIO.read(url);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void initUI() {
        setTitle("Aurora-Realm Launcher");
        // Undecorated is needed for the custom top bar, and for the translucent background set
        // below, which Swing rejects on a decorated frame.
        setUndecorated(true);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Equal minimum and maximum sizes pin the window, since every child is placed with
        // absolute pixel coordinates that assume 1280×720.
        setSize(1280, 720);
        setMinimumSize(new Dimension(1280, 720));
        setMaximumSize(new Dimension(1280, 720));
        setResizable(false);
        setLocationRelativeTo(null);
        setBackground(new Color(0, 0, 0, 0));

        // Icon failures are swallowed so the window still opens without branding.
        try {
            BrandIcon.apply(this);
            BrandIcon.applyTaskbarIcon();
        } catch (Throwable ignored) {
        }

        root = new BackgroundPanel();
        // Null layout means every child must get explicit bounds through setBounds, or it will not
        // appear.
        root.setLayout(null);
        setContentPane(root);

        topBar = new TopBar();
        topBar.setBounds(0, 0, 1280, 40);
        root.add(topBar);

        // The buttons sit at x 1192 and 1232, each 32 px wide, which leaves an 8 px gap between
        // them and 16 px at the right edge.
        JButton minimize = topBarButton("—");
        minimize.setBounds(1192, 5, 32, 26);
        minimize.addActionListener(e -> setState(JFrame.ICONIFIED));
        topBar.add(minimize);

        JButton close = topBarButton("×");
        close.setBounds(1232, 5, 32, 26);
        close.addActionListener(e -> {
            // Disposing before exit releases the native window first; System.exit then stops any
            // background workers, such as the update check.
            dispose();
            System.exit(0);
        });
        topBar.add(close);

        JLabel loginLabel = makeLabel("Логин", 742, 300, 120, 24, 17, true);
        root.add(loginLabel);

        usernameField = new StyledTextField("Введите логин");
        usernameField.setBounds(742, 329, 420, 54);
        root.add(usernameField);

        JLabel passwordLabel = makeLabel("Пароль", 742, 408, 120, 24, 17, true);
        root.add(passwordLabel);

        passwordField = new StyledPasswordField("Введите пароль");
        passwordField.setBounds(742, 437, 420, 54);
        root.add(passwordField);

        // Placed below the buttons, which end at y 592. setStatus later rewrites its text and
        // colour.
        statusLabel = makeLabel("●  Введите логин и пароль от сайта.", 742, 610, 430, 20, 14, false);
        statusLabel.setForeground(new Color(91, 255, 143));
        root.add(statusLabel);

        loginButton = new GlowButton("ВОЙТИ", true);
        loginButton.setBounds(742, 536, 188, 56);
        loginButton.addActionListener(e -> doLogin());
        root.add(loginButton);

        registerButton = new GlowButton("РЕГИСТРАЦИЯ", false);
        registerButton.setBounds(954, 536, 208, 56);
        registerButton.addActionListener(e -> openRegister());
        root.add(registerButton);

        versionLabel = makeLabel("Версия лаунчера: " + VERSION, 10, 689, 240, 20, 14, false);
        versionLabel.setForeground(new Color(228, 220, 255, 190));
        root.add(versionLabel);

        progressBar = new JProgressBar();
        progressBar.setVisible(false);

        // Makes Enter in either field trigger doLogin.
        getRootPane().setDefaultButton(loginButton);
    }

    /**
     * Creates a white label with the given bounds and font size, in bold when the flag is set.
     */
    private JLabel makeLabel(String text, int x, int y, int w, int h, int size, boolean bold) {
        JLabel label = new JLabel(text);
        label.setBounds(x, y, w, h);
        label.setForeground(Color.WHITE);
        label.setFont(new Font("Segoe UI", bold ? Font.BOLD : Font.PLAIN, size));
        return label;
    }

    private JButton topBarButton(String text) {
        JButton button = new JButton(text);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setForeground(new Color(240, 232, 255));
        // The close glyph gets a 22 pt font against 18 pt for the minimize dash, so both read at a
        // similar visual size.
        button.setFont(new Font("Segoe UI", Font.PLAIN, text.equals("×") ? 22 : 18));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.addMouseListener(new MouseAdapter() {
            // Hover turns the glyph pure white; exit restores the softer lavender set above.
            @Override public void mouseEntered(MouseEvent e) { button.setForeground(Color.WHITE); }
            @Override public void mouseExited(MouseEvent e) { button.setForeground(new Color(240, 232, 255)); }
        });
        return button;
    }

    /**
     * Stored in a hidden folder under the user's home directory, so it persists across launches.
     */
    private Path lastUsernamePath() {
        return Paths.get(System.getProperty("user.home"), ".aurora-realm", "last_username.txt");
    }

    /**
     * Returns an empty string when the file is missing or unreadable. Trimming drops the trailing
     * newline an external editor may add.
     */
    private String loadLastUsername() {
        try {
            Path path = lastUsernamePath();
            if (!Files.isRegularFile(path)) return "";
            return Files.readString(path, StandardCharsets.UTF_8).trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Blank names are ignored so a failed or empty entry never erases the stored name. CREATE with
     * TRUNCATE_EXISTING overwrites the previous name instead of appending, and write errors are
     * swallowed.
     */
    private void saveLastUsername(String username) {
        try {
            if (username == null || username.isBlank()) return;
            Path path = lastUsernamePath();
            Files.createDirectories(path.getParent());
            Files.writeString(
                    path,
                    username.trim(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any exception from the session manager falls back to the last-username file, so a corrupt
     * session never blocks the form.
     */
    private void restoreSavedSession() {
        try {
            String[] session = sessionManager.loadSession();
            // A session counts only if it has a non-blank username at index 0. Index 1 is the
            // value saved as the UUID in doLogin.
            if (session != null && session.length >= 2 && session[0] != null && !session[0].isBlank()) {
                usernameField.setText(session[0]);
                passwordField.setText("");
                // The wrapper gets the stored user at once, but the form stays open, with the
                // password cleared, for a fresh login.
                launcherWrapper.setLoggedInUser(session[0], session[1]);
                saveLastUsername(session[0]);
            } else {
                usernameField.setText(loadLastUsername());
                passwordField.setText("");
            }
        } catch (Throwable ignored) {
            usernameField.setText(loadLastUsername());
            passwordField.setText("");
        }
        // Re-enables the controls on every path, including after an exception.
        setControlsEnabled(true);
    }

    /**
     * Runs on the event thread; only the network call moves to the worker thread.
     */
    private void doLogin() {
        String username = usernameField.getText() == null ? "" : usernameField.getText().trim();
        // The password is used exactly as typed, unlike the username, which is trimmed.
        String password = new String(passwordField.getPassword());

        if (username.isEmpty() || password.isEmpty()) {
            setStatus("●  Заполните логин и пароль.", new Color(255, 110, 135));
            return;
        }

        // Saved before authentication so the typed name is still prefilled next time even if the
        // login fails.
        saveLastUsername(username);
        // Disabling the form and both buttons prevents a second request while the worker is
        // running; every exit path in done() turns them back on.
        setControlsEnabled(false);
        setStatus("●  Выполняется вход в аккаунт...", new Color(91, 255, 143));

        SwingWorker<String, Void> worker = new SwingWorker<>() {
            @Override
            protected String doInBackground() {
                // Runs off the event thread so the window keeps repainting during the network
                // call. A null result means failure, and the reason is read from getLastMessage.
                return authClient.authenticate(username, password);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from authenticate wrapped in
                    // ExecutionException; the outer catch reports it.
                    String json = get();
                    if (json == null) {
                        String msg = authClient.getLastMessage();
                        setStatus("●  " + (msg != null ? msg : "Ошибка входа."), new Color(255, 110, 135));
                        JOptionPane.showMessageDialog(LoginWindow.this, msg != null ? msg : "Ошибка входа.", "Ошибка", JOptionPane.ERROR_MESSAGE);
                        setControlsEnabled(true);
                        return;
                    }

                    // The name reported by the server, not the typed one, is what gets stored and
                    // passed on; it overwrites the last-username file below.
                    String loggedUsername = authClient.getLoggedInUsername(json);
                    String loggedUUID = authClient.getLoggedInUUID(json);

                    if (loggedUsername == null || loggedUUID == null) {
                        setStatus("●  Не удалось получить имя пользователя или UUID.", new Color(255, 110, 135));
                        JOptionPane.showMessageDialog(LoginWindow.this, "Не удалось получить имя пользователя или UUID.", "Ошибка", JOptionPane.ERROR_MESSAGE);
                        setControlsEnabled(true);
                        return;
                    }

                    // The wrapper, the session store and the username file are all updated before
                    // the next window opens.
                    launcherWrapper.setLoggedInUser(loggedUsername, loggedUUID);
                    sessionManager.saveSession(loggedUsername, loggedUUID);
                    saveLastUsername(loggedUsername);
                    setStatus("●  Успешный вход. Открываем список серверов...", new Color(91, 255, 143));

                    // ServerSelector receives this window as well as the wrapper.
                    new ServerSelector(launcherWrapper, LoginWindow.this).setVisible(true);
                    // окно снова показывается при смене аккаунта — оно должно принять новый вход
                    passwordField.setText("");
                    setControlsEnabled(true);
                    setStatus("●  Введите логин и пароль от сайта.", new Color(91, 255, 143));
                    // The window is disposed, not exited, so the frame can be shown again with the
                    // reset form.
                    dispose();
                } catch (Throwable ex) {
                    // Catches exceptions both from get() and from the JSON parsing helpers.
                    ex.printStackTrace();
                    setStatus("●  Ошибка: " + ex.getMessage(), new Color(255, 110, 135));
                    JOptionPane.showMessageDialog(LoginWindow.this, "Ошибка: " + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                    setControlsEnabled(true);
                }
            }
        };
        worker.execute();
    }

    private void setStatus(String text, Color color) {
        statusLabel.setText(text);
        statusLabel.setForeground(color);
    }

    /**
     * Setting editable as well as enabled keeps the custom-painted fields from accepting input
     * while disabled.
     */
    private void setControlsEnabled(boolean enabled) {
        usernameField.setEnabled(enabled);
        usernameField.setEditable(enabled);
        passwordField.setEnabled(enabled);
        passwordField.setEditable(enabled);
        loginButton.setEnabled(enabled);
        registerButton.setEnabled(enabled);
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Any failure, including a desktop that does not support browsing, is shown to the user in a
     * dialog rather than thrown.
     */
    private void openRegister() {
        try {
            Desktop.getDesktop().browse(new URI("https://aurora-realm.example/register.php"));
        } catch (Throwable ex) {
            JOptionPane.showMessageDialog(this, "Не удалось открыть регистрацию: " + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Paints the whole window surface and handles dragging, because the undecorated frame has no
     * native title bar.
     */
    private class BackgroundPanel extends JPanel {
        BackgroundPanel() {
            setOpaque(false);
            // Drags the undecorated window when grabbed by the top bar
            MouseAdapter drag = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    // Only a press within the top strip's height (40 px) starts a drag. Example:
                    // window at (100, 50) and press at screen (300, 60) gives an offset of (200,
                    // 10).
                    if (e.getY() <= topBar.getHeight()) {
                        dragOffset = new Point(e.getXOnScreen() - LoginWindow.this.getX(), e.getYOnScreen() - LoginWindow.this.getY());
                    }
                }
                @Override public void mouseDragged(MouseEvent e) {
                    if (dragOffset != null) {
                        // Continuing that example, dragging to screen (350, 80) moves the window
                        // to (150, 70), so the grabbed point stays under the cursor.
                        LoginWindow.this.setLocation(e.getXOnScreen() - dragOffset.x, e.getYOnScreen() - dragOffset.y);
                    }
                }
                // Clearing the offset means a later drag that starts below the strip does not move
                // the window.
                @Override public void mouseReleased(MouseEvent e) { dragOffset = null; }
            };
            addMouseListener(drag);
            addMouseMotionListener(drag);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Paints on a copy so the rendering hints and paints set here do not leak into the
            // painting of child components.
            Graphics2D g2 = (Graphics2D) g.create();
            quality(g2);
            if (backgroundImage != null) {
                // Stretches the image to the panel size, so art of any resolution fills the
                // window.
                g2.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), null);
            } else {
                // Fallback used when neither background image could be loaded.
                g2.setPaint(new GradientPaint(0, 0, new Color(8, 5, 28), getWidth(), getHeight(), new Color(49, 12, 89)));
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            g2.setColor(new Color(158, 101, 255, 165));
            g2.setStroke(new BasicStroke(1.15f));
            // Width and height minus 1 keep the right and bottom edges of the 1 px frame inside
            // the visible area.
            g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

            // darkened strip behind the top bar
            GradientPaint top = new GradientPaint(0, 0, new Color(4, 6, 22, 235), 0, 42, new Color(7, 8, 30, 230));
            g2.setPaint(top);
            // This 40 px strip, with its divider line at y 40, lines up with the TopBar bounds set
            // in initUI.
            g2.fillRect(0, 0, getWidth(), 40);
            g2.setColor(new Color(158, 101, 255, 120));
            g2.drawLine(0, 40, getWidth(), 40);
            g2.dispose();
        }
    }

    /**
     * Transparent, so the dark strip painted by BackgroundPanel shows through behind the title and
     * the buttons.
     */
    private class TopBar extends JPanel {
        TopBar() {
            setOpaque(false);
            setLayout(null);
            JLabel title = new JLabel("Aurora-Realm Launcher");
            title.setForeground(Color.WHITE);
            title.setFont(new Font("Segoe UI", Font.PLAIN, 15));
            title.setBounds(52, 9, 240, 22);
            add(title);
            JLabel icon = new JLabel();
            try {
                URL url = LoginWindow.class.getResource("/images/app_icon.png");
                if (url != null) {
                    // If the resource is absent or cannot be decoded, the catch leaves the icon
                    // label empty; the 18×18 scaling matches the label bounds.
                    Image scaled = ImageIO.read(url).getScaledInstance(18, 18, Image.SCALE_SMOOTH);
                    icon.setIcon(new ImageIcon(scaled));
                }
            } catch (Throwable ignored) {
            }
            icon.setBounds(16, 9, 18, 18);
            add(icon);
        }

        @Override protected void paintComponent(Graphics g) { super.paintComponent(g); }
    }

    /**
     * Draws its own rounded translucent box and shows placeholder text while empty and unfocused.
     */
    private static class StyledTextField extends JTextField {
        private final String placeholder;
        StyledTextField(String placeholder) {
            this.placeholder = placeholder;
            setOpaque(false);
            setForeground(Color.WHITE);
            setCaretColor(Color.WHITE);
            setSelectionColor(new Color(139, 72, 255, 140));
            setSelectedTextColor(Color.WHITE);
            setFont(new Font("Segoe UI", Font.PLAIN, 18));
            setBorder(new EmptyBorder(0, 18, 0, 18));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            quality(g2);
            g2.setColor(new Color(16, 18, 62, 200));
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
            g2.setColor(new Color(148, 108, 255, isFocusOwner() ? 220 : 165));
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.dispose();
            // Because the field is non-opaque, super only draws text and the caret on top of the
            // box painted above.
            super.paintComponent(g);
            // The placeholder hides as soon as the field gains focus, even with no text typed yet.
            if (getText().isEmpty() && !isFocusOwner()) {
                Graphics2D g3 = (Graphics2D) g.create();
                quality(g3);
                g3.setColor(new Color(210, 199, 240, 145));
                g3.setFont(getFont());
                FontMetrics fm = g3.getFontMetrics();
                // x 18 matches the left border inset. The baseline centres the text: with height
                // 54, font height 25 and ascent 19, y = (54 − 25) / 2 + 19 = 33.
                g3.drawString(placeholder, 18, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                g3.dispose();
            }
        }
    }

    /**
     * Mirrors StyledTextField but tests emptiness through getPassword, since the password field's
     * text is masked with the bullet echo character.
     */
    private static class StyledPasswordField extends JPasswordField {
        private final String placeholder;
        StyledPasswordField(String placeholder) {
            this.placeholder = placeholder;
            setOpaque(false);
            setForeground(Color.WHITE);
            setCaretColor(Color.WHITE);
            setSelectionColor(new Color(139, 72, 255, 140));
            setSelectedTextColor(Color.WHITE);
            setFont(new Font("Segoe UI", Font.PLAIN, 18));
            setBorder(new EmptyBorder(0, 18, 0, 18));
            setEchoChar('•');
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            quality(g2);
            g2.setColor(new Color(16, 18, 62, 200));
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
            g2.setColor(new Color(148, 108, 255, isFocusOwner() ? 220 : 165));
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.dispose();
            super.paintComponent(g);
            if (getPassword().length == 0 && !isFocusOwner()) {
                Graphics2D g3 = (Graphics2D) g.create();
                quality(g3);
                g3.setColor(new Color(210, 199, 240, 145));
                g3.setFont(getFont());
                FontMetrics fm = g3.getFontMetrics();
                g3.drawString(placeholder, 18, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                g3.dispose();
            }
        }
    }

    /**
     * Paints a rounded gradient button: a bright purple-to-blue fill when primary, a dark navy
     * fill otherwise.
     */
    private static class GlowButton extends JButton {
        private final boolean primary;
        GlowButton(String text, boolean primary) {
            super(text);
            this.primary = primary;
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setForeground(Color.WHITE);
            setFont(new Font("Segoe UI", Font.BOLD, 18));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setMargin(new Insets(0, 0, 0, 0));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            quality(g2);
            // Pressed is checked before rollover, so it wins. Alpha for primary is 255·a, giving
            // 216 pressed, 255 hovered and 244 idle; secondary uses 240·a, giving 204, 240 and
            // 230.
            float a = getModel().isPressed() ? 0.85f : (getModel().isRollover() ? 1.0f : 0.96f);
            if (primary) {
                g2.setPaint(new GradientPaint(0, 0, new Color(179, 86, 255, (int) (255 * a)), getWidth(), 0, new Color(85, 120, 255, (int) (255 * a))));
            } else {
                g2.setPaint(new GradientPaint(0, 0, new Color(18, 20, 66, (int) (240 * a)), getWidth(), 0, new Color(12, 14, 46, (int) (240 * a))));
            }
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
            g2.setColor(primary ? new Color(230, 200, 255, 180) : new Color(164, 120, 255, 165));
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
            g2.dispose();
            // With the content area unfilled, super only draws the label text over the custom
            // fill.
            super.paintComponent(g);
        }
    }

    /**
     * Enables antialiasing, bicubic interpolation and quality rendering. The paint methods apply
     * it to each copied Graphics2D, and the copies are disposed afterwards.
     */
    private static void quality(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    }
}
