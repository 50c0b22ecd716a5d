/*
 * Drives LauncherAutoUpdater through StandIn: each test rewrites the version the site reports,
 * starts a check and handles the offer dialog through Ui. NoExit catches the exit that follows an
 * accepted update, and isRemoteNewer is reached by reflection.
 */
package launcher.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import launcher.StandIn;
import launcher.Ui;

class LauncherAutoUpdaterTest {

    @TempDir
    Path tmp;

    private StandIn web;
    private JFrame owner;

    @BeforeEach
    void setUp() throws Exception {
        web = new StandIn(tmp);
        owner = Ui.onEdt(JFrame::new);
        Ui.run(() -> owner.setVisible(true));
    }

    @AfterEach
    void tearDown() {
        Ui.closeAll();
        web.close();
    }

    private void offer(String version) throws Exception {
        // StandIn starts at 1.9.0, which the updater's dialog shows as the current version, so
        // 1.9.1 is an update and 1.9.0 is not.
        Files.writeString(web.data.resolve("files/version.txt"), version + "\n");
        LauncherAutoUpdater.checkForUpdatesAsync(owner);
    }

    @Test
    void updateDownloadsTheJarWritesTheScriptHandsItToCmdAndExits() throws Exception {
        // Seeded random bytes make a file of about 1.3 MB that is compared byte for byte with the
        // download, so a cut or altered copy fails the test.
        byte[] jar = new byte[1_300_000];
        new Random(7).nextBytes(jar);
        Files.write(web.data.resolve("files/launcher.jar"), jar);
        // The updater writes beside its own code source, which is the classes folder in a test
        // run, so the new JAR, the script and the command log are looked up and deleted there.
        Path dir = Paths.get(LauncherAutoUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path newJar = dir.resolve("LimeusCraft-Launcher.jar.new");
        Path bat = dir.resolve("launcher_update_jar.bat");
        Path cmdLog = dir.resolve("cmd-standin.log");
        Ui.NoExit noExit = new Ui.NoExit();
        System.setSecurityManager(noExit);
        try {
            offer("1.9.1");
            JDialog dialog = Ui.dialog("Новая версия: 1.9.1");
            assertTrue(Ui.onEdt(() -> Ui.find(dialog.getContentPane(), javax.swing.JTextArea.class, c -> true).getText())
                    .contains("Текущая версия: 1.9.0"));
            Ui.click(dialog.getContentPane(), "Обновить");
            // The click is only posted, so the test polls for the exit status, which is expected
            // to be 0.
            Ui.until("выход лаунчера", () -> noExit.status != null);
            assertEquals(0, noExit.status);
            assertArrayEquals(jar, Files.readAllBytes(newJar));
            assertTrue(Files.readString(bat, StandardCharsets.UTF_8)
                    .contains("move /y \"LimeusCraft-Launcher.jar.new\" \"LimeusCraft-Launcher.jar\""));
            Ui.until("вызов cmd", () -> Files.exists(cmdLog));
            assertEquals("/c start \"\" launcher_update_jar.bat", Files.readString(cmdLog).trim());
        } finally {
            System.setSecurityManager(null);
            Files.deleteIfExists(newJar);
            Files.deleteIfExists(bat);
            Files.deleteIfExists(cmdLog);
        }
    }

    @Test
    void laterClosesTheOfferAndTheSameVersionOffersNothing() throws Exception {
        offer("1.9.1");
        JDialog dialog = Ui.dialog("Новая версия: 1.9.1");
        Ui.click(dialog.getContentPane(), "Позже");
        Ui.until("предложение закрыто", () -> !dialog.isShowing());

        offer("1.9.0");
        // Nothing should open for 1.9.0, so the test waits until the check thread, found by name,
        // has ended. It then lets the event queue drain before asserting that no dialog shows.
        Ui.until("проверка версии закончена", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("LimeusCraft-UpdateCheck")));
        Ui.run(() -> { });
        assertFalse(Ui.showing(JDialog.class));
    }

    @Test
    void versionComparison() throws Exception {
        Method newer = LauncherAutoUpdater.class.getDeclaredMethod("isRemoteNewer", String.class, String.class);
        newer.setAccessible(true);
        // Expected: parts compare as numbers, so 1.10.0 beats 1.9.0, a leading v is ignored, and
        // 1.9 is not newer than 1.9.0.
        assertEquals(true, newer.invoke(null, "1.9.1", "1.9.0"));
        assertEquals(true, newer.invoke(null, "1.10.0", "1.9.0"));
        assertEquals(true, newer.invoke(null, "v2.0", "1.9.0"));
        assertEquals(false, newer.invoke(null, "1.9", "1.9.0"));
        assertEquals(false, newer.invoke(null, "1.8.12", "1.9.0"));
    }
}
