/*
 * Checks that SettingsIO stores the chosen game folder where GameDirectory finds it on the next
 * read, which moves the settings file itself under that folder. It also checks that unusable
 * stored values are replaced when loading.
 */
package launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import launcher.ui.SettingsDialog.LauncherSettings;
import launcher.ui.SettingsDialog.SettingsIO;
import launcher.util.GameDirectory;

class SettingsDialogTest {

    @TempDir
    Path tmp;

    @Test
    void savedSettingsAndGameFolderSurviveARestart() throws Exception {
        GameDirectory.set(tmp.resolve("first"));
        LauncherSettings settings = SettingsIO.load();
        Path other = tmp.resolve("other");
        settings.setAllocatedMemoryMb(2048);
        settings.setGameDir(other.toString());
        SettingsIO.save(settings);

        // новое чтение, как после перезапуска
        assertEquals(other, GameDirectory.resolve());
        // Both the config folder and the settings path now follow other, so the load below reads
        // what save wrote there, not the file under first.
        assertEquals(other.resolve("config"), GameDirectory.configDir());
        assertEquals(other.resolve("config/launcher-settings.json"), SettingsIO.getConfigPath());
        LauncherSettings loaded = SettingsIO.load();
        assertEquals(2048, loaded.getAllocatedMemoryMb());
        assertEquals(other.toString(), loaded.getGameDir());
    }

    @Test
    void blankOrMinecraftGameDirIsReplacedOnLoad() throws Exception {
        GameDirectory.set(tmp);
        Path file = GameDirectory.configDir().resolve("launcher-settings.json");
        Files.createDirectories(file.getParent());
        // A blank path and a .minecraft folder are both expected to give way to the current game
        // folder, and the stored 100 MB is expected to come back as 4096.
        for (String stored : new String[] {"", "C:/Users/me/AppData/Roaming/.minecraft"}) {
            Files.writeString(file, "{\"allocatedMemoryMb\": 100, \"gameDir\": \"" + stored + "\"}");
            LauncherSettings loaded = SettingsIO.load();
            assertEquals(tmp.toString(), loaded.getGameDir());
            assertEquals(4096, loaded.getAllocatedMemoryMb());
        }
    }
}
