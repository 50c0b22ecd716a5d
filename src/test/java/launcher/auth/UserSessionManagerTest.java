/*
 * Saves, reloads and clears a session through UserSessionManager, whose file sits under APPDATA.
 * It also expects a corrupt file to read as no session and to be deleted.
 */
package launcher.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class UserSessionManagerTest {

    @Test
    void saveLoadClearAndACorruptFile() throws Exception {
        UserSessionManager sessions = new UserSessionManager();
        sessions.saveSession("Стив", "5627dd98e6be3c21b8a8e92344183641");
        // A fresh instance reads the pair back, so the session is kept in the file, not in memory.
        assertArrayEquals(new String[] {"Стив", "5627dd98e6be3c21b8a8e92344183641"}, new UserSessionManager().loadSession());

        sessions.clearSession();
        assertNull(sessions.loadSession());

        Path file = Paths.get(System.getenv("APPDATA"), ".brightvalelauncher", "session.dat");
        Files.writeString(file, "не base64!\n###");
        assertNull(sessions.loadSession());
        assertFalse(Files.exists(file));
    }
}
