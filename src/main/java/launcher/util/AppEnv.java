/*
 * Finds a base folder from the location the launcher's own classes were loaded from, falling back
 * to the process working directory.
 */
package launcher.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;

/** Окружение запуска лаунчера. */
public final class AppEnv {

    private AppEnv() {}

    /** Папка, где лежит JAR лаунчера (рядом ищутся runtime8/, runtime21/ …), иначе рабочая папка. */
    public static Path baseDir() {
        try {
            CodeSource codeSource = AppEnv.class.getProtectionDomain().getCodeSource();
            if (codeSource != null && codeSource.getLocation() != null) {
                Path location = Paths.get(codeSource.getLocation().toURI()).toAbsolutePath().normalize();
                // Only a JAR is a regular file, so a location of /opt/l/launcher.jar yields
                // /opt/l. A classes directory, or any exception on the way, falls through to the
                // working directory.
                if (Files.isRegularFile(location)) return location.getParent();
            }
        } catch (Exception ignored) {}
        return Paths.get("").toAbsolutePath();
    }
}
