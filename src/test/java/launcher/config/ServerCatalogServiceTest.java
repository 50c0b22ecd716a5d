package launcher.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import launcher.util.GameDirectory;

class ServerCatalogServiceTest {

    @TempDir
    Path tmp;

    @Test
    void withoutRemoteAndCacheTheBundledServersAreListed() {
        GameDirectory.set(tmp);
        List<ServerDefinition> servers = new ServerCatalogService().loadServers();
        assertEquals(List.of("tmcraft", "vanilla"), servers.stream().map(s -> s.id).collect(Collectors.toList()));
        assertEquals("TMCRAFT 1.12.2", servers.get(0).displayName);
        assertEquals("14.23.5.2858", servers.get(0).forgeVersion);
        assertEquals("play.nordhaven.example", servers.get(0).connectionText());
    }
}
