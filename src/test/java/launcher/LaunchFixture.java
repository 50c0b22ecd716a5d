/*
 * Gives every launch test the same starting point. Before each test it points the game directory
 * at a fresh temp folder, starts StandIn and creates a wrapper with a logged-in user. After each
 * test it closes windows, stops StandIn and clears the stored session. Helpers seed library jars
 * into a profile, read back the latest game log and build a minimal server definition.
 */
package launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import launcher.auth.UserSessionManager;
import launcher.config.ServerDefinition;
import launcher.util.GameDirectory;

/** Общее для тестов запуска: своя папка игры, заглушка веба, вошедший пользователь Steve. */
abstract class LaunchFixture {

    /**
     * The JVM running the tests, used for launches that can run on the current Java.
     */
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Resolved against the working directory, so tests must run from the folder that holds
     * stubs/runtime8.
     */
    static final String JAVA8 = Paths.get("stubs/runtime8/bin/java").toAbsolutePath().toString();

    /** Jar-файлы с Maven Central: тесты кладут вместо них заглушки (проверяется только их наличие). */
    static final String[] CENTRAL = {
        "javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar",
        "org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
        "org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar",
        "org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar",
        "org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar",
        "net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar",
        "jline/jline/2.13/jline-2.13.jar",
        "org/apache/commons/commons-lang3/3.5/commons-lang3-3.5.jar",
        "commons-io/commons-io/2.5/commons-io-2.5.jar",
        "org/ow2/asm/asm-all/5.2/asm-all-5.2.jar"
    };

    @TempDir
    Path tmp;

    Path game;
    StandIn web;
    LauncherWrapper wrapper;

    @BeforeEach
    void setUp() throws Exception {
        game = tmp.resolve("game");
        // GameDirectory.set writes the choice into the launcher folder under APPDATA or the home
        // directory, outside tmp. It must therefore be reset at the start of each test, before
        // anything resolves the game folder.
        GameDirectory.set(game);
        web = new StandIn(tmp);
        wrapper = new LauncherWrapper();
        // The UUID is given with dashes here, while launch logs expect it on the command line with
        // the dashes removed.
        wrapper.setLoggedInUser("Steve", "5627dd98-e6be-3c21-b8a8-e92344183641");
    }

    @AfterEach
    void tearDown() {
        Ui.closeAll();
        web.close();
        new UserSessionManager().clearSession();
    }

    /**
     * Creates each CENTRAL path under the profile's libraries folder with the text "placeholder".
     * It returns the profile so the call can be assigned straight to a Path.
     */
    static Path placeholders(Path profile) throws Exception {
        for (String rel : CENTRAL) {
            Path p = profile.resolve("libraries").resolve(rel);
            Files.createDirectories(p.getParent());
            Files.writeString(p, "placeholder");
        }
        return profile;
    }

    static String gameLog(Path profile) throws Exception {
        try (Stream<Path> logs = Files.list(profile.resolve("logs"))) {
            // Takes the game-prefixed log whose file name sorts last. With no such file,
            // orElseThrow fails the test.
            Path last = logs.filter(p -> p.getFileName().toString().startsWith("game-")).sorted().reduce((a, b) -> b).orElseThrow();
            return Files.readString(last);
        }
    }

    static ServerDefinition server(String id, String mc, String forge) {
        ServerDefinition def = new ServerDefinition();
        def.id = id;
        def.displayName = id.toUpperCase();
        def.minecraftVersion = mc;
        def.forgeVersion = forge;
        def.serverAddress = id + ".nordhaven.example";
        // The display name is the upper-cased id, so "vanilla" becomes "VANILLA", which the
        // servers.dat test relies on.
        return def.normalized();
    }
}
