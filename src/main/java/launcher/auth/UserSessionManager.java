/*
 * Keeps one username and token pair in a two-line file in a per-user folder. The folder is under
 * APPDATA when that variable is set, and under the user's home directory otherwise. The
 * constructor fixes the file path and creates the folder. saveSession overwrites the file,
 * loadSession reads it back and clearSession deletes it. Each value is Base64-encoded on its own
 * line, so a line break inside a name or token cannot split the record. I/O errors are printed to
 * stderr, not thrown, and loadSession returns null on any failure.
 */
package launcher.auth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

public class UserSessionManager {

    private static final String SESSION_FILE_NAME = "session.dat";
    private static final String APP_DIR_NAME = ".brightvalelauncher";
    /**
     * Set once in the constructor; all three session methods read or write only this file.
     */
    private Path sessionFilePath;

    public UserSessionManager() {
        String sessionDirPath;
        String appData = System.getenv("APPDATA");
        if (appData == null) {
            appData = System.getProperty("user.home");
        }
        sessionDirPath = Paths.get(appData, APP_DIR_NAME).toString();
        sessionFilePath = Paths.get(sessionDirPath, SESSION_FILE_NAME);
            // If this fails the path is still set, and a later saveSession fails and only logs the
            // error.
            try {
                Files.createDirectories(Paths.get(sessionDirPath));
            } catch (IOException e) {
                System.err.println("Ошибка при создании директории сессии: " + e.getMessage());
            }

    }

    // Сохраняет имя пользователя и токен в файл
    public void saveSession(String username, String token) {
        // With no open options the writer creates or truncates the file, so each save replaces the
        // previous session. A null username or token throws NullPointerException at getBytes, and
        // this method does not catch it.
        try (BufferedWriter writer = Files.newBufferedWriter(sessionFilePath, StandardCharsets.UTF_8)) {
            // Кодируем данные в Base64
            String encodedUsername = Base64.getEncoder().encodeToString(username.getBytes(StandardCharsets.UTF_8));
            String encodedToken = Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));

            writer.write(encodedUsername);
            // readLine in loadSession accepts \n, \r\n or \r, so the platform separator written
            // here reads back on any system.
            writer.newLine(); // Разделитель строк
            // No newline follows the token; the second readLine still returns it as the last line.
            writer.write(encodedToken);
            System.out.println("Сессия сохранена.");
        } catch (IOException e) {
            System.err.println("Ошибка при сохранении сессии: " + e.getMessage());
        }
    }

    // Загружает имя пользователя и токен из файла. Возвращает массив [username, token] или null в случае ошибки.
    public String[] loadSession() {
        if (!Files.exists(sessionFilePath)) {
            return null; // Файл сессии не существует
        }
        try (BufferedReader reader = Files.newBufferedReader(sessionFilePath, StandardCharsets.UTF_8)) {
            String encodedUsername = reader.readLine();
            // Any lines after the second are ignored.
            String encodedToken = reader.readLine();

            // A file with fewer than two lines is rejected but kept on disk, unlike a file that
            // fails to decode below.
            if (encodedUsername == null || encodedToken == null) {
                return null; // Некорректный формат файла
            }

            // Декодируем Base64
            String username = new String(Base64.getDecoder().decode(encodedUsername), StandardCharsets.UTF_8);
            // The basic decoder throws IllegalArgumentException on any character outside the
            // Base64 alphabet, including stray whitespace.
            String token = new String(Base64.getDecoder().decode(encodedToken), StandardCharsets.UTF_8);

            System.out.println("Сессия загружена для пользователя: " + username);
            return new String[] {username, token};
        } catch (IOException | IllegalArgumentException e) { // IllegalArgumentException - ошибка декодирования Base64
            System.err.println("Ошибка при загрузке или декодировании сессии: " + e.getMessage());
            // The broken file is deleted, so the next loadSession returns null at the existence
            // check.
            clearSession();
            return null; // Возвращаем null в случае ошибки
        }
    }

    // Очищает сохраненную сессию
    public void clearSession() {
        try {
            if (Files.exists(sessionFilePath)) {
                Files.delete(sessionFilePath);
                System.out.println("Сессия успешно очищена.");
            } else {
                System.out.println("Файл сессии не существует, очистка не требуется.");
            }
        } catch (IOException e) {
            System.err.println("Ошибка при очистке сессии: " + e.getMessage());
        }
    }
}
