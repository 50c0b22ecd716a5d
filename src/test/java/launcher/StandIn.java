/*
 * Gives each test its own writable copy of stubs/web with the launcher version file set to 1.9.0.
 * It serves that copy through StandInWeb and routes the JVM's HTTPS requests to it with the proxy
 * system properties until close stops the server and clears them.
 */
package launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import standin.StandInWeb;

/** Заглушка веба для тестов: своя копия stubs/web, прокси на свободном порту, версия лаунчера на сайте 1.9.0. */
public final class StandIn implements AutoCloseable {

    public final Path data;
    private final StandInWeb web;

    public StandIn(Path dir) throws Exception {
        data = dir.resolve("web");
        Path source = Paths.get("stubs/web");
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // Files.walk lists a directory before its contents, so each target directory
                // exists before a file is copied into it.
                Path target = data.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        Files.writeString(data.resolve("files/version.txt"), "1.9.0\n");
        web = new StandInWeb(data);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(web.start(0)));
    }

    @Override
    public void close() {
        web.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }
}
