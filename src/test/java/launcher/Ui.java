/*
 * Lets tests drive Swing from their own thread: onEdt and run execute work on the event thread and
 * return its result, and until re-checks a condition there every 50 ms and fails the test after 30
 * seconds. The window and find lookups walk Window.getWindows and the component tree. NoExit
 * records a System.exit status and throws instead of ending the JVM.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.extension.Extension;

/**
 * Поиск окон и компонентов в дереве Swing, ожидания с пределом по времени.
 * Расширение JUnit (META-INF/services), чтобы класс загружался до всех тестов.
 */
public final class Ui implements Extension {

    static {
        // MouseEvent инициализируется до первого окна: иначе его инициализация в тесте ждёт блокировку AWT,
        // которую держит поток X, сам ждущий этот класс для события входа указателя в окно
        MouseEvent.getMouseModifiersText(0);
    }

    public Ui() {}

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) fail("не дождались: " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * On the event thread the call runs directly, because invokeAndWait throws an Error when
     * called from it. Elsewhere the result crosses threads in the AtomicReference, and a failing
     * call surfaces as a RuntimeException wrapping the InvocationTargetException that
     * invokeAndWait raises.
     */
    public static <T> T onEdt(Callable<T> call) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            if (SwingUtilities.isEventDispatchThread()) return call.call();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(call.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result.get();
    }

    public static void run(Runnable r) {
        onEdt(() -> { r.run(); return null; });
    }

    /** Показанное окно данного класса (для JDialog — с данным текстом внутри). */
    public static <T extends Window> T window(Class<T> type, String text) {
        // With text null, any showing window of the type matches. Otherwise one of its button,
        // label or text components must contain the text, so a dialog is found by a phrase of its
        // message; the first hit in Window.getWindows order wins.
        AtomicReference<T> found = new AtomicReference<>();
        until(type.getSimpleName() + " " + text, () -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && (text == null || find(w, Component.class, c -> text(c).contains(text)) != null)) {
                    found.set(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    public static <T extends Window> T window(Class<T> type) {
        return window(type, null);
    }

    public static JDialog dialog(String text) {
        return window(JDialog.class, text);
    }

    public static boolean showing(Class<? extends Window> type) {
        return onEdt(() -> {
            for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return true;
            return false;
        });
    }

    /**
     * Builds the whole list first, with each parent before its children, so the first match is the
     * outermost, earliest-added one; no match gives null.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
        List<T> all = all(root, type);
        for (T c : all) if (p.test(c)) return c;
        return null;
    }

    /**
     * Only descendants are collected, never root itself, and each one is searched into because
     * every Swing JComponent is a Container.
     */
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container) out.addAll(all((Container) c, type));
        }
        return out;
    }

    public static String text(Component c) {
        // Other kinds of component give an empty text that a non-empty search never contains;
        // String.valueOf turns a null text into "null".
        if (c instanceof AbstractButton) return String.valueOf(((AbstractButton) c).getText());
        if (c instanceof JLabel) return String.valueOf(((JLabel) c).getText());
        if (c instanceof JTextComponent) return String.valueOf(((JTextComponent) c).getText());
        return "";
    }

    public static AbstractButton button(Container root, String text) {
        AbstractButton b = onEdt(() -> find(root, AbstractButton.class, c -> text.equals(c.getText())));
        if (b == null) fail("нет кнопки " + text);
        return b;
    }

    public static void click(Container root, String text) {
        AbstractButton b = button(root, text);
        // The click is posted, not waited for: if it opens a modal dialog, doClick returns only
        // when that dialog closes, and the test could not go on to find it.
        SwingUtilities.invokeLater(b::doClick);
    }

    public static void closeAll() {
        run(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /** Ловит System.exit, чтобы он не завершал JVM тестов. */
    public static final class NoExit extends SecurityManager {
        /**
         * Stays null until an exit through Runtime is caught; it is volatile because exit runs on
         * a different thread from the polling test.
         */
        public volatile Integer status;

        /**
         * Granting every other permission keeps the test JVM working with this manager installed.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int code) {
            // JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE) тоже спрашивает checkExit — его пропускаем
            if (StackWalker.getInstance().walk(s -> s.noneMatch(f -> f.getClassName().equals("java.lang.Runtime")))) return;
            status = code;
            throw new SecurityException("System.exit(" + code + ")");
        }
    }
}
