/*
 * Builds and runs an undecorated launcher window with three parts: a sidebar of server cards
 * loaded from the catalog service, a hero panel that describes the chosen server, and a bottom bar
 * with status text, a progress line and account actions. Pressing a card calls selectServer, which
 * fills the hero labels, shows the Java major version to be used and resets the progress row. The
 * play button calls launchSelected, which disables the controls, searches for a fitting Java
 * executable on one background thread, and passes the server and that path to the wrapper. Results
 * return to the Swing thread through invokeLater. Everything else is custom painting of panels,
 * buttons, icons and the scroll bar, all sharing the quality rendering hints and the colour
 * constants.
 */
package launcher.update;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicScrollBarUI;

import launcher.LauncherWrapper;
import launcher.LoginWindow;
import launcher.auth.UserSessionManager;
import launcher.config.ServerCatalogService;
import launcher.config.ServerDefinition;
import launcher.ui.SettingsDialog;
import launcher.util.AppEnv;

/**
 * The frame has no native title bar and a fixed size, so the header provides dragging plus its own
 * minimize and close buttons. The component fields below are assigned while the constructor builds
 * the layout.
 */
public class ServerSelector extends JFrame {

    private static final String VERSION = "1.8.1";

    /**
     * These are the two ends of the diagonal background gradient that BackgroundPanel paints,
     * running from BG_B at the top-left to BG_A at the bottom-right.
     */
    private static final Color BG_A = new Color(5, 7, 26);
    private static final Color BG_B = new Color(10, 8, 42);

    /**
     * Panel and card fills are translucent (alpha 204 to 226 of 255), so the painted background
     * shows faintly through them.
     */
    private static final Color PANEL = new Color(8, 9, 31, 212);
    private static final Color PANEL_ALT = new Color(11, 13, 37, 204);
    /**
     * CARD and CARD_SELECTED are the ServerCard fills for the normal and selected states.
     * BORDER_GLOW below is the outline of the selected card.
     */
    private static final Color CARD = new Color(10, 12, 34, 218);
    private static final Color CARD_SELECTED = new Color(25, 17, 66, 226);

    private static final Color BORDER = new Color(90, 73, 155, 140);
    private static final Color BORDER_GLOW = new Color(191, 99, 255, 200);
    private static final Color TEXT = new Color(250, 248, 255);
    private static final Color TEXT_MID = new Color(197, 189, 227);
    private static final Color TEXT_LOW = new Color(136, 130, 177);

    /**
     * ACCENT and ACCENT_2 are the two ends of the accent gradients used for the active nav
     * underline and the selected card's side bar.
     */
    private static final Color ACCENT = new Color(150, 85, 255);
    private static final Color ACCENT_2 = new Color(235, 72, 248);
    private static final Color GREEN = new Color(87, 233, 157);

    /**
     * This font family name is passed to every Font created in this class. AWT substitutes another
     * font when the family is not installed.
     */
    private static final String FONT = "Segoe UI";

    /**
     * These are classpath resource paths, read once by loadAssets. A missing resource leaves the
     * matching image field null, and each painter that uses it has a fallback.
     */
    private static final String IMG_BG = "/images/ui_bg_space.png";
    private static final String IMG_HERO = "/images/ui_hero_characters.png";
    private static final String IMG_PROFILE = "/images/mprofile.png";

    /**
     * The wrapper must not be null. loginWindow may be null; logout then creates a new LoginWindow
     * for the same wrapper.
     */
    private final LauncherWrapper launcherWrapper;
    private final LoginWindow loginWindow;
    /**
     * Used as the username fallback in resolveUsername and cleared by the logout button.
     */
    private final UserSessionManager sessionManager = new UserSessionManager();
    /**
     * A single worker thread runs launches one at a time. The windowClosed listener shuts it down.
     */
    private final ExecutorService launchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Cards are kept in catalog order. The constructor selects index 0, and setUiEnabled walks the
     * whole list.
     */
    private final List<ServerCard> cards = new ArrayList<>();

    /**
     * selectServer changes both fields together. selectedServer stays null until a card is chosen,
     * and setUiEnabled keeps the play button disabled while it is null.
     */
    private ServerCard selectedCard;
    private ServerDefinition selectedServer;

    /**
     * The HeroPanel constructor assigns these fields, so they are null until buildHeroSection has
     * run.
     */
    private JLabel heroTitle;
    private JLabel heroMeta;
    private JLabel heroDesc;
    private JLabel heroAddress;
    private FancyButton playButton;
    private JPanel featuresPanel;

    /**
     * buildBottomBar assigns these. The constructor also hands progressLine to the wrapper as its
     * progress bar.
     */
    private JLabel statusTop;
    private JLabel statusBottom;
    private JLabel  percentLabel;
    private ProgressLine progressLine;
    /**
     * This row holds the progress line and percent label. It is hidden except while a launch is
     * being prepared or running.
     */
    private JPanel progressRow;

    private JButton  settingsButton;
    private JButton logoutButton;

    
    /**
     * Each image stays null when its resource is missing or cannot be decoded.
     */
    private BufferedImage bgImage;
    private BufferedImage heroImage;
    private BufferedImage profileImage;


    /**
     * Holds the offset from the window origin to the mouse-press point. It is recorded on press
     * and reused on every drag event; while it is still null, dragging does nothing.
     */
    private Point dragOffset;

    /**
     * Build order matters. buildSidebar creates the cards before the hero panel and bottom bar
     * exist, and selectServer writes to hero labels, status labels, progressLine and playButton.
     * The first card is therefore selected only after all three parts are built.
     */
    public ServerSelector(LauncherWrapper wrapper, LoginWindow loginWindow) {
        this.launcherWrapper = Objects.requireNonNull(wrapper, "launcherWrapper");
        this.loginWindow = loginWindow;

        // Images are loaded before any panel is built. buildAccountBar calls renderAvatar during
        // construction, and renderAvatar copies profileImage into a fixed icon only once.
        loadAssets();

        
        launcher.ui.BrandIcon.apply(this);
        launcher.ui.BrandIcon.applyTaskbarIcon();

        setTitle("Nordhaven Launcher");
        // Without native decorations there is no system title bar, which is why the header handles
        // dragging and holds its own WindowButtons.
        setUndecorated(true);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(1260, 720);
        setMinimumSize(new Dimension(1200, 680));
        // Centering is done after setSize, so it uses the final window size.
        setLocationRelativeTo(null);
        setResizable(false);

        // windowClosed fires after dispose, which happens both on the close button and on logout.
        // shutdownNow then interrupts a running launch task and discards queued ones.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                launchExecutor.shutdownNow();
            }
        });

        // The root panel paints the full-window background. Its 12 px empty border leaves a
        // visible margin around the rounded shell.
        BackgroundPanel root = new BackgroundPanel();
        root.setLayout(new BorderLayout());
        root.setBorder(new EmptyBorder(12, 12, 12, 12));
        setContentPane(root);

        // The shell is the only RoundedPanel created with glow set. The 14 px horizontal gap
        // separates the sidebar from the content column.
        JPanel shell = new RoundedPanel(new BorderLayout(14, 0), new Color(5, 7, 25, 122), 24, new Color(155, 69, 255, 185), true);
        shell.setOpaque(false);
        shell.setBorder(new EmptyBorder(16, 16, 16, 16));
        root.add(shell, BorderLayout.CENTER);

        shell.add(buildSidebar(), BorderLayout.WEST);

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setOpaque(false);
        content.add(buildHeader(), BorderLayout.NORTH);
        content.add(buildHeroSection(), BorderLayout.CENTER);
        content.add(buildBottomBar(), BorderLayout.SOUTH);
        shell.add(content, BorderLayout.CENTER);

        // This must come after buildBottomBar, because that method creates progressLine.
        wrapper.setMainFrame(this);
        wrapper.setProgressBar(progressLine);
        // Every value change, including those made through the wrapper, rewrites the percent
        // label. The bar's model fires only when the value actually changes, so setting the same
        // value again sends no event.
        progressLine.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                int value = progressLine.getValue();
                percentLabel.setText(value + "%");
            }
        });

        // With an empty catalog nothing is selected. The play button keeps its initial enabled
        // state, but launchSelected returns at once while selectedServer is null.
        if (!cards.isEmpty()) {
            selectServer(cards.get(0));
        }

        // The update check starts last, once the frame is fully built, and receives this frame.
        LauncherAutoUpdater.checkForUpdatesAsync(this);
    }

    private void loadAssets() {
        bgImage = loadImage(IMG_BG);
        heroImage = loadImage(IMG_HERO);
        profileImage = loadImage(IMG_PROFILE);
    }

    /**
     * getResource resolves the leading-slash path from the classpath root and returns null when
     * the resource is absent. Read errors also yield null, so callers only need to test for null.
     */
    private BufferedImage loadImage(String path) {
        try {
            URL url = getClass().getResource(path);
            return url == null ? null : ImageIO.read(url);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The header doubles as the title bar. It holds the brand name, the nav buttons and the window
     * buttons, and carries the drag listener that moves the frame.
     */
    private JPanel buildHeader() {
        RoundedPanel header = new RoundedPanel(new BorderLayout(16, 0), PANEL, 20, BORDER, false);
        header.setOpaque(false);
        header.setPreferredSize(new Dimension(0, 82));
        header.setBorder(new EmptyBorder(10, 18, 10, 16));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 7));
        left.setOpaque(false);

        JLabel name = new JLabel("NORDHAVEN");
        name.setForeground(TEXT);
        name.setFont(new Font(FONT, Font.BOLD, 31));
        left.add(name);

        JSeparator divider = new JSeparator(SwingConstants.VERTICAL);
        divider.setPreferredSize(new Dimension(1, 42));
        divider.setForeground(new Color(77, 71, 117));
        left.add(divider);

        header.add(left, BorderLayout.WEST);

        JPanel nav = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 0));
        nav.setOpaque(false);
        // The home button gets a null URL, so openUrl returns immediately and the click has no
        // further effect. The store button opens its URL in the system browser.
        nav.add(new NavButton("ГЛАВНАЯ", NavButton.IconType.HOME, true, null));
        nav.add(new NavButton("МАГАЗИН", NavButton.IconType.CART, false, "https://nordhaven.example/donate.php"));
        header.add(nav, BorderLayout.CENTER);

        JPanel winButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 6));
        winButtons.setOpaque(false);
        JButton minimize = new WindowButton(WindowButton.Type.MINIMIZE);
        minimize.addActionListener(e -> setState(JFrame.ICONIFIED));
        JButton close = new WindowButton(WindowButton.Type.CLOSE);
        // dispose fires windowClosed, which shuts down the executor, before System.exit ends the
        // JVM along with any launch task still on the worker thread.
        close.addActionListener(e -> {
            dispose();
            System.exit(0);
        });
        winButtons.add(minimize);
        winButtons.add(close);
        header.add(winButtons, BorderLayout.EAST);

        // One adapter handles both press and drag, so the grabbed point stays under the cursor.
        // Example: window at (100,50), press at screen (160,70) gives offset (60,20); a later drag
        // to (300,200) moves the window to (240,180).
        MouseAdapter drag = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragOffset = new Point(e.getXOnScreen() - getX(), e.getYOnScreen() - getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragOffset != null) {
                    setLocation(e.getXOnScreen() - dragOffset.x, e.getYOnScreen() - dragOffset.y);
                }
            }
        };
        // The adapter is registered on the header and on its left panel. The nav and window
        // buttons handle their own mouse events, so presses on them click instead of dragging.
        header.addMouseListener(drag);
        header.addMouseMotionListener(drag);
        left.addMouseListener(drag);
        left.addMouseMotionListener(drag);

        return header;
    }

    /**
     * The sidebar has a fixed 350 px preferred width and stacks a title block, a scrollable card
     * list and the account bar, top to bottom.
     */
    private JPanel buildSidebar() {
        RoundedPanel sidebar = new RoundedPanel(new BorderLayout(0, 12), PANEL, 22, BORDER, false);
        sidebar.setOpaque(false);
        sidebar.setPreferredSize(new Dimension(350, 0));
        sidebar.setBorder(new EmptyBorder(18, 18, 16, 18));

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);

        JPanel titleRow = new JPanel();
        titleRow.setOpaque(false);
        titleRow.setLayout(new BoxLayout(titleRow, BoxLayout.Y_AXIS));

        JPanel titleTop = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        titleTop.setOpaque(false);
        titleTop.add(new ServerRackIcon(28));

        JLabel title = new JLabel("СЕРВЕРЫ");
        title.setForeground(TEXT);
        title.setFont(new Font(FONT, Font.BOLD, 22));
        titleTop.add(title);

        JLabel subtitle = new JLabel("ВЫБЕРИТЕ МИР ДЛЯ ИГРЫ");
        subtitle.setForeground(TEXT_LOW);
        subtitle.setFont(new Font(FONT, Font.PLAIN, 12));
        subtitle.setBorder(new EmptyBorder(4, 38, 0, 0));

        titleRow.add(titleTop);
        titleRow.add(subtitle);
        top.add(titleRow, BorderLayout.WEST);
        sidebar.add(top, BorderLayout.NORTH);

        JPanel listPanel = new JPanel();
        listPanel.setOpaque(false);
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.setBorder(new EmptyBorder(8, 0, 8, 0));

        // The catalog is loaded synchronously while the window is built. Each definition becomes a
        // card, added to both cards and the list with a 16 px strut after it, so list order and
        // cards order match.
        ServerCatalogService catalogService = new ServerCatalogService();
        for (ServerDefinition def : catalogService.loadServers()) {
            ServerCard card = new ServerCard(def);
            cards.add(card);
            listPanel.add(card);
            listPanel.add(Box.createVerticalStrut(16));
        }

        JPanel listWrapper = new JPanel(new BorderLayout());
        listWrapper.setOpaque(false);
        // The scroll pane and its viewport are non-opaque so the rounded panel painting shows
        // behind the cards. A horizontal bar is never shown because cards stretch to the list
        // width.
        JScrollPane scroll = new JScrollPane(listPanel);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUI(new SoftScrollBarUI());
        // Each scroll unit, such as a mouse-wheel step, moves the list by 14 px.
        scroll.getVerticalScrollBar().setUnitIncrement(14);
        listWrapper.add(scroll, BorderLayout.CENTER);

        JLabel hint = new JLabel("ПОКАЗАТЬ СКРЫТЫЕ   ▼", SwingConstants.CENTER);
        hint.setForeground(new Color(134, 123, 201));
        hint.setFont(new Font(FONT, Font.BOLD, 12));
        hint.setBorder(new EmptyBorder(2, 0, 4, 0));
        listWrapper.add(hint, BorderLayout.SOUTH);

        sidebar.add(listWrapper, BorderLayout.CENTER);
        sidebar.add(buildAccountBar(), BorderLayout.SOUTH);
        return sidebar;
    }

    /**
     * The avatar is rendered once at 44 by 44. The username is resolved once here, so later
     * session changes do not update this label.
     */
    private JPanel buildAccountBar() {
        RoundedPanel bar = new RoundedPanel(new BorderLayout(10, 0), new Color(10, 12, 36, 220), 16, new Color(74, 67, 120, 120), false);
        bar.setOpaque(false);
        bar.setBorder(new EmptyBorder(12, 12, 12, 12));
        bar.setPreferredSize(new Dimension(0, 80));

        JLabel avatar = new JLabel(new ImageIcon(renderAvatar(44, 44)));
        bar.add(avatar, BorderLayout.WEST);

        JPanel right = new JPanel();
        right.setOpaque(false);
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));

        JLabel account = new JLabel("АККАУНТ");
        account.setForeground(TEXT_LOW);
        account.setFont(new Font(FONT, Font.PLAIN, 11));

        JLabel userName = new JLabel(resolveUsername());
        userName.setForeground(TEXT);
        userName.setFont(new Font(FONT, Font.BOLD, 17));

        right.add(account);
        right.add(Box.createVerticalStrut(4));
        right.add(userName);

        bar.add(right, BorderLayout.CENTER);
        return bar;
    }

    private JPanel buildHeroSection() {
        return new HeroPanel();
    }

    /**
     * The bottom bar has status text and the hidden progress row on the left, and the settings and
     * account buttons on the right. The status and progress fields assigned here are shared with
     * selectServer and launchSelected.
     */
    private JPanel buildBottomBar() {
        RoundedPanel bottom = new RoundedPanel(new BorderLayout(16, 0), PANEL, 18, BORDER, false);
        bottom.setOpaque(false);
        bottom.setPreferredSize(new Dimension(0, 96));
        bottom.setBorder(new EmptyBorder(12, 16, 12, 16));

        JPanel left = new JPanel(new BorderLayout(8, 0));
        left.setOpaque(false);

        JPanel texts = new JPanel();
        texts.setOpaque(false);
        texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));

        // selectServer replaces this text with the Java version that matches the selected server.
        statusTop = new JLabel("Автоматически будет выбрана Java 8 для Minecraft 1.12.2.");
        statusTop.setForeground(TEXT);
        statusTop.setFont(new Font(FONT, Font.PLAIN, 12));

        statusBottom = new JLabel("Проверка файлов...");
        statusBottom.setForeground(TEXT_MID);
        statusBottom.setFont(new Font(FONT, Font.PLAIN, 11));

        // These values are not seen as built: the row stays hidden here, and both selectServer and
        // launchSelected reset the bar and label before the row is shown.
        progressLine = new ProgressLine();
        progressLine.setValue(72);

        percentLabel = new JLabel("72%");
        percentLabel.setForeground(TEXT_MID);
        percentLabel.setFont(new Font(FONT, Font.PLAIN, 11));

        progressRow = new JPanel(new BorderLayout(10, 0));
        progressRow.setOpaque(false);
        progressRow.add(progressLine, BorderLayout.CENTER);
        progressRow.add(percentLabel, BorderLayout.EAST);
        // launchSelected shows the row. selectServer and the launch task's completion paths hide
        // it again.
        progressRow.setVisible(false);

        texts.add(Box.createVerticalStrut(8));
        texts.add(statusTop);
        texts.add(Box.createVerticalStrut(8));
        texts.add(statusBottom);
        texts.add(Box.createVerticalStrut(8));
        texts.add(progressRow);
        left.add(texts, BorderLayout.CENTER);

        bottom.add(left, BorderLayout.CENTER);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 10));
        right.setOpaque(false);

        settingsButton = new BottomActionButton("НАСТРОЙКИ", BottomActionButton.IconType.GEAR);
        // Opens the settings dialog with this frame passed as its owner.
        settingsButton.addActionListener(e -> SettingsDialog.showDialog(this));

        logoutButton = new BottomActionButton("СМЕНИТЬ АККАУНТ", BottomActionButton.IconType.USER);
        // Clears the stored session, then disposes this window (windowClosed shuts down the
        // executor). It then shows the login window that was passed in, or creates a new one bound
        // to the same wrapper when none was given.
        logoutButton.addActionListener(e -> {
            sessionManager.clearSession();
            dispose();
            if (loginWindow != null) {
                loginWindow.setVisible(true);
            } else {
                new LoginWindow(launcherWrapper).setVisible(true);
            }
        });

        right.add(settingsButton);
        right.add(logoutButton);
        bottom.add(right, BorderLayout.EAST);

        return bottom;
    }

    /**
     * Called from card presses and once from the constructor. Deselecting the previous card first
     * keeps at most one card painted as selected. The engine label uses its first text when
     * forgeVersion is null or blank, and the second otherwise.
     */
    private void selectServer(ServerCard card) {
        if (selectedCard != null) {
            selectedCard.setSelected(false);
        }
        selectedCard = card;
        selectedServer = card.definition;
        selectedCard.setSelected(true);

        String engine = (selectedServer.forgeVersion == null || selectedServer.forgeVersion.isBlank())
                ? "Vanilla"
                : "Forge";

        // Locale.ROOT keeps upper-casing independent of the default locale, which for example
        // changes how a lowercase i is capitalized in Turkish.
        heroTitle.setText(selectedServer.displayName.toUpperCase(Locale.ROOT));
        heroMeta.setText("Minecraft " + selectedServer.minecraftVersion + "  •  " + engine);
        heroDesc.setText(nonEmpty(
                selectedServer.shortDescription,
                "Игровой сервер Nordhaven."
        ));
        heroAddress.setText("Адрес:  " + selectedServer.connectionText());

        // Uses the same rule that resolveJavaPathFor applies later, so the hint shows the major
        // version the launch will search for.
        int wantedJava = requiredJavaMajor(selectedServer.minecraftVersion, selectedServer.forgeVersion);
        statusTop.setText("Автоматически будет выбрана Java " + wantedJava + " для Minecraft " + selectedServer.minecraftVersion + ".");
        statusBottom.setText("Готово к запуску.");
        // setValue(0) fires the change listener, which writes "0%" when the value changed. The
        // setText call after it runs last and blanks the label.
        progressLine.setValue(0);
        percentLabel.setText("");
        if (progressRow != null) {
            progressRow.setVisible(false);
        }
        // The play button is enabled again once a server is chosen. Cards ignore presses during a
        // launch, so this does not run mid-launch.
        playButton.setEnabled(true);
    }

    /**
     * Runs on the Swing thread when the play button is pressed. It disables the controls and shows
     * the progress row, then queues the Java search and the launch on the worker thread. Every UI
     * change from that thread goes through invokeLater.
     */
    private void launchSelected() {
        if (selectedServer == null) {
            return;
        }

        // Disabled cards ignore presses in ServerCard.mousePressed, so selectedServer, which the
        // worker reads, cannot change until the finally block re-enables the controls.
        setUiEnabled(false);
        statusBottom.setText("Подготовка запуска...");
        if (progressRow != null) {
            progressRow.setVisible(true);
        }
        // "0%" is set explicitly because setValue(0) fires no change event when the bar already
        // holds 0, as it does after selectServer.
        progressLine.setValue(0);
        percentLabel.setText("0%");

        launchExecutor.submit(() -> {
            try {
                // The search runs on the worker thread because it starts external processes and
                // probes each candidate in turn.
                String javaExe = resolveJavaPathFor(selectedServer.minecraftVersion, selectedServer.forgeVersion);
                // A null result means no candidate reported a version that could be parsed. Any
                // working Java of another version would have been returned as the fallback.
                if (javaExe == null) {
                    SwingUtilities.invokeLater(() -> {
                        statusBottom.setText("Не найдена подходящая Java.");
                        if (progressRow != null) {
                            progressRow.setVisible(false);
                        }
                        setUiEnabled(true);
                    });
                    return;
                }

                // Runs on the worker thread. As soon as this call returns, the code shows the
                // ready-again status and clears the progress row.
                launcherWrapper.launchMinecraft(selectedServer, javaExe);
                SwingUtilities.invokeLater(() -> {
                    statusBottom.setText("Игра закрыта. Готово к новому запуску.");
                    progressLine.setValue(0);
                    percentLabel.setText("");
                    if (progressRow != null) {
                        progressRow.setVisible(false);
                    }
                });
            } catch (Throwable t) {
                // Any Throwable, errors included, ends with the stack trace on standard error, the
                // message in the status line and the progress row hidden.
                t.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    statusBottom.setText("Ошибка запуска: " + t.getMessage());
                    if (progressRow != null) {
                        progressRow.setVisible(false);
                    }
                });
            } finally {
                // The finally block queues re-enabling on every path. On the no-Java path a
                // second, identical setUiEnabled(true) is queued after the one already sent.
                SwingUtilities.invokeLater(() -> setUiEnabled(true));
            }
        });
    }

    /**
     * The play button is enabled only when controls are enabled and a server is selected. Cards
     * and both bottom buttons follow the flag directly.
     */
    private void setUiEnabled(boolean enabled) {
        playButton.setEnabled(enabled && selectedServer != null);
        settingsButton.setEnabled(enabled);
        logoutButton.setEnabled(enabled);
        for (ServerCard card : cards) {
            card.setEnabled(enabled);
        }
    }

    /**
     * A version starting with "1.12" maps to 8; anything else, including null, maps to 21.
     * Example: "1.12.2" gives 8, "1.20.1" gives 21.
     */
    private int requiredJavaMajor(String mcVersion, String forgeVersion) {
        if (mcVersion != null && mcVersion.startsWith("1.12")) return 8;
        return 21;
    }

    /**
     * Builds an ordered list of existing executables, then probes them in that order. The order
     * is: bundled runtime folders under AppEnv.baseDir, JAVA_HOME, the running JVM's home, then on
     * Windows the vendor folders and "where java", elsewhere "which -a java".
     */
    private String resolveJavaPathFor(String mcVersion, String forgeVersion) {
        int requiredMajor = requiredJavaMajor(mcVersion, forgeVersion);
        List<String> candidates = new ArrayList<>();
        // The file name depends on the OS because every candidate is kept only if it exists as a
        // regular file.
        String exe = isWindows() ? "java.exe" : "java";
        Path base = AppEnv.baseDir();

        // Three bundled folder layouts are tried for each major version. addCandidate keeps only
        // those that exist.
        if (requiredMajor == 8) {
            addCandidate(candidates, base.resolve("runtime8/bin/" + exe));
            addCandidate(candidates, base.resolve("runtime/java8/bin/" + exe));
            addCandidate(candidates, base.resolve("runtime/jre8/bin/" + exe));
        } else {
            addCandidate(candidates, base.resolve("runtime21/bin/" + exe));
            addCandidate(candidates, base.resolve("runtime/java21/bin/" + exe));
            addCandidate(candidates, base.resolve("runtime/jre21/bin/" + exe));
        }

        // An unset JAVA_HOME is skipped.
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null) {
            addCandidate(candidates, Paths.get(javaHome, "bin", exe));
        }

        // java.home is a standard property of the running JVM, so the launcher's own runtime
        // normally adds a candidate.
        String runningJavaHome = System.getProperty("java.home");
        if (runningJavaHome != null) {
            addCandidate(candidates, Paths.get(runningJavaHome, "bin", exe));
        }

        if (isWindows()) {
            scanWindowsJava(candidates);
            try {
                // "where" prints one match per line. Each line goes through addPathCandidate, so
                // only existing files are kept, and a failure to start the command leaves earlier
                // candidates intact.
                Process p = new ProcessBuilder("where", "java").redirectErrorStream(true).start();
                try (Scanner sc = new Scanner(p.getInputStream())) {
                    while (sc.hasNextLine()) {
                        String line = sc.nextLine().trim();
                        addPathCandidate(candidates, line);
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            try {
                // The -a flag lists every java on PATH, not only the first one found.
                Process p = new ProcessBuilder("which", "-a", "java").redirectErrorStream(true).start();
                try (Scanner sc = new Scanner(p.getInputStream())) {
                    while (sc.hasNextLine()) {
                        String line = sc.nextLine().trim();
                        addPathCandidate(candidates, line);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // LinkedHashSet drops duplicates, such as the same file found through JAVA_HOME and PATH,
        // while keeping first-seen order. Each executable is therefore probed once and the
        // priority order holds.
        Set<String> unique = new LinkedHashSet<>(candidates);
        // The first working Java of another version is used when no matching one is found.
        String fallback = null;
        for (String candidate : unique) {
            int major = probeJavaMajor(candidate);
            // Version 8 must match exactly, while for 21 any newer major is accepted. Example:
            // needing 21 with probes 8, 17, 22 returns the third; needing 8 with probes 21 then 8
            // makes the first the fallback and returns the second.
            if (major == requiredMajor || (requiredMajor == 21 && major >= 21)) {
                return candidate;
            }
            // major > 0 skips candidates whose probe returned -1, so a fallback has always
            // reported a version.
            if (fallback == null && major > 0) {
                fallback = candidate;
            }
        }
        // Null only when no candidate produced a parsable version.
        return fallback;
    }

    /**
     * Checks two depths under each root: root\X\bin\java.exe and root\X\Y\bin\java.exe. Missing
     * roots are skipped and errors per root or subfolder are swallowed, so one unreadable folder
     * does not stop the scan. Directory stream order is unspecified, so candidates within one root
     * come in no fixed order.
     */
    private void scanWindowsJava(List<String> out) {
        String[] roots = {
                "C:\\Program Files\\Java",
                "C:\\Program Files (x86)\\Java",
                "C:\\Program Files\\Eclipse Adoptium",
                "C:\\Program Files\\AdoptOpenJDK",
                "C:\\Program Files\\Zulu",
                "C:\\Program Files\\BellSoft",
                "C:\\Program Files\\Microsoft",
                "C:\\Program Files\\Amazon Corretto",
                "C:\\Program Files\\OpenJDK"
        };

        for (String root : roots) {
            Path base = Paths.get(root);
            if (!Files.isDirectory(base)) {
                continue;
            }

            try (DirectoryStream<Path> ds = Files.newDirectoryStream(base)) {
                for (Path dir : ds) {
                    addCandidate(out, dir.resolve("bin/java.exe"));
                    // Plain files among the entries make newDirectoryStream throw. The inner catch
                    // lets the outer loop continue with the next entry.
                    try (DirectoryStream<Path> ds2 = Files.newDirectoryStream(dir)) {
                        for (Path inner : ds2) {
                            addCandidate(out, inner.resolve("bin/java.exe"));
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null paths and anything that is not an existing regular file are ignored. Paths are stored
     * as absolute strings, the form the set in resolveJavaPathFor compares.
     */
    private void addCandidate(List<String> out, Path path) {
        if (path == null) {
            return;
        }
        if (Files.isRegularFile(path)) {
            out.add(path.toAbsolutePath().toString());
        }
    }

    /**
     * Blank output lines are skipped. Other lines are kept only when they name an existing regular
     * file.
     */
    private void addPathCandidate(List<String> out, String pathString) {
        if (pathString == null || pathString.isBlank()) {
            return;
        }
        Path path = Paths.get(pathString);
        if (Files.isRegularFile(path)) {
            out.add(path.toAbsolutePath().toString());
        }
    }

    /**
     * Runs the executable with -version. The banner goes to standard error, which
     * redirectErrorStream merges into the stream read here. All output is read before waitFor, so
     * the child cannot stall on a full pipe. Returns -1 when no version is found, parsing fails or
     * anything throws.
     */
    private int probeJavaMajor(String javaExe) {
        try {
            Process p = new ProcessBuilder(javaExe, "-version")
                    .redirectErrorStream(true)
                    .start();

            String output;
            // The \A delimiter makes next() return the whole stream as one token. Empty output
            // gives an empty string.
            try (Scanner sc = new Scanner(p.getInputStream()).useDelimiter("\\A")) {
                output = sc.hasNext() ? sc.next() : "";
            }
            p.waitFor();

            // Captures the quoted text after the word version, for example 17.0.9 from a banner
            // reading version "17.0.9".
            Matcher m = Pattern.compile("version\\s+\"([^\"]+)\"").matcher(output);
            if (!m.find()) {
                return -1;
            }
            String version = m.group(1);
            // Old scheme: "1.8.0_392" takes the single character at index 2, giving 8.
            if (version.startsWith("1.")) {
                return Integer.parseInt(version.substring(2, 3));
            }
            // New scheme: "17.0.9" takes the text before the first dot, giving 17. Without a dot,
            // everything from the first non-digit is stripped, so "21" gives 21 and "22-ea" gives
            // 22.
            int dot = version.indexOf('.');
            String major = dot > 0 ? version.substring(0, dot) : version.replaceAll("[^0-9].*", "");
            return Integer.parseInt(major);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * A missing os.name property defaults to an empty string, which gives false.
     */
    private boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Tries the wrapper's logged-in name first, then the first element of the stored session, and
     * finally "Player". A Throwable at either step falls through to the next option.
     */
    private String resolveUsername() {
        try {
            String fromWrapper = launcherWrapper.getLoggedInUsername();
            if (fromWrapper != null && !fromWrapper.isBlank()) {
                return fromWrapper;
            }
        } catch (Throwable ignored) {
        }

        try {
            String[] session = sessionManager.loadSession();
            if (session == null || session.length <= 0 || session[0] == null || session[0].isBlank()) {
                return "Player";
            }
            return session[0];
        } catch (Throwable ignored) {
            return "Player";
        }
    }

    /**
     * Null or blank URLs do nothing. The browser opens only where Desktop is supported, and
     * failures are swallowed, leaving the click without effect.
     */
    private void openUrl(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Whitespace-only text counts as empty, so "  " returns the fallback.
     */
    private String nonEmpty(String value, String fallback) {
        return (value == null || value.isBlank()) ? fallback : value;
    }

    /**
     * Draws once into an ARGB image that becomes a static icon. The profile picture is stretched
     * to exactly w by h without keeping its aspect ratio; without it, a dark rounded square is
     * drawn.
     */
    private BufferedImage renderAvatar(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        quality(g);
        if (profileImage != null) {
            g.drawImage(profileImage, 0, 0, w, h, null);
        } else {
            g.setColor(new Color(17, 17, 17));
            g.fillRoundRect(0, 0, w, h, 8, 8);
        }
        g.dispose();
        return img;
    }

    /**
     * Uses the larger of the two scales, so the image covers the whole box and any overflow is
     * split evenly on both sides. Example: 1000x500 into 400x400 gives scale 0.8 and an 800x400
     * image drawn 200 px left of x. Callers clip to the box first.
     */
    private void drawImageCover(Graphics2D g, BufferedImage img, int x, int y, int w, int h) {
        double scale = Math.max(w / (double) img.getWidth(), h / (double) img.getHeight());
        int drawW = (int) Math.round(img.getWidth() * scale);
        int drawH = (int) Math.round(img.getHeight() * scale);
        g.drawImage(img, x + (w - drawW) / 2, y + (h - drawH) / 2, drawW, drawH, null);
    }

    private void drawImageContain(Graphics2D g, BufferedImage img, int x, int y, int w, int h) {
        double scale = Math.min(w / (double) img.getWidth(), h / (double) img.getHeight());
        int drawW = (int) Math.round(img.getWidth() * scale);
        int drawH = (int) Math.round(img.getHeight() * scale);
        g.drawImage(img, x + (w - drawW) / 2, y + (h - drawH) / 2, drawW, drawH, null);
    }

    /**
     * Every Graphics2D copy in this class gets these hints: antialiased shapes and text, quality
     * rendering and bicubic image scaling.
     */
    private static void quality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Paints on a copy of the graphics so composite and paint changes do not leak to children. The
     * layers are: gradient, image, darkening overlay and a radial glow.
     */
    private class BackgroundPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);
            int w = getWidth();
            int h = getHeight();

            g.setPaint(new GradientPaint(0, 0, BG_B, w, h, BG_A));
            g.fillRect(0, 0, w, h);

            if (bgImage != null) {
                // At 92% opacity the gradient underneath shows faintly through the image.
                g.setComposite(AlphaComposite.SrcOver.derive(0.92f));
                drawImageCover(g, bgImage, 0, 0, w, h);
                g.setComposite(AlphaComposite.SrcOver);
                // A vertical darkening overlay runs from alpha 38 at the top to 118 at the bottom.
                // It is drawn only when the image exists.
                g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 38), 0, h, new Color(0, 0, 0, 118)));
                g.fillRect(0, 0, w, h);
            }

            // The glow is centered at 72% of the width and 28% of the height, with a radius equal
            // to the window height. It fades to fully transparent at that radius.
            RadialGradientPaint glow = new RadialGradientPaint(
                    new Point((int) (w * 0.72), (int) (h * 0.28)),
                    h,
                    new float[]{0f, 0.55f, 1f},
                    new Color[]{new Color(130, 62, 255, 85), new Color(51, 18, 108, 38), new Color(0, 0, 0, 0)}
            );
            g.setPaint(glow);
            g.fillRect(0, 0, w, h);
            g.dispose();
        }
    }

    /**
     * A non-opaque panel that paints a rounded fill and outline, with an optional faint glow
     * behind them. Callers set it non-opaque so its corners show the parent.
     */
    private static class RoundedPanel extends JPanel {
        private final Color bg;
        private final int arc;
        private final Color border;
        private final boolean glow;

        /**
         * arc is the corner diameter passed to the round-rect calls.
         */
        RoundedPanel(LayoutManager layout, Color bg, int arc, Color border, boolean glow) {
            super(layout);
            this.bg = bg;
            this.arc = arc;
            this.border = border;
            this.glow = glow;
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);
            int w = getWidth();
            int h = getHeight();
            // The glow fill is inset by 1 px and uses an arc 6 px larger than the panel's.
            if (glow) {
                g.setColor(new Color(167, 68, 255, 28));
                g.fillRoundRect(1, 1, w - 2, h - 2, arc + 6, arc + 6);
            }
            g.setColor(bg);
            // Using w-1 and h-1 keeps the one-pixel outline inside the component bounds.
            g.fillRoundRect(0, 0, w - 1, h - 1, arc, arc);
            g.setColor(border);
            g.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);
            // The superclass paint runs after the custom fill. Because these panels are
            // non-opaque, the UI delegate does not paint a rectangle over the rounded shape.
            super.paintComponent(gr);
            g.dispose();
        }
    }

    /**
     * Uses a null layout with all children placed in doLayout. Its constructor assigns the outer
     * frame's hero labels, play button and feature row.
     */
    private class HeroPanel extends JPanel {
        HeroPanel() {
            setOpaque(false);
            setLayout(null);

            // selectServer overwrites these texts as soon as the catalog supplies a card.
            heroTitle = new JLabel("TMCRAFT 1.12.2");
            heroTitle.setForeground(TEXT);
            heroTitle.setFont(new Font(FONT, Font.BOLD, 42));
            add(heroTitle);

            heroMeta = new JLabel("Minecraft 1.12.2  •  Forge");
            heroMeta.setForeground(TEXT_MID);
            heroMeta.setFont(new Font(FONT, Font.PLAIN, 16));
            add(heroMeta);

            heroDesc = new JLabel("Техно-магический сервер с модами.");
            heroDesc.setForeground(TEXT);
            heroDesc.setFont(new Font(FONT, Font.PLAIN, 16));
            add(heroDesc);

            heroAddress = new JLabel("Адрес: play.nordhaven.example");
            heroAddress.setForeground(new Color(207, 160, 255));
            heroAddress.setFont(new Font(FONT, Font.PLAIN, 16));
            add(heroAddress);

            playButton = new FancyButton();
            playButton.addActionListener(e -> launchSelected());
            add(playButton);

            featuresPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
            featuresPanel.setOpaque(false);
            featuresPanel.add(new FeatureBox(FeatureBox.Type.CUBE, "УНИКАЛЬНЫЙ", "ГЕЙМПЛЕЙ"));
            featuresPanel.add(new FeatureBox(FeatureBox.Type.SHIELD, "СТАБИЛЬНАЯ", "РАБОТА"));
            featuresPanel.add(new FeatureBox(FeatureBox.Type.USERS, "ДРУЖНОЕ", "СООБЩЕСТВО"));
            add(featuresPanel);
        }

        /**
         * Positions are absolute offsets from a 52 px left pad and a 54 px top and do not scale
         * with size. For example, the title sits at y 78, the play button at y 364 with height 74,
         * and the feature row at y 456.
         */
        @Override
        public void doLayout() {
            int pad = 52;
            int top = 54;

            heroTitle.setBounds(pad, top + 24, 390, 50);
            heroMeta.setBounds(pad, top + 82, 320, 22);
            heroDesc.setBounds(pad, top + 184, 390, 24);
            heroAddress.setBounds(pad, top + 226, 390, 24);
            playButton.setBounds(pad, top + 310, 360, 74);
            featuresPanel.setBounds(pad - 2, top + 402, 390, 50);
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);
            int w = getWidth();
            int h = getHeight();

            g.setColor(PANEL);
            g.fillRoundRect(0, 0, w - 1, h - 1, 22, 22);
            g.setColor(BORDER);
            g.drawRoundRect(0, 0, w - 1, h - 1, 22, 22);

            // A second glow is centered at 35% of the width and 42% of the height, behind the text
            // column.
            RadialGradientPaint overlay = new RadialGradientPaint(
                    new Point((int) (w * 0.35), (int) (h * 0.42)),
                    h,
                    new float[]{0f, 0.45f, 1f},
                    new Color[]{new Color(133, 71, 255, 60), new Color(46, 18, 104, 18), new Color(0, 0, 0, 0)}
            );
            g.setPaint(overlay);
            g.fillRoundRect(0, 0, w, h, 22, 22);

            g.setColor(new Color(194, 102, 255));
            g.setFont(new Font(FONT, Font.BOLD, 13));
            // The breadcrumb is painted at a fixed baseline instead of being a component, so
            // doLayout does not move it.
            g.drawString("NORDHAVEN   ›   LAUNCHER", 52, 74);

            g.setColor(new Color(66, 61, 104, 160));
            // A divider at y 174 separates the meta line from the description. A small filled and
            // outlined diamond sits on it.
            g.drawLine(52, 174, 408, 174);

            Polygon p = new Polygon(new int[]{244, 250, 244, 238}, new int[]{168, 174, 180, 174}, 4);
            g.setColor(new Color(154, 85, 255));
            g.fill(p);
            g.setColor(new Color(236, 179, 255));
            g.draw(p);

            // The picture area runs from half the width to 28 px before the right edge, with 22 px
            // margins at top and bottom. Example: width 840 gives imgX 420 and imgW 392.
            int imgX = (int) (w * 0.50);
            int imgY = 22;
            int imgW = w - imgX - 28;
            int imgH = h - 44;

            Shape oldClip = g.getClip();
            // Clipping to a rounded rectangle cuts the cover overflow and the corners. The
            // previous clip is restored afterwards so later drawing is not confined.
            g.setClip(new RoundRectangle2D.Float(imgX, imgY, imgW, imgH, 18, 18));

            g.setColor(new Color(7, 8, 25));
            g.fillRect(imgX, imgY, imgW, imgH);

            if (heroImage != null) {
                drawImageCover(g, heroImage, imgX, imgY, imgW, imgH);
            }

            g.setClip(oldClip);

            // A horizontal fade from the panel colour (alpha 210) at the picture's left edge to
            // transparent 160 px in blends the picture into the text side. The fill is capped at
            // 190 px or the picture width.
            g.setPaint(new GradientPaint(imgX, 0, new Color(8, 9, 31, 210), imgX + 160, 0, new Color(8, 9, 31, 0)));
            g.fillRoundRect(imgX, imgY, Math.min(190, imgW), imgH, 18, 18);
            g.setColor(new Color(76, 66, 126, 140));
            g.drawRoundRect(imgX, imgY, imgW, imgH, 18, 18);
            g.dispose();
        }
    }

    /**
     * Paints its own shape and text, with the default background, border and focus drawing turned
     * off.
     */
    private class FancyButton extends JButton {
        FancyButton() {
            super("ЗАПУСТИТЬ ИГРУ");
            setFont(new Font(FONT, Font.BOLD, 19));
            setForeground(Color.WHITE);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setEnabled(true);
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);
            int w = getWidth();
            int h = getHeight();

            // Six points form flat top and bottom edges 5 px from the bounds, with pointed tips at
            // mid-height on the left and right.
            Polygon poly = new Polygon(
                    new int[]{22, w - 28, w - 4, w - 28, 22, 4},
                    new int[]{5, 5, h / 2, h - 5, h - 5, h / 2},
                    6
            );

            // The glow behind the shape is drawn only when enabled, at alpha 82 on rollover and 46
            // otherwise.
            if (isEnabled()) {
                g.setColor(new Color(171, 78, 255, getModel().isRollover() ? 82 : 46));
                g.fillRoundRect(12, 13, w - 24, h - 26, 18, 18);
            }

            // The paints are checked in order normal, pressed, disabled, so the disabled look wins
            // even while pressed.
            GradientPaint paint = new GradientPaint(0, 0, new Color(188, 106, 255), w, h, new Color(97, 47, 237));
            if (getModel().isPressed()) {
                paint = new GradientPaint(0, 0, new Color(150, 86, 225), w, h, new Color(77, 34, 191));
            }
            if (!isEnabled()) {
                paint = new GradientPaint(0, 0, new Color(96, 84, 126), w, h, new Color(57, 54, 83));
            }
            g.setPaint(paint);
            g.fill(poly);

            g.setColor(new Color(239, 197, 255, 205));
            g.setStroke(new BasicStroke(1.45f));
            g.draw(poly);

            g.setColor(new Color(255, 255, 255, 35));
            g.drawLine(42, 18, w - 48, 18);


            // The play triangle is 18 px wide and 24 px tall, starting at x 34 and centered
            // vertically.
            int playX = 34;
            int playY = h / 2;
            Polygon triangle = new Polygon(
                    new int[]{playX, playX, playX + 18},
                    new int[]{playY - 12, playY + 12, playY},
                    3
            );
            g.setColor(new Color(255, 255, 255, 245));
            g.fill(triangle);

            FontMetrics fm = g.getFontMetrics(getFont());
            // The text is centered in a width widened by 18, which shifts it 9 px right to clear
            // the triangle. Example: w 360 and text width 200 give tx (378-200)/2 = 89. ty centers
            // the font height vertically.
            int tx = (w + 18 - fm.stringWidth(getText())) / 2;
            int ty = (h - fm.getHeight()) / 2 + fm.getAscent();
            g.setFont(getFont());
            g.drawString(getText(), tx, ty);
            g.dispose();
        }
    }

    /**
     * A RoundedPanel with no child components. Its box, glyph and two text lines are all painted
     * at fixed offsets that fit its 128x46 preferred size.
     */
    private class FeatureBox extends RoundedPanel {
        private final Type type;
        private final String title;
        private final String sub;

        enum Type { CUBE, SHIELD, USERS }

        FeatureBox(Type type, String title, String sub) {
            super(new FlowLayout(FlowLayout.LEFT, 10, 8), new Color(10, 12, 37, 194), 14, new Color(77, 70, 120, 110), false);
            this.type = type;
            this.title = title;
            this.sub = sub;
            setOpaque(false);
            setPreferredSize(new Dimension(128, 46));
        }

        @Override
        protected void paintComponent(Graphics gr) {
            // The superclass paints the rounded box first, so the glyph and text land on top of
            // it.
            super.paintComponent(gr);
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);
            drawFeatureGlyph(g, type, 12, 12, 24, new Color(151, 100, 255));

            g.setColor(TEXT);
            g.setFont(new Font(FONT, Font.BOLD, 9));
            g.drawString(title, 42, 19);
            g.setColor(TEXT_MID);
            g.drawString(sub, 42, 31);
            g.dispose();
        }
    }

    /**
     * Draws inside a size-wide square at (x,y). CUBE falls to the last branch: a diamond with a
     * vertical and a horizontal line through its center.
     */
    private void drawFeatureGlyph(Graphics2D g, FeatureBox.Type type, int x, int y, int size, Color c) {
        g.setColor(c);
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (type == FeatureBox.Type.SHIELD) {
            Polygon p = new Polygon(
                    new int[]{x + size / 2, x + size - 3, x + size - 5, x + size / 2, x + 5, x + 3},
                    new int[]{y, y + 5, y + size / 2, y + size - 2, y + size / 2, y + 5},
                    6
            );
            g.draw(p);
        } else if (type == FeatureBox.Type.USERS) {
            g.drawOval(x + 1, y + 7, 7, 7);
            g.drawOval(x + 10, y + 5, 9, 9);
            g.drawRoundRect(x, y + 15, 9, 5, 4, 4);
            g.drawRoundRect(x + 10, y + 14, 11, 6, 4, 4);
        } else {
            Polygon p = new Polygon(
                    new int[]{x + size / 2, x + size - 2, x + size / 2, x + 2},
                    new int[]{y, y + size / 2, y + size - 1, y + size / 2},
                    4
            );
            g.draw(p);
            g.drawLine(x + size / 2, y, x + size / 2, y + size - 1);
            g.drawLine(x + 2, y + size / 2, x + size - 2, y + size / 2);
        }
    }

    /**
     * The active flag is fixed at construction and makes the button wider (178 px versus 148 px).
     * The highlight is painted when the button is active or hovered, and a click passes url to
     * openUrl.
     */
    private class NavButton extends JButton {
        private final IconType iconType;
        private final boolean active;
        private final String url;

        enum IconType { HOME, CART, CHAT }

        NavButton(String text, IconType iconType, boolean active, String url) {
            super(text);
            this.iconType = iconType;
            this.active = active;
            this.url = url;
            setForeground(active ? TEXT : TEXT_MID);
            setFont(new Font(FONT, Font.BOLD, 13));
            setBorderPainted(false);
            setContentAreaFilled(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setPreferredSize(new Dimension(active ? 178 : 148, 58));
            addActionListener(e -> openUrl(url));
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);
            int w = getWidth();
            int h = getHeight();

            // A hovered inactive button gets the same gradient fill, but a dimmer outline and no
            // underline.
            if (active || getModel().isRollover()) {
                RoundRectangle2D.Float r = new RoundRectangle2D.Float(0, 0, w - 1, h - 1, 16, 16);
                g.setPaint(new GradientPaint(0, 0, new Color(45, 27, 101, 190), w, h, new Color(13, 13, 42, 150)));
                g.fill(r);
                g.setColor(active ? new Color(165, 90, 255) : new Color(83, 73, 137));
                g.draw(r);
                if (active) {
                    // The active underline is 3 px high, inset 28 px on each side, and shades from
                    // ACCENT to ACCENT_2.
                    g.setPaint(new GradientPaint(24, h - 3, ACCENT, w - 24, h - 3, ACCENT_2));
                    g.fillRoundRect(28, h - 4, w - 56, 3, 3, 3);
                }
            }


            g.setColor(getForeground());
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            // The label is centered horizontally and vertically using the current font's metrics.
            int tx = (w - fm.stringWidth(getText())) / 2;
            int ty = (h - fm.getHeight()) / 2 + fm.getAscent();
            g.drawString(getText(), tx, ty);
            g.dispose();
        }
    }

    private void drawNavIcon(Graphics2D g, NavButton.IconType type, int x, int y, Color c) {
        g.setColor(c);
        g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (type == NavButton.IconType.CART) {
            g.drawRect(x + 2, y + 2, 12, 9);
            g.drawLine(x, y, x + 3, y + 2);
            g.drawOval(x + 4, y + 13, 2, 2);
            g.drawOval(x + 12, y + 13, 2, 2);
        } else if (type == NavButton.IconType.CHAT) {
            g.drawRoundRect(x + 1, y + 1, 14, 10, 4, 4);
            g.drawLine(x + 5, y + 11, x + 4, y + 15);
            g.drawLine(x + 5, y + 11, x + 8, y + 12);
        } else {
            g.draw(new Polygon(new int[]{x + 1, x + 8, x + 15}, new int[]{y + 6, y, y + 6}, 3));
            g.drawRect(x + 4, y + 6, 8, 8);
        }
    }

    /**
     * A 34x34 button with its glyph centered. On rollover it gets a dark fill, tinted red for
     * CLOSE.
     */
    private static class WindowButton extends JButton {
        private final Type type;

        enum Type { MINIMIZE, SQUARE, CLOSE }

        WindowButton(Type type) {
            this.type = type;
            setPreferredSize(new Dimension(34, 34));
            setBorderPainted(false);
            setContentAreaFilled(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);
            if (getModel().isRollover()) {
                g.setColor(type == Type.CLOSE ? new Color(146, 42, 96, 120) : new Color(40, 35, 72, 120));
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
            }
            g.setColor(new Color(233, 229, 251));
            g.setStroke(new BasicStroke(1.8f));
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            // The MINIMIZE bar is 14 px wide and 4 px below the center. CLOSE draws a 12 px cross.
            if (type == Type.MINIMIZE) {
                g.drawLine(cx - 7, cy + 4, cx + 7, cy + 4);
            } else if (type == Type.SQUARE) {
                g.drawRect(cx - 6, cy - 5, 12, 10);
            } else {
                g.drawLine(cx - 6, cy - 6, cx + 6, cy + 6);
                g.drawLine(cx + 6, cy - 6, cx - 6, cy + 6);
            }
            g.dispose();
        }
    }

    private static class PlusButton extends JButton {
        PlusButton() {
            setPreferredSize(new Dimension(46, 46));
            setBorderPainted(false);
            setContentAreaFilled(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);
            g.setColor(new Color(12, 14, 38, 210));
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
            g.setColor(new Color(73, 67, 120));
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
            g.setColor(new Color(212, 206, 247));
            g.setStroke(new BasicStroke(1.8f));
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            g.drawLine(cx - 7, cy, cx + 7, cy);
            g.drawLine(cx, cy - 7, cx, cy + 7);
            g.dispose();
        }
    }

    /**
     * The preferred width depends on the icon type, 204 px for USER and 166 px for GEAR, to fit
     * the longer label. The button paints its own background.
     */
    private static class BottomActionButton extends JButton {
        private final IconType type;

        enum IconType { GEAR, USER }

        BottomActionButton(String text, IconType type) {
            super(text);
            this.type = type;
            setForeground(TEXT);
            setFont(new Font(FONT, Font.BOLD, 13));
            setBorderPainted(false);
            setContentAreaFilled(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setPreferredSize(new Dimension(type == IconType.USER ? 204 : 166, 52));
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);

            RoundRectangle2D.Float r = new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
            g.setPaint(new GradientPaint(0, 0, new Color(16, 18, 45), getWidth(), getHeight(), new Color(8, 10, 31)));
            g.fill(r);
            g.setColor(new Color(86, 77, 140));
            g.draw(r);

            // The icon sits at (18,20) and the label at x 46 with baseline 35. These fixed offsets
            // suit the 52 px height.
            drawBottomIcon(g, type, 18, 20, new Color(224, 220, 248));
            g.setColor(getForeground());
            g.setFont(getFont());
            g.drawString(getText(), 46, 35);
            g.dispose();
        }
    }

    /**
     * USER draws a head circle above a rounded body. GEAR draws a circle with four 4 px ticks at
     * top, bottom, left and right.
     */
    private static void drawBottomIcon(Graphics2D g, BottomActionButton.IconType type, int x, int y, Color c) {
        g.setColor(c);
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (type == BottomActionButton.IconType.USER) {
            g.drawOval(x + 4, y, 8, 8);
            g.drawRoundRect(x, y + 10, 16, 10, 6, 6);
        } else {
            g.drawOval(x + 2, y + 2, 12, 12);
            g.drawLine(x + 8, y - 1, x + 8, y + 3);
            g.drawLine(x + 8, y + 13, x + 8, y + 17);
            g.drawLine(x - 1, y + 8, x + 3, y + 8);
            g.drawLine(x + 13, y + 8, x + 17, y + 8);
        }
    }

    /**
     * One card per catalog definition. It holds the definition, an optional preview image and the
     * selected flag, which selectServer changes through setSelected.
     */
    private class ServerCard extends JComponent {
        private final ServerDefinition definition;
        private BufferedImage preview;
        private boolean selected;
        private boolean hover;

        ServerCard(ServerDefinition definition) {
            this.definition = definition;
            // Height is fixed at 188 through the preferred and maximum sizes. The unbounded
            // maximum width lets the vertical BoxLayout stretch each card to the list width, with
            // 280 px as the minimum.
            setPreferredSize(new Dimension(0, 188));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 188));
            setMinimumSize(new Dimension(280, 188));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The preview is loaded once, while the card is constructed.
            loadPreview();

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // Selection happens on mouse press, not click. Presses are ignored while
                    // setUiEnabled(false) has disabled the card.
                    if (isEnabled()) {
                        selectServer(ServerCard.this);
                    }
                }
            });
        }

        void setSelected(boolean selected) {
            this.selected = selected;
            repaint();
        }

        /**
         * The classpath path is tried first; the URL is read only when no image came from the
         * path. Any error leaves preview null, and the card then paints a gradient placeholder.
         */
        private void loadPreview() {
            try {
                if (definition.previewImagePath != null && !definition.previewImagePath.isBlank()) {
                    preview = loadImage(definition.previewImagePath);
                }
                if (preview == null && definition.previewImageUrl != null && !definition.previewImageUrl.isBlank()) {
                    preview = ImageIO.read(new URL(definition.previewImageUrl));
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);
            int w = getWidth();
            int h = getHeight();

            // The selected state adds a faint outer glow, the brighter fill, a 1.6 px glowing
            // outline, an inner ring and a left accent bar from y 30 to h-30.
            if (selected) {
                g.setColor(new Color(183, 88, 255, 38));
                g.fillRoundRect(1, 1, w - 2, h - 2, 18, 18);
            }

            g.setColor(selected ? CARD_SELECTED : CARD);
            g.fillRoundRect(0, 0, w - 1, h - 1, 18, 18);
            g.setColor(selected ? BORDER_GLOW : new Color(62, 58, 103, 120));
            g.setStroke(new BasicStroke(selected ? 1.6f : 1f));
            g.drawRoundRect(0, 0, w - 1, h - 1, 18, 18);

            if (selected) {
                g.setColor(new Color(175, 75, 255, 85));
                g.drawRoundRect(2, 2, w - 5, h - 5, 18, 18);
                g.setPaint(new GradientPaint(0, 28, ACCENT_2, 0, h - 28, ACCENT));
                g.fillRoundRect(0, 30, 4, h - 60, 4, 4);
            }

            // The art box is 136x118 at (14,16). The text column starts at x 166, 16 px to its
            // right.
            int artX = 14;
            int artY = 16;
            int artW = 136;
            int artH = 118;

            Shape oldClip = g.getClip();
            // The art box is clipped to a rounded rectangle so that cover scaling cannot draw over
            // the text column.
            g.setClip(new RoundRectangle2D.Float(artX, artY, artW, artH, 14, 14));
            if (preview != null) {
                drawImageCover(g, preview, artX, artY, artW, artH);
            } else {
                g.setPaint(new GradientPaint(artX, artY, new Color(36, 29, 68), artX + artW, artY + artH, new Color(9, 12, 31)));
                g.fillRect(artX, artY, artW, artH);
            }
            g.setClip(oldClip);
            g.setColor(new Color(86, 77, 138, 110));
            g.drawRoundRect(artX, artY, artW, artH, 14, 14);

            int textX = 166;
            g.setColor(TEXT);
            g.setFont(new Font(FONT, Font.BOLD, 17));
            // The name baseline is at y 42, with the literal Server shown when the name is empty.
            g.drawString(nonEmpty(definition.displayName, "Server"), textX, 42);

            String mc = "MC " + nonEmpty(definition.minecraftVersion, "?");
            g.setColor(new Color(112, 79, 220));
            // The badge width is measured with the 11 pt bold font because the graphics still
            // holds the 17 pt title font. The extra 20 px leaves 10 px on each side, matching the
            // text drawn at textX + 10.
            g.fillRoundRect(textX, 58, g.getFontMetrics(new Font(FONT, Font.BOLD, 11)).stringWidth(mc) + 20, 24, 8, 8);
            g.setColor(TEXT);
            g.setFont(new Font(FONT, Font.BOLD, 11));
            g.drawString(mc, textX + 10, 74);

            g.setColor(TEXT_MID);
            g.setFont(new Font(FONT, Font.PLAIN, 13));
            // The description is wrapped to at most 3 lines of about 18 characters, drawn at
            // baselines 103, 123 and 143. Words beyond the third line are dropped.
            List<String> lines = wrap(nonEmpty(definition.shortDescription, "Игровой сервер."), 18, 3);
            int ty = 103;
            for (String line : lines) {
                g.drawString(line, textX, ty);
                ty += 20;
            }

            // A negative online count shows as 0, and maxOnline of zero or less becomes 1000.
            // Example: online -1 and max 0 display "0 / 1000".
            int onlineValue = definition.online;
            int maxValue = (definition.maxOnline > 0) ? definition.maxOnline : 1000;
            drawPeopleIcon(g, 18, h - 18, new Color(196, 191, 225));
            g.setColor(new Color(196, 191, 225));
            g.setFont(new Font(FONT, Font.PLAIN, 12));
            g.drawString(Math.max(0, onlineValue) + " / " + maxValue, 36, h - 6);

            g.setColor(GREEN);
            // Three green bars with heights 5, 11 and 17 sit 6 px apart with their bottoms aligned
            // at h-24. They are drawn the same way for every card.
            for (int i = 0; i < 3; i++) {
                int barH = 5 + i * 6;
                g.fillRoundRect(w - 30 + i * 6, h - 24 - barH, 4, barH, 4, 4);
            }

            // A 20 px check badge sits at the top-right corner, 28 px from the right edge.
            if (selected) {
                int bx = w - 28;
                int by = 16;
                g.setColor(new Color(133, 88, 255));
                g.fillOval(bx, by, 20, 20);
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawLine(bx + 5, by + 10, bx + 9, by + 14);
                g.drawLine(bx + 9, by + 14, bx + 16, by + 6);
            }
            g.dispose();
        }
    }

    /**
     * Draws two heads and two bodies in about a 20x16 box from (x,y). The card passes y = h-18, so
     * the icon ends 2 px above the bottom edge.
     */
    private void drawPeopleIcon(Graphics2D g, int x, int y, Color c) {
        g.setColor(c);
        g.drawOval(x + 2, y + 4, 6, 6);
        g.drawOval(x + 10, y + 2, 7, 7);
        g.drawRoundRect(x, y + 11, 9, 5, 4, 4);
        g.drawRoundRect(x + 10, y + 10, 10, 6, 4, 4);
    }

    /**
     * Greedy word wrap. Example with maxChars 18: "Server with many mods here" gives "Server with
     * many" (16 chars), because adding "mods" would reach 21, and then "mods here". A word longer
     * than maxChars stays whole on its own line. Null text gives an empty list.
     */
    private List<String> wrap(String text, int maxChars, int maxLines) {
        List<String> out = new ArrayList<>();
        if (text == null) {
            return out;
        }
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            // The +1 counts the joining space. The line.length() > 0 check stops an overlong first
            // word from emitting an empty line.
            if (line.length() + word.length() + 1 > maxChars && line.length() > 0) {
                out.add(line.toString());
                line.setLength(0);
                // Stops once maxLines lines are full. Remaining words are dropped without any
                // marker.
                if (out.size() >= maxLines) {
                    break;
                }
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        // The final partial line is added only if there is still room.
        if (out.size() < maxLines && line.length() > 0) {
            out.add(line.toString());
        }
        return out;
    }

    /**
     * A 0 to 100 bar with a custom-painted track and fill. Its preferred and maximum width is 300
     * px and its height 7 px.
     */
    private class ProgressLine extends JProgressBar {
        ProgressLine() {
            super(0, 100);
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder());
            setPreferredSize(new Dimension(300, 7));
            setMaximumSize(new Dimension(300, 7));
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            quality(g);
            int w = getWidth();
            int h = getHeight();
            g.setColor(new Color(51, 45, 94));
            // Using the height as the arc gives the track fully rounded ends.
            g.fillRoundRect(0, 0, w - 1, h - 1, h, h);
            // The fill width is getPercentComplete, clamped to 0..1, times w-2. Example: w 300 and
            // value 72 give 298 x 0.72 = 214.56, which rounds to 215. The fill is drawn from x 1
            // inside the track.
            int fill = (int) Math.round((w - 2) * Math.max(0d, Math.min(1d, getPercentComplete())));
            if (fill > 0) {
                g.setPaint(new GradientPaint(0, 0, new Color(142, 84, 255), fill, h, new Color(241, 84, 250)));
                g.fillRoundRect(1, 1, fill, h - 2, h, h);
            }
            g.dispose();
        }
    }

    private class BrandIcon extends JComponent {
        private final int size;

        BrandIcon(int size) {
            this.size = size;
            setPreferredSize(new Dimension(size, size));
        }

        @Override
        protected void paintComponent(Graphics g) {
            paintGemIcon((Graphics2D) g, getWidth(), getHeight(), true);
        }
    }

    private class StatusGem extends JComponent {
        private final int size;

        StatusGem(int size) {
            this.size = size;
            setPreferredSize(new Dimension(size, size));
        }

        @Override
        protected void paintComponent(Graphics g) {
            paintGemIcon((Graphics2D) g, getWidth(), getHeight(), false);
        }
    }

    private void paintGemIcon(Graphics2D g, int w, int h, boolean strongGlow) {
        Graphics2D g2 = (Graphics2D) g.create();
        quality(g2);
        int s = Math.min(w, h);
        int c = s / 2;

        if (strongGlow) {
            g2.setColor(new Color(145, 77, 255, 42));
            g2.fillOval(2, 2, s - 4, s - 4);
        } else {
            g2.setColor(new Color(145, 77, 255, 24));
            g2.fillOval(1, 1, s - 2, s - 2);
            g2.setColor(new Color(91, 80, 150, 85));
            g2.drawOval(1, 1, s - 3, s - 3);
        }

        Polygon gem = new Polygon(new int[]{c, s - 6, c, 6}, new int[]{4, c, s - 4, c}, 4);
        Polygon inner = new Polygon(new int[]{c, s - 10, c, 10}, new int[]{5, c - 7, c - 13, c - 7}, 4);

        g2.setPaint(new GradientPaint(0, 0, new Color(243, 132, 255), s, s, new Color(99, 117, 255)));
        g2.fill(gem);

        g2.setColor(new Color(255, 255, 255, 70));
        g2.fill(inner);

        g2.setColor(new Color(255, 255, 255, 200));
        g2.setStroke(new BasicStroke(1.15f));
        g2.draw(gem);
        g2.drawLine(c, 5, c, s - 5);
        g2.drawLine(7, c, s - 7, c);
        g2.drawLine(10, c - 7, c, 5);
        g2.drawLine(s - 10, c - 7, c, 5);
        g2.drawLine(10, c + 7, c, s - 5);
        g2.drawLine(s - 10, c + 7, c, s - 5);

        g2.dispose();
    }

    /**
     * Draws three stacked rounded bars, each with a dot near its right end, using a 2 px stroke.
     * The sidebar title creates it at 28 px.
     */
    private static class ServerRackIcon extends JComponent {
        private final int size;

        ServerRackIcon(int size) {
            this.size = size;
            setPreferredSize(new Dimension(size, size));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            quality(g2);
            g2.setColor(new Color(172, 128, 255));
            g2.setStroke(new BasicStroke(2f));
            int w = getWidth();
            g2.drawRoundRect(5, 5, w - 10, 6, 4, 4);
            g2.drawRoundRect(5, 14, w - 10, 6, 4, 4);
            g2.drawRoundRect(5, 23, w - 10, 6, 4, 4);
            g2.fillOval(w - 11, 6, 2, 2);
            g2.fillOval(w - 11, 15, 2, 2);
            g2.fillOval(w - 11, 24, 2, 2);
            g2.dispose();
        }
    }

    /**
     * A slim scroll bar with no arrows and a transparent track; only the rounded thumb is visible.
     */
    private static class SoftScrollBarUI extends BasicScrollBarUI {
        @Override
        protected void configureScrollBarColors() {
            // BasicScrollBarUI calls this while installing. The track colour has alpha 0.
            this.thumbColor = new Color(133, 90, 228, 180);
            this.trackColor = new Color(0, 0, 0, 0);
        }

        /**
         * Both arrow buttons are zero-size, so no arrows show and the track uses the full bar
         * length.
         */
        @Override
        protected JButton createDecreaseButton(int orientation) {
            return zero();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return zero();
        }

        private JButton zero() {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            return b;
        }

        /**
         * An empty track paint keeps the track transparent.
         */
        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        }

        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
            // Nothing is drawn when the thumb has no area.
            if (thumbBounds.isEmpty()) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            quality(g2);
            g2.setColor(thumbColor);
            // The thumb is inset 2 px on each side, so it looks narrower than the bar.
            g2.fillRoundRect(thumbBounds.x + 2, thumbBounds.y, thumbBounds.width - 4, thumbBounds.height, 7, 7);
            g2.dispose();
        }
    }
}
