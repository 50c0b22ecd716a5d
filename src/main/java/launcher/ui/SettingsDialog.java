/*
 * A modal dialog that edits the launcher's memory allocation and game folder, and stores them as a
 * JSON config file. The constructor loads a LauncherSettings object through SettingsIO, derives
 * memory bounds from physical RAM, and builds a slider and spinner that keep each other in step.
 * Save and Apply both run applySettingsFromUI, which validates the fields and copies them into the
 * shared settings object; SettingsIO.save then writes that object and passes the game folder to
 * GameDirectory. LauncherSettings is the Gson model, and SettingsIO owns reading, correcting and
 * writing the file.
 */
package launcher.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.sun.management.OperatingSystemMXBean;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.metal.MetalSliderUI;

import launcher.util.GameDirectory;

/**
 * Кастомное окно настроек лаунчера в глассморфик стиле.
 *
 * Позволяет менять:
 *  - выделяемую память (-Xms/-Xmx):
 *      * показываем общий объём физической памяти,
 *      * ограничиваем максимум ~80% от этого значения, минимум 512 МБ;
 *  - папку игры.
 */
public class SettingsDialog extends JDialog {

    private static final String TITLE = "Настройки лаунчера";

    // === палитра в духе темы лаунчера ===
    private static final Color BG_WINDOW_TOP    = new Color(20, 6, 45);
    private static final Color BG_WINDOW_BOTTOM = new Color(5, 1, 18);
    private static final Color CARD_BG          = new Color(15, 23, 42, 240);
    private static final Color ACCENT_PURPLE    = new Color(168, 85, 247);
    private static final Color ACCENT_PINK      = new Color(236, 72, 153);
    private static final Color TEXT_MAIN        = new Color(249, 250, 255);
    private static final Color TEXT_MUTED       = new Color(156, 163, 175);

    private final JSpinner ramSpinner;
    private final JSlider ramSlider;
    private final JLabel ramMaxHint;

    private final JTextField dirField;
    private final JButton dirBrowseBtn;

    private final JButton saveBtn;
    private final JButton applyBtn;
    private final JButton defaultsBtn;
    private final JButton cancelBtn;

    /**
     * Loaded once in the constructor. applySettingsFromUI changes it in place, and Save and Apply
     * both write this same object.
     */
    private LauncherSettings settings;

    /**
     * Статическая точка входа для показа диалога настроек в любом окружении.
     */
    public static void showDialog(Window owner) {
        // The dialog is application-modal, so setVisible(true) blocks until Save or Cancel
        // disposes the dialog or the user closes it.
        SettingsDialog dialog = new SettingsDialog(owner);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    public SettingsDialog(Window owner) {
        super(owner, TITLE, Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(720, 330));

        // Settings are loaded before the memory bounds are computed so that the stored value can
        // be clamped into the slider range.
        settings = SettingsIO.load();

        // === вычисляем лимиты памяти ===
        long physicalMemoryMb = getPhysicalMemoryMbSafely();
        // The result is 80% of physical RAM, at most 16384 and at least 1024. For 8192 MB:
        // 8192*80/100 = 6553. For 32768 MB: 26214, capped to 16384. For 1000 MB: 800, raised to
        // 1024. The math is done in long, and the 16384 cap keeps the int cast in range.
        int maxAllowedMb = (int) Math.max(1024, Math.min(physicalMemoryMb * 80 / 100, 16 * 1024)); // потолок 16G
        int minAllowedMb = 512;
        // This raises the upper bound to 2048 below roughly 2560 MB of RAM. For 2048 MB physical,
        // 80% is 1638, but the slider still goes up to 2048.
        int maxAbsoluteMb = Math.max(maxAllowedMb, 2048); // на всякий случай

        // A stored 0 becomes 512. A stored 4096 on a machine whose upper bound is 2048 opens at
        // 2048.
        int initialAllocMb = clamp(settings.getAllocatedMemoryMb(), minAllowedMb, maxAbsoluteMb);

        // === слайдер памяти ===
        ramSlider = new JSlider(minAllowedMb, maxAbsoluteMb, initialAllocMb);
        // Major spacing is an eighth of the range, but at least 512. With an upper bound of 6553
        // it is 819; with 2048 it would be 256 and is raised to 512.
        ramSlider.setMajorTickSpacing(Math.max(512, maxAbsoluteMb / 8));
        ramSlider.setMinorTickSpacing(256);
        ramSlider.setPaintTicks(false);
        ramSlider.setOpaque(false);
        ramSlider.addChangeListener(this::onRamSlider);
        // Replaces the Metal look so the thumb is a purple-to-pink pill and the track is a thin
        // dark groove with a blue-violet filled part.
        ramSlider.setUI(new MetalSliderUI() {
            @Override
            public void paintThumb(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Rectangle r = thumbRect;
                GradientPaint gp = new GradientPaint(r.x, r.y, ACCENT_PURPLE,
                        r.x + r.width, r.y + r.height, ACCENT_PINK);
                g2.setPaint(gp);
                // An arc size equal to the thumb height gives fully round ends.
                g2.fillRoundRect(r.x, r.y, r.width, r.height, r.height, r.height);
                g2.setColor(new Color(248, 250, 252, 210));
                g2.setStroke(new BasicStroke(1.3f));
                g2.drawRoundRect(r.x, r.y, r.width, r.height, r.height, r.height);
                g2.dispose();
            }

            @Override
            public void paintTrack(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Rectangle r = trackRect;
                g2.setColor(new Color(31, 41, 55));
                // The groove is a 4 px bar centred vertically in trackRect: the middle of the rect
                // minus 2.
                g2.fillRoundRect(r.x, r.y + r.height / 2 - 2,
                        r.width, 4, 4, 4);
                GradientPaint gp = new GradientPaint(r.x, r.y, new Color(59, 130, 246),
                        r.x + r.width, r.y + r.height, new Color(139, 92, 246));
                g2.setPaint(gp);
                // The filled part runs from the left end of the track to the centre of the thumb,
                // so its width grows with the current value.
                g2.fillRoundRect(r.x, r.y + r.height / 2 - 2,
                        thumbRect.x + thumbRect.width / 2 - r.x, 4, 4, 4);
                g2.dispose();
            }
        });

        // Integer format for the ru-RU locale with grouping on, so large megabyte counts in the
        // hint are shown with thousands separators.
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"));
        nf.setGroupingUsed(true);

        // The spinner has the same bounds as the slider and steps by 256 MB. Each one's listener
        // sets the other's value. The updates stop after one round trip because setting a value
        // equal to the current one fires no further change event.
        ramSpinner = new JSpinner(new SpinnerNumberModel(initialAllocMb,
                minAllowedMb, maxAbsoluteMb, 256));
        ramSpinner.addChangeListener(this::onRamSpinner);
        // The text field inside the spinner's default editor is what the user sees, so the styling
        // goes there.
        styleTextField(((JSpinner.DefaultEditor) ramSpinner.getEditor()).getTextField());

        // The figure shown is maxAbsoluteMb, which is the 2048 floor on low-memory machines rather
        // than 80% of RAM.
        ramMaxHint = new JLabel("Максимум: " + nf.format(maxAbsoluteMb) + " МБ (≈80% от " +
                nf.format(physicalMemoryMb) + " МБ)");
        ramMaxHint.setForeground(TEXT_MUTED);
        ramMaxHint.setFont(new Font("Bahnschrift", Font.PLAIN, 11));

        // === путь к папке игры ===
        dirField = new JTextField(nonNull(settings.getGameDir(), defaultGameDir()));
        // The stored folder is used unless it is null or empty, in which case the folder that
        // GameDirectory resolves is shown.
        styleTextField(dirField);

        dirBrowseBtn = new JButton("Выбрать…");
        dirBrowseBtn.addActionListener(this::onBrowseDir);

        // === кнопки ===
        saveBtn    = new JButton("Сохранить");
        applyBtn   = new JButton("Применить");
        defaultsBtn= new JButton("По умолчанию");
        cancelBtn  = new JButton("Отмена");

        // The file is written and the dialog closed only when validation succeeds. On failure
        // applySettingsFromUI has already shown the error, and the dialog stays open.
        saveBtn.addActionListener(e -> {
            if (applySettingsFromUI()) {
                SettingsIO.save(settings);
                dispose();
            }
        });

        // Same steps as Save, but the dialog stays open and a confirmation message is shown.
        applyBtn.addActionListener(e -> {
            if (applySettingsFromUI()) {
                SettingsIO.save(settings);
                toast("Сохранено");
            }
        });

        // Only the widgets are reset. Nothing is written until Save or Apply.
        defaultsBtn.addActionListener(e -> setDefaults(maxAbsoluteMb));

        cancelBtn.addActionListener(e -> dispose());

        // buildContent adds the already created fields and buttons, so it runs only after all of
        // them exist. pack() last sizes the dialog to the finished layout.
        setContentPane(buildContent());
        Theme.stylizeDialog(this);
        Theme.secondary(applyBtn);
        Theme.primary(saveBtn);
        Theme.secondary(defaultsBtn);
        Theme.danger(cancelBtn);

        pack();
    }

    // =========================================================================
    // ВИЗУАЛ
    // =========================================================================

    private JPanel buildContent() {
        // The full-window background: a vertical dark gradient, then a translucent violet radial
        // glow centred in the panel with a radius equal to its height.
        JPanel bg = new JPanel(new BorderLayout(14, 14)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int w = getWidth();
                int h = getHeight();

                GradientPaint gp = new GradientPaint(0, 0, BG_WINDOW_TOP,
                        0, h, BG_WINDOW_BOTTOM);
                g2.setPaint(gp);
                g2.fillRect(0, 0, w, h);

                RadialGradientPaint rp = new RadialGradientPaint(
                        new Point(w / 2, h / 2),
                        h,
                        new float[]{0f, 1f},
                        new Color[]{
                                new Color(139, 92, 246, 100),
                                new Color(15, 23, 42, 0)
                        });
                g2.setPaint(rp);
                g2.fillRect(0, 0, w, h);

                g2.dispose();
            }
        };
        // The padding keeps a strip of the gradient visible around the card.
        bg.setBorder(new EmptyBorder(16, 18, 18, 18));

        // A translucent rounded card with a purple-to-pink outline. It is set non-opaque below so
        // the background gradient shows through its rounded corners.
        JPanel card = new JPanel(new BorderLayout(12, 12)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int w = getWidth();
                int h = getHeight();

                g2.setColor(CARD_BG);
                // Width and height minus 1 keep the right and bottom edges of the shape and its
                // outline inside the component.
                g2.fillRoundRect(0, 0, w - 1, h - 1, 24, 24);

                GradientPaint gp = new GradientPaint(0, 0, ACCENT_PURPLE,
                        w, h, ACCENT_PINK);
                g2.setPaint(gp);
                g2.setStroke(new BasicStroke(1.6f));
                g2.drawRoundRect(0, 0, w - 1, h - 1, 24, 24);

                g2.dispose();
            }
        };
        card.setOpaque(false);
        card.setBorder(new EmptyBorder(16, 18, 14, 18));

        bg.add(card, BorderLayout.CENTER);

        // заголовок
        JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));

        JLabel title = new JLabel(TITLE);
        title.setForeground(TEXT_MAIN);
        title.setFont(new Font("Bahnschrift", Font.BOLD, 20));

        JLabel subtitle = new JLabel("Память и папка клиента. Версия Java выбирается автоматически.");
        subtitle.setForeground(TEXT_MUTED);
        subtitle.setFont(new Font("Bahnschrift", Font.PLAIN, 12));

        header.add(title);
        header.add(Box.createVerticalStrut(4));
        header.add(subtitle);

        card.add(header, BorderLayout.NORTH);

        // центр
        JPanel center = new JPanel(new GridBagLayout());
        // Two-column grid: labels in column 0 with weight 0, controls in column 1 taking the extra
        // width. Rows: 0 is the memory label and slider, 1 is the spinner and hint under the
        // slider, 2 is the folder, 3 is a spacer.
        center.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(8, 8, 8, 8);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;

        int y = 0;

        // --- память ---
        gc.gridx = 0;
        gc.gridy = y;
        gc.weightx = 0;
        JLabel ramLbl = new JLabel("Выделяемая память (МБ)");
        ramLbl.setForeground(TEXT_MAIN);
        ramLbl.setFont(new Font("Bahnschrift", Font.PLAIN, 13));
        center.add(ramLbl, gc);

        gc.gridx = 1;
        // y++ moves to the next row after the slider is placed, so the spinner row has no label in
        // column 0.
        gc.gridy = y++;
        gc.weightx = 1;
        center.add(ramSlider, gc);

        JPanel ramRight = new JPanel(new BorderLayout(8, 8));
        ramRight.setOpaque(false);
        ramRight.add(ramSpinner, BorderLayout.WEST);
        ramRight.add(ramMaxHint, BorderLayout.CENTER);
        gc.gridx = 1;
        gc.gridy = y++;
        gc.weightx = 1;
        center.add(ramRight, gc);

        // --- папка игры ---
        gc.gridx = 0;
        gc.gridy = y;
        gc.weightx = 0;
        JLabel dirLbl = new JLabel("Папка игры");
        dirLbl.setForeground(TEXT_MAIN);
        dirLbl.setFont(new Font("Bahnschrift", Font.PLAIN, 13));
        center.add(dirLbl, gc);

        JPanel dirPanel = new JPanel(new BorderLayout(8, 8));
        dirPanel.setOpaque(false);
        dirPanel.add(dirField,      BorderLayout.CENTER);
        dirPanel.add(dirBrowseBtn,  BorderLayout.EAST);

        gc.gridx = 1;
        gc.gridy = y++;
        gc.weightx = 1;
        center.add(dirPanel, gc);

        // The spacer spans both columns and has weighty 1, so it takes all extra height and keeps
        // the real rows at the top when the dialog grows.
        gc.gridx = 0;
        gc.gridy = y;
        gc.gridwidth = 2;
        gc.weightx = 1;
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;
        JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        center.add(spacer, gc);

        card.add(center, BorderLayout.CENTER);

        // футер
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 4));
        // Right-aligned footer; the buttons appear in the order they are added.
        footer.setOpaque(false);
        footer.add(defaultsBtn);
        footer.add(applyBtn);
        footer.add(saveBtn);
        footer.add(cancelBtn);

        card.add(footer, BorderLayout.SOUTH);

        return bg;
    }

    /**
     * Dark fill, light text and caret, and a rounded indigo line border. It is used for the folder
     * field and the spinner's inner text field.
     */
    private void styleTextField(JTextField tf) {
        tf.setBackground(new Color(15, 23, 42));
        tf.setForeground(TEXT_MAIN);
        tf.setCaretColor(TEXT_MAIN);
        tf.setBorder(new LineBorder(new Color(55, 48, 163), 1, true));
        tf.setFont(new Font("Bahnschrift", Font.PLAIN, 12));
    }

    // =========================================================================
    // БИЗНЕС-ЛОГИКА
    // =========================================================================

    private void onRamSlider(ChangeEvent e) {
        // Mirrors the slider into the spinner. onRamSpinner does the reverse.
        int v = ramSlider.getValue();
        ramSpinner.setValue(v);
    }

    private void onRamSpinner(ChangeEvent e) {
        // The value is read from the event source. After setDefaults swaps the spinner model, this
        // still reads the spinner's current model.
        JSpinner s = ((JSpinner) e.getSource());
        int v = (Integer) s.getValue();
        ramSlider.setValue(v);
    }

    private void onBrowseDir(ActionEvent e) {
        // Directories only, with no all-files filter.
        JFileChooser fc = new JFileChooser(FileSystemView.getFileSystemView());
        fc.setDialogTitle("Выбор папки игры");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);

        // The chooser opens at the folder typed in the field only if it exists as a directory;
        // otherwise it keeps its own starting folder.
        File cur = new File(dirField.getText().trim());
        if (cur.isDirectory()) {
            fc.setCurrentDirectory(cur);
        }

        int result = fc.showOpenDialog(this);
        // Cancelling the chooser leaves the field unchanged.
        if (result == JFileChooser.APPROVE_OPTION) {
            File dir = fc.getSelectedFile();
            dirField.setText(dir.getAbsolutePath());
        }
    }

    /**
     * Validates first and only then changes settings, so a failed check leaves the object
     * untouched. Every exception is caught, including an invalid path from Paths.get or an
     * IOException from createDirectories, and its message is shown in an error dialog. The method
     * returns false on any failure and true on success.
     */
    private boolean applySettingsFromUI() {
        try {
            // память
            int alloc = (Integer) ramSpinner.getValue();
            if (alloc < 512) {
                throw new IllegalArgumentException("Минимум 512 МБ");
            }

            // папка игры: пустой путь не допускается
            String dir = dirField.getText().trim();
            if (dir.isEmpty()) {
                throw new IllegalArgumentException("Укажите папку игры");
            }
            Path dirPath = Paths.get(dir);
            // The folder is created here, so a path that does not exist yet is accepted, and one
            // that cannot be created is rejected.
            Files.createDirectories(dirPath);
            settings.setAllocatedMemoryMb(alloc);
            // The stored path is absolute and normalized; a relative entry such as games/../client
            // becomes client under the working directory.
            settings.setGameDir(dirPath.toAbsolutePath().normalize().toString());

            // Java выбирается автоматически.
            settings.setUseCustomJava(false);
            // Java is always chosen automatically, so any custom Java choice is cleared on each
            // apply.
            settings.setCustomJavaPath("");

            // Сразу применяем папку игры глобально.
            GameDirectory.set(dirPath);

            return true;
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(
                    this,
                    ex.getMessage(),
                    TITLE,
                    JOptionPane.ERROR_MESSAGE
            );
            return false;
        }
    }

    /**
     * Sets the memory controls and the folder field back to the default values without touching
     * settings or the file.
     */
    private void setDefaults(int maxAbsoluteMb) {
        LauncherSettings defaults = LauncherSettings.defaults();

        // память
        ramSlider.setMaximum(maxAbsoluteMb);
        // With the 4096 default and an upper bound of 2048, the value becomes 2048.
        int newVal = clamp(defaults.getAllocatedMemoryMb(), 512, maxAbsoluteMb);
        ramSlider.setValue(newVal);
        // A new spinner model resets the bounds and value together. Replacing the model also
        // replaces the default editor, so the new text field is styled again on the next line.
        ramSpinner.setModel(new SpinnerNumberModel(newVal,
                512, maxAbsoluteMb, 256));
        styleTextField(((JSpinner.DefaultEditor) ramSpinner.getEditor()).getTextField());

        // папка игры по умолчанию
        dirField.setText(defaultGameDir());
    }

    private static int clamp(int v, int min, int max) {
        // For example, clamp(100, 512, 2048) = 512 and clamp(9000, 512, 2048) = 2048. If min is
        // greater than max, the result is min.
        return Math.max(min, Math.min(max, v));
    }

    private static String nonNull(String v, String def) {
        // Treats an empty string like null, so an empty stored folder falls back to the default.
        return v != null && !v.isEmpty() ? v : def;
    }
    
    private static void toast(String text) {
        // A null parent centres the message on the screen rather than on the dialog.
        JOptionPane.showMessageDialog(
                null,
                text,
                TITLE,
                JOptionPane.INFORMATION_MESSAGE
        );
    }

    /** Путь к папке игры по умолчанию — единый источник из GameDirectory. */
    private static String defaultGameDir() {
        // Both the dialog and LauncherSettings.defaults() take their default folder from here.
        return GameDirectory.resolve().toString();
    }

    // =========================================================================
    // ДОСТУП К РЕАЛЬНОЙ ПАМЯТИ (дополнительно)
    // =========================================================================

    private static long getPhysicalMemoryMbSafely() {
        // The cast to the com.sun bean, or the call itself, can fail on some JVMs. Catching
        // Throwable covers this. A result of zero or below also falls through to the fallback.
        try {
            // com.sun.management.OperatingSystemMXBean есть на большинстве HotSpot-JVM
            OperatingSystemMXBean os =
                    (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            long bytes = os.getTotalPhysicalMemorySize();
            if (bytes > 0) {
                // Bytes to megabytes with integer division: 17179869184 bytes gives 16384.
                return bytes / (1024 * 1024);
            }
        } catch (Throwable ignored) {
        }
        // запасной вариант — 4 ГБ
        return 4096;
    }

    // =========================================================================
    // МОДЕЛЬ НАСТРОЕК
    // =========================================================================

    public static class LauncherSettings {

        /**
         * Gson maps these JSON keys onto the fields. A key missing from the file leaves the Java
         * default (0, null or false), and load corrects 0 memory to 4096.
         */
        @SerializedName("allocatedMemoryMb")
        private int allocatedMemoryMb;

        /** Папка, куда ставится игра. */
        @SerializedName("gameDir")
        private String gameDir;

        @SerializedName("useCustomJava")
        private boolean useCustomJava;

        @SerializedName("customJavaPath")
        private String customJavaPath;

        /**
         * The values used on first run, after a read error, and by the Defaults button.
         */
        public static LauncherSettings defaults() {
            LauncherSettings s = new LauncherSettings();
            s.allocatedMemoryMb = 4096; // 4 ГБ
            // Папка по умолчанию — единый источник (GameDirectory).
            s.gameDir        = defaultGameDir();
            s.useCustomJava  = false;
            s.customJavaPath = "";
            return s;
        }

        public int getAllocatedMemoryMb() {
            return allocatedMemoryMb;
        }

        public void setAllocatedMemoryMb(int allocatedMemoryMb) {
            this.allocatedMemoryMb = allocatedMemoryMb;
        }

        public String getGameDir() {
            return gameDir;
        }

        public void setGameDir(String gameDir) {
            this.gameDir = gameDir;
        }

        public boolean isUseCustomJava() {
            return useCustomJava;
        }

        public void setUseCustomJava(boolean useCustomJava) {
            this.useCustomJava = useCustomJava;
        }

        public String getCustomJavaPath() {
            return customJavaPath;
        }

        public void setCustomJavaPath(String customJavaPath) {
            this.customJavaPath = customJavaPath;
        }

        /**
         * Возвращает готовые аргументы для JVM:
         *  -Xms<allocatedMemoryMb>m -Xmx<allocatedMemoryMb>m
         */
        public String[] buildMemoryArgs() {
            // The same size is given for the initial and the maximum heap: 4096 gives -Xms4096m
            // and -Xmx4096m.
            String val = allocatedMemoryMb + "m";
            return new String[]{"-Xms" + val, "-Xmx" + val};
        }
    }

    public static class SettingsIO {

        /**
         * One shared Gson instance; pretty printing writes the file as indented JSON.
         */
        private static final Gson GSON =
                new GsonBuilder().setPrettyPrinting().create();

        /** Папка конфигурации лаунчера — единый источник `GameDirectory`. */
        private static Path configDir() {
            return GameDirectory.configDir();
        }

        private static Path configFile() {
            // The file lives in the directory that GameDirectory.configDir() returns.
            return configDir().resolve("launcher-settings.json");
        }

        /**
         * On first run it writes a defaults file and returns it. Otherwise it reads the file as
         * UTF-8 and corrects the loaded values before returning them.
         */
        public static LauncherSettings load() {
            Path cfg = configFile();
            try {
                if (!Files.exists(cfg)) {
                    // первый запуск: создаём дефолтный файл с актуальной папкой игры
                    LauncherSettings def = LauncherSettings.defaults();
                    def.setGameDir(GameDirectory.resolve().toString());
                    save(def);
                    return def;
                }
                try (Reader r = new InputStreamReader(Files.newInputStream(cfg), StandardCharsets.UTF_8)) {
                    LauncherSettings loaded = GSON.fromJson(r, LauncherSettings.class);
                    // Gson yields null for an empty file, and defaults are used in that case.
                    if (loaded == null) {
                        loaded = LauncherSettings.defaults();
                    }

                    // Лаунчер не хранит пути Java вручную: Java выбирается автоматически.
                    loaded.setUseCustomJava(false);
                    loaded.setCustomJavaPath("");

                    // Пустой gameDir или путь к .minecraft/minecraft заменяем
                    // папкой из GameDirectory.
                    if (loaded.getGameDir() == null
                            || loaded.getGameDir().isBlank()
                            || loaded.getGameDir().endsWith(".minecraft")
                            || loaded.getGameDir().toLowerCase(Locale.ROOT).contains("/minecraft")) {
                        loaded.setGameDir(GameDirectory.resolve().toString());
                    }
                    // A stored value below 512, including 0 from a missing key, is reset to 4096.
                    if (loaded.getAllocatedMemoryMb() < 512) {
                        loaded.setAllocatedMemoryMb(4096);
                    }
                    return loaded;
                }
            } catch (Exception e) {
                // Any read or parse error is logged and fresh defaults are returned. The broken
                // file is left as it is and is replaced only by a later save.
                e.printStackTrace();
                return LauncherSettings.defaults();
            }
        }

        /**
         * Passes a non-blank game folder to GameDirectory first, clears the custom Java fields,
         * and then writes the whole object as JSON. Any failure is logged and reported in an error
         * dialog; nothing is thrown to the caller.
         */
        public static void save(LauncherSettings settings) {
            Path cfgFile = null;
            try {
                // Применяем папку игры в GameDirectory.
                if (settings != null && settings.getGameDir() != null && !settings.getGameDir().isBlank()) {
                    GameDirectory.set(Paths.get(settings.getGameDir()));
                }
                settings.setUseCustomJava(false);
                settings.setCustomJavaPath("");

                cfgFile = configFile();
                // The config directory is created if needed, because the file write does not
                // create parent directories.
                Files.createDirectories(cfgFile.getParent());
                // With default options, newOutputStream creates the file or truncates an existing
                // one, so the file holds only the new JSON.
                try (Writer w = new OutputStreamWriter(Files.newOutputStream(cfgFile), StandardCharsets.UTF_8)) {
                    GSON.toJson(settings, w);
                }
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(
                        null,
                        "Не удалось записать файл настроек: "
                                + (cfgFile == null ? "gameDir/config/launcher-settings.json" : cfgFile.toAbsolutePath()),
                        TITLE,
                        JOptionPane.ERROR_MESSAGE
                );
            }
        }

        public static Path getConfigPath() {
            // Resolved again on each call, so it follows whatever directory
            // GameDirectory.configDir() currently returns.
            return configFile();
        }
    }

    // =========================================================================
    // УДОБНЫЕ СТАТИЧЕСКИЕ ВХОДЫ
    // =========================================================================

    public static LauncherSettings loadSettings() {
        // Delegates to SettingsIO.load, with the same first-run file creation and value
        // corrections.
        return SettingsIO.load();
    }

    public static void saveSettings(LauncherSettings settings) {
        // Delegates to SettingsIO.save, which also updates GameDirectory before writing.
        SettingsIO.save(settings);
    }
}
