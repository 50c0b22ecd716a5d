/*
 * Checks that normalized rejects a definition without a Minecraft version and otherwise rewrites
 * id, port and download paths on the object itself.
 */
package launcher.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServerDefinitionTest {

    @Test
    void normalizedEnforcesItsRules() {
        ServerDefinition noVersion = new ServerDefinition();
        noVersion.id = "x";
        assertThrows(IllegalArgumentException.class, noVersion::normalized);

        ServerDefinition def = new ServerDefinition();
        def.id = "My Server!";
        def.minecraftVersion = "1.21";
        def.serverAddress = "host.example";
        def.serverPort = 70000;
        def.download.pathPrefix = "packs\\my";
        // Expected result: leading slashes and ../ are dropped, backslashes become slashes, each
        // entry gets one trailing slash, and blanks, null and the repeated mods/ are removed, with
        // the order kept.
        def.download.additionalFolders = Arrays.asList("/mods", "../config\\", "mods/", " ", null);
        def.normalized();

        assertEquals("my_server_", def.id);
        // Port 70000 is above 65535 and is expected to become 25565, which connectionText leaves
        // out.
        assertEquals(25565, def.serverPort);
        assertEquals("host.example", def.connectionText());
        assertEquals("packs/my/", def.download.pathPrefix);
        assertEquals(List.of("mods/", "config/"), def.download.additionalFolders);
        assertEquals("https://brightvale.example/updates/manifest.json", def.download.manifestUrl);

        def.serverPort = 25570;
        assertEquals("host.example:25570", def.normalized().connectionText());
    }
}
