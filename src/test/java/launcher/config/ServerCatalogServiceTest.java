/*
 * Checks the three sources ServerCatalogService loads from: servers bundled with the launcher when
 * there is neither site nor cache, the site's catalog served by StandIn, and the cache that the
 * remote load leaves behind.
 */
package launcher.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import launcher.StandIn;
import launcher.util.GameDirectory;

class ServerCatalogServiceTest {

    @TempDir
    Path tmp;

    @Test
    void withoutRemoteAndCacheTheBundledServersAreListed() {
        // A fresh temp game folder has no cache and no StandIn is running, so only the bundled
        // list can explain the result.
        GameDirectory.set(tmp);
        List<ServerDefinition> servers = new ServerCatalogService().loadServers();
        assertEquals(List.of("tmcraft", "vanilla"), servers.stream().map(s -> s.id).collect(Collectors.toList()));
        assertEquals("TMCRAFT 1.12.2", servers.get(0).displayName);
        assertEquals("14.23.5.2858", servers.get(0).forgeVersion);
        assertEquals("play.nordhaven.example", servers.get(0).connectionText());
    }

    @Test
    void remoteCatalogIsCachedAndTheCacheServesWhenTheSiteIsDown() throws Exception {
        GameDirectory.set(tmp.resolve("game"));
        try (StandIn web = new StandIn(tmp)) {
            List<ServerDefinition> remote = new ServerCatalogService().loadServers();
            assertEquals("Чистое выживание. Каталог с сайта.", remote.get(1).shortDescription);
        }
        assertTrue(Files.isRegularFile(GameDirectory.configDir().resolve("cache/servers.json")));

        // With StandIn closed and its proxy cleared, this list can only come from the cached
        // servers.json, including fields such as online.
        List<ServerDefinition> cached = new ServerCatalogService().loadServers();
        assertEquals(List.of("tmcraft", "vanilla"), cached.stream().map(s -> s.id).collect(Collectors.toList()));
        assertEquals("Чистое выживание. Каталог с сайта.", cached.get(1).shortDescription);
        assertEquals(42, cached.get(0).online);
    }
}
