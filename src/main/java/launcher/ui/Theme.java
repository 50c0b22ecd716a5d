/*
 * Holds a fixed dark palette and applies it to already-built Swing components. stylizeDialog
 * colours a dialog's content pane and frames its root pane. primary, secondary and danger all
 * delegate to one style routine and differ only in the background and border colour they pass.
 * Nothing is kept between calls except the constant colours.
 */
package launcher.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/** Тёмно-фиолетовая палитра лаунчера для диалогов и кнопок. */
public final class Theme {

    private static final Color BG_WINDOW     = new Color(5, 1, 18);
    private static final Color CARD_BG       = new Color(15, 23, 42);
    private static final Color ACCENT_PURPLE = new Color(168, 85, 247);
    private static final Color ACCENT_PINK   = new Color(236, 72, 153);
    private static final Color TEXT_MAIN     = new Color(249, 250, 255);

    private Theme() {}

    public static void stylizeDialog(JDialog dialog) {
        dialog.getContentPane().setBackground(BG_WINDOW);
        dialog.getRootPane().setBorder(new LineBorder(ACCENT_PURPLE, 1));
    }

    public static void primary(JButton button) {
        style(button, ACCENT_PURPLE, ACCENT_PURPLE);
    }

    public static void secondary(JButton button) {
        style(button, CARD_BG, ACCENT_PURPLE);
    }

    public static void danger(JButton button) {
        style(button, CARD_BG, ACCENT_PINK);
    }

    /**
     * Every variant gets the same light text, bold 12-point font, hand cursor and a rounded
     * 1-pixel outline around 6/14 pixel padding. setOpaque(true) lets the background colour fill
     * the button.
     */
    private static void style(JButton button, Color background, Color border) {
        button.setBackground(background);
        button.setForeground(TEXT_MAIN);
        button.setOpaque(true);
        button.setFocusPainted(false);
        // If this font family is not installed, AWT substitutes a default font instead of failing.
        button.setFont(new Font("Bahnschrift", Font.BOLD, 12));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setBorder(new CompoundBorder(new LineBorder(border, 1, true), new EmptyBorder(6, 14, 6, 14)));
    }
}
