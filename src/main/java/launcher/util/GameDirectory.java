package launcher.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Папка игры. Выбор пользователя хранится в текстовом файле в папке лаунчера
 * (%APPDATA% или домашняя папка + .brightvalelauncher) и переживает перезапуск.
 * Пока выбора нет, папкой игры служит сама папка лаунчера.
 */
public final class GameDirectory {

    private static final String APP_DIR_NAME = ".brightvalelauncher";
    private static final String CHOICE_FILE_NAME = "game-dir.txt";

    private GameDirectory() {}

    private static Path launcherDir() {
        String appData = System.getenv("APPDATA");
        if (appData == null) {
            appData = System.getProperty("user.home");
        }
        return Paths.get(appData, APP_DIR_NAME);
    }

    /** Папка игры, которая сейчас используется; создаётся, если её нет. */
    public static Path resolve() {
        Path dir = launcherDir();
        try {
            Path choice = dir.resolve(CHOICE_FILE_NAME);
            if (Files.isRegularFile(choice)) {
                String saved = Files.readString(choice, StandardCharsets.UTF_8).trim();
                if (!saved.isEmpty()) {
                    dir = Paths.get(saved);
                }
            }
            Files.createDirectories(dir);
        } catch (IOException e) {
            System.err.println("WARN: папка игры недоступна: " + e.getMessage());
        }
        return dir.toAbsolutePath().normalize();
    }

    /** Делает папку папкой игры и запоминает выбор. */
    public static void set(Path dir) {
        Path abs = dir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(launcherDir());
            Files.writeString(launcherDir().resolve(CHOICE_FILE_NAME), abs.toString(), StandardCharsets.UTF_8);
            System.out.println("INFO: папка игры: " + abs);
        } catch (IOException e) {
            System.err.println("WARN: не удалось запомнить папку игры: " + e.getMessage());
        }
    }

    public static Path configDir() {
        return resolve().resolve("config");
    }
}
