/*
 * Drives whole launches end to end against StandIn. A game is launched through the server list
 * window, directly from a server definition, from bare version numbers, and after changing
 * settings. Each test checks the files installed in the profile under the fixture's game folder.
 * It also checks the command line the started game wrote into its log.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import launcher.config.ServerCatalogService;
import launcher.config.ServerDefinition;
import launcher.ui.SettingsDialog.LauncherSettings;
import launcher.ui.SettingsDialog.SettingsIO;
import launcher.update.ServerSelector;
import launcher.update.UpdateManager;
import launcher.util.GameDirectory;

class LaunchTest extends LaunchFixture {

    /**
     * Builds and shows the selector on the event thread, then returns it so tests can search and
     * click its components.
     */
    static ServerSelector selector(LauncherWrapper wrapper) {
        ServerSelector selector = Ui.onEdt(() -> new ServerSelector(wrapper, null));
        Ui.run(() -> selector.setVisible(true));
        return selector;
    }

    @Test
    void vanillaFromTheServerListInstallsTheProfileAndStartsTheGame() throws Exception {
        Path vanillaJson = web.data.resolve("updates/servers/vanilla.json");
        // Lowers the served vanilla entry from 1.21 to 1.20.1 before the selector reads the
        // catalog; all later file checks use 1.20.1.
        Files.writeString(vanillaJson, Files.readString(vanillaJson).replace("\"1.21\"", "\"1.20.1\""));
        Path home = placeholders(game.resolve("servers/vanilla"));
        ServerSelector selector = selector(wrapper);
        // Records whether the selector was hidden at any point, because it is visible again by the
        // time the final status appears.
        AtomicBoolean hidden = new AtomicBoolean();
        selector.addComponentListener(new ComponentAdapter() {
            @Override public void componentHidden(ComponentEvent e) { hidden.set(true); }
        });
        List<JComponent> cards = Ui.onEdt(() -> Ui.all(selector.getContentPane(), JComponent.class).stream()
                .filter(c -> c.getClass().getSimpleName().equals("ServerCard")).collect(Collectors.toList()));
        // Cards are found by simple class name, and the second one (index 1) is selected with a
        // dispatched left-button press.
        Ui.run(() -> cards.get(1).dispatchEvent(new MouseEvent(cards.get(1), MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        Ui.click(selector.getContentPane(), "ЗАПУСТИТЬ ИГРУ");
        // Waits for the selector to show the finished status, which appears after the game process
        // has exited.
        Ui.window(ServerSelector.class, "Игра закрыта. Готово к новому запуску.");
        assertTrue(hidden.get());

        for (String rel : new String[] {"versions/1.20.1/1.20.1.json", "versions/1.20.1/1.20.1.jar", "assets/indexes/5.json",
                "libraries/com/mojang/standin-core/1.0/standin-core-1.0.jar", "versions/1.20.1/natives/liblwjgl.so", "options.txt"}) {
            assertTrue(Files.isRegularFile(home.resolve(rel)), rel);
        }
        assertFalse(Files.exists(home.resolve("libraries/ca/weblite")));
        try (Stream<Path> objects = Files.walk(home.resolve("assets/objects"))) {
            // Exactly two asset objects are expected from the served index.
            assertEquals(2, objects.filter(Files::isRegularFile).count());
        }
        // The port in the stored address comes from the catalog entry, since the fixture's
        // server() helper adds none.
        assertTrue(new String(Files.readAllBytes(home.resolve("servers.dat")), "UTF-8").contains("vanilla.nordhaven.example:25566"));
        String log = gameLog(home);
        assertTrue(log.contains("Игра-заглушка net.minecraft.client.main.Main"), log);
        // 4096 MB is used for both heap bounds when no memory setting was saved.
        assertTrue(log.contains("-Xms4096m -Xmx4096m"), log);
        // The fixture's dashed UUID appears here without dashes, and the game directory is the
        // profile folder.
        assertTrue(log.contains("--username Steve --uuid 5627dd98e6be3c21b8a8e92344183641 --version 1.20.1 --gameDir " + home), log);
        assertTrue(log.contains("--assetIndex 5"), log);
    }

    @Test
    void forgeServerGetsTheForgeStackAndJava8() throws Exception {
        // The first catalog server is used as the forge server, and its files go to
        // servers/tmcraft.
        ServerDefinition tmcraft = new ServerCatalogService().loadServers().get(0);
        Path home = placeholders(game.resolve("servers/tmcraft"));
        // A 14.23.5.2855 version JSON is placed in a different profile folder. The checks below
        // show the launch still uses 14.23.5.2858, so a JSON in another profile does not change
        // the pick.
        Path otherForge = game.resolve("servers/forge-1.12.2-14.23.5.2855/versions/1.12.2-forge-14.23.5.2855/1.12.2-forge-14.23.5.2855.json");
        Files.createDirectories(otherForge.getParent());
        Files.writeString(otherForge, "{}");
        wrapper.launchMinecraft(tmcraft, JAVA8);

        String log = gameLog(home);
        assertTrue(log.contains("Игра-заглушка net.minecraft.launchwrapper.Launch"), log);
        assertTrue(log.contains("--version 1.12.2"), log);
        assertTrue(log.contains("--assetIndex 1.12 --userType mojang --accessToken 0 --tweakClass net.minecraftforge.fml.common.launcher.FMLTweaker"), log);
        for (String jar : new String[] {"forge-1.12.2-14.23.5.2858.jar", "launchwrapper-1.12.jar", "lzma-0.0.1.jar", "vecmath-1.5.2.jar",
                "maven-artifact-3.5.3.jar", "scala-library-2.11.12.jar", "scala-reflect-2.11.12.jar"}) {
            assertTrue(log.contains("/" + jar), jar);
        }
        // Scala is not among the CENTRAL paths that placeholders() seeds, so a size above
        // 1,000,000 bytes shows a real jar was downloaded.
        assertTrue(Files.size(home.resolve("libraries/org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar")) > 1_000_000);
        assertTrue(Files.isRegularFile(home.resolve("mods/standin-mod.jar")));
        assertTrue(Files.isRegularFile(home.resolve("versions/1.12.2-forge-14.23.5.2858/1.12.2-forge-14.23.5.2858.json")));
    }

    @Test
    void launchAndUpdateByVersions() throws Exception {
        Path tmcraft = placeholders(game.resolve("servers/tmcraft"));
        // The version-number overload lands in the servers/tmcraft profile for this pair, as the
        // log checks show.
        wrapper.launchMinecraft("1.12.2", "14.23.5.2858", JAVA8);
        assertTrue(gameLog(tmcraft).contains("--version 1.12.2"));
        assertTrue(gameLog(tmcraft).contains("Игра-заглушка net.minecraft.launchwrapper.Launch"));

        Path vanilla = placeholders(game.resolve("servers/vanilla-1.21.1"));
        // performUpdate on its own installs vanilla 1.21.1 into servers/vanilla-1.21.1 without
        // launching.
        new UpdateManager(game.toFile()).performUpdate("1.21.1", null);
        assertTrue(Files.isRegularFile(vanilla.resolve("versions/1.21.1/1.21.1.jar")));
        assertTrue(Files.isRegularFile(vanilla.resolve("assets/indexes/17.json")));
    }

    @Test
    void settingsChangeTheNextLaunchAndSurviveARestart() throws Exception {
        ServerSelector selector = selector(wrapper);
        // A folder name with a space checks that such a path is stored and reused intact.
        Path other = tmp.resolve("other game");
        Ui.click(selector.getContentPane(), "НАСТРОЙКИ");
        JDialog dialog = Ui.dialog("Настройки лаунчера");
        JSpinner memory = Ui.onEdt(() -> Ui.find(dialog.getContentPane(), JSpinner.class, c -> true));
        // The game folder field is the text field whose text starts with "/", which assumes a
        // Unix-style absolute path.
        JTextField folder = Ui.onEdt(() -> Ui.find(dialog.getContentPane(), JTextField.class, c -> c.getText().startsWith("/")));
        Ui.run(() -> {
            memory.setValue(1024);
            folder.setText(other.toString());
        });
        // Apply saves at once and confirms with a dialog, leaving the settings dialog open.
        Ui.click(dialog.getContentPane(), "Применить");
        Ui.run(Ui.dialog("Сохранено")::dispose);

        // A blank folder must be refused on Save with a warning, and the dialog stays open.
        Ui.run(() -> folder.setText(" "));
        Ui.click(dialog.getContentPane(), "Сохранить");
        Ui.run(Ui.dialog("Укажите папку игры")::dispose);
        assertTrue(dialog.isShowing());

        // Defaults resets memory to 4096, but the folder field shows the folder applied earlier,
        // not the original one.
        Ui.click(dialog.getContentPane(), "По умолчанию");
        Ui.until("значения по умолчанию", () -> Integer.valueOf(4096).equals(memory.getValue()) && folder.getText().equals(other.toString()));
        // Cancel discards the reset values, so the saved memory is still 1024 below.
        Ui.click(dialog.getContentPane(), "Отмена");
        Ui.until("диалог закрыт", () -> !dialog.isShowing());

        // как после перезапуска: всё читается заново с диска
        assertEquals(other, GameDirectory.resolve());
        LauncherSettings loaded = SettingsIO.load();
        assertEquals(1024, loaded.getAllocatedMemoryMb());
        assertEquals(other.toString(), loaded.getGameDir());

        Path home = placeholders(other.resolve("servers/vanilla"));
        wrapper.launchMinecraft(server("vanilla", "1.20.1", null), JAVA);
        // The launch picks up the 1024 MB setting and installs into the new folder. The old game
        // folder's vanilla profile gets no versions folder.
        assertTrue(gameLog(home).contains("-Xms1024m -Xmx1024m"));
        assertTrue(Files.isRegularFile(home.resolve("versions/1.20.1/1.20.1.jar")));
        assertFalse(Files.exists(game.resolve("servers/vanilla/versions")));
        // The user label is unchanged after the settings round trip.
        assertTrue(Ui.onEdt(() -> Ui.find(selector.getContentPane(), JLabel.class, c -> "Steve".equals(c.getText())) != null));
    }
}
