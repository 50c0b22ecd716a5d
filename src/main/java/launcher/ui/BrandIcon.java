/*
 * Loads the application icon from a classpath image resource the first time it is needed, keeps it
 * in a shared static field, and puts it on windows and, where the platform allows, on the taskbar.
 * Both apply methods go through image(), so whichever is called first triggers the read. If the
 * resource is missing or cannot be decoded, the field stays null and the next call tries the read
 * again.
 */
package launcher.ui;

import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Иконка приложения из ресурса /images/app_icon.png.
 * Загружается лениво и кешируется.
 */
public final class BrandIcon {

    private static volatile Image cached;

    private BrandIcon() {}

    public static Image image() {
        Image img = cached;
        if (img != null) return img;
        synchronized (BrandIcon.class) {
            // The field is checked again under the class lock so that two threads that both saw
            // null read the resource only once.
            if (cached != null) return cached;
            try {
                URL url = BrandIcon.class.getResource("/images/app_icon.png");
                if (url != null) cached = ImageIO.read(url);
            } catch (IOException ignored) {}
            return cached;
        }
    }

    public static void apply(Window w) {
        Image img = image();
        if (img != null && w != null) w.setIconImage(img);
    }

    /**
     * Ставит иконку приложения в панель задач через {@code java.awt.Taskbar},
     * если это поддерживается. Любые ошибки тихо игнорируются.
     */
    public static void applyTaskbarIcon() {
        try {
            Image img = image();
            if (img == null) return;
            if (!Taskbar.isTaskbarSupported()) return;
            Taskbar tb = Taskbar.getTaskbar();
            if (tb.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                tb.setIconImage(img);
            }
        } catch (Throwable ignored) {}
    }
}
