/*
 * Checks AuthClient's success, wrong-password and unreachable-server replies, first through
 * StandIn and then through a proxy port with nothing listening.
 */
package launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import launcher.StandIn;

class AuthClientTest {

    @TempDir
    Path tmp;

    @Test
    void answersOfTheSignInSite() throws Exception {
        AuthClient client = new AuthClient();
        try (StandIn web = new StandIn(tmp)) {
            // StandInWeb matches the login ignoring case but answers with the name as stored, so
            // STEVE signs in as Steve.
            String json = client.authenticate("STEVE", "qwerty123");
            assertEquals("Steve", client.getLoggedInUsername(json));
            assertEquals("5627dd98-e6be-3c21-b8a8-e92344183641", client.getLoggedInUUID(json));

            assertNull(client.authenticate("steve", "wrong"));
            assertEquals("Неверный логин или пароль.", client.getLastMessage());
        }
        assertNull(client.getLoggedInUsername("не JSON"));
        assertNull(client.getLoggedInUUID("{\"username\": \"Steve\"}"));

        // A port bound and then released is most likely free, so the proxy connection is refused.
        // authenticate is then expected to return null with the unavailable-server message.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closed));
        try {
            assertNull(client.authenticate("steve", "qwerty123"));
            assertTrue(client.getLastMessage().startsWith("Сервер авторизации недоступен: "), client.getLastMessage());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
