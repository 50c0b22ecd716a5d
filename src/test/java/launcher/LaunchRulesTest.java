/*
 * Checks launcher rules one at a time, mostly by invoking private methods of LauncherWrapper and
 * UpdateManager through reflection. Covered are writing and merging the multiplayer server list,
 * library OS rules, the choice of forge version, refusal of a bad checksum or a manifest path
 * leaving the profile, a repeat launch repairing only damaged files, and the report for a missing
 * version JSON. All tests share the fixture's temp game folder and StandIn.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import launcher.config.ServerDefinition;
import launcher.update.UpdateManager;

class LaunchRulesTest extends LaunchFixture {

    /**
     * Picks the first declared method with the given name and argument count, ignoring parameter
     * types. It stays reliable only while the target has no overload of that name with the same
     * arity. The cause of an InvocationTargetException is rethrown, so assertThrows sees the
     * method's own IOException or FileNotFoundException.
     */
    static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int count(byte[] data, String s) {
        // ISO-8859-1 maps each byte to exactly one char, and the needle is the UTF-8 bytes of s
        // mapped the same way. Cyrillic names are therefore matched byte for byte inside binary
        // data.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        String needle = new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        int n = 0;
        // The search restarts one past each hit, so overlapping hits count: "aa" in "aaa" gives 2.
        for (int i = text.indexOf(needle); i >= 0; i = text.indexOf(needle, i + 1)) n++;
        return n;
    }

    @Test
    void serversDatIsCreatedUpdatedInPlaceAndReadWhenCompressed() throws Exception {
        ServerDefinition def = server("vanilla", "1.21", null);
        Path dat = tmp.resolve("servers.dat");
        // The first call, on a folder with no servers.dat, must create the file with exactly one
        // entry for this server's address.
        call(wrapper, LauncherWrapper.class, "ensureServerInMultiplayerList", tmp, def);
        byte[] created = Files.readAllBytes(dat);
        assertEquals(0x0a, created[0]);
        assertEquals(1, count(created, "vanilla.nordhaven.example"));

        def.displayName = "Новое имя";
        // A second call for the same address with a changed display name must replace the entry,
        // not add one. The address still appears once, and the upper-cased default name from
        // server() is gone.
        call(wrapper, LauncherWrapper.class, "ensureServerInMultiplayerList", tmp, def);
        byte[] replaced = Files.readAllBytes(dat);
        assertEquals(1, count(replaced, "vanilla.nordhaven.example"));
        assertEquals(1, count(replaced, "Новое имя"));
        assertEquals(0, count(replaced, "VANILLA"));

        // Overwrites the file with a gzip-compressed list holding one unrelated entry.
        // DataOutputStream.writeUTF emits a two-byte length before each text.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(dat)))) {
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(9);
            out.writeUTF("servers");
            out.writeByte(10);
            out.writeInt(1);
            out.writeByte(8);
            out.writeUTF("name");
            out.writeUTF("Старый");
            out.writeByte(8);
            out.writeUTF("ip");
            out.writeUTF("old.example");
            out.writeByte(0);
            out.writeByte(0);
        }
        call(wrapper, LauncherWrapper.class, "ensureServerInMultiplayerList", tmp, def);
        byte[] merged = Files.readAllBytes(dat);
        // After the merge the file again starts with the same first byte as a freshly created one,
        // not a gzip header. It keeps the unrelated entry and adds this server once.
        assertEquals(0x0a, merged[0]);
        assertEquals(1, count(merged, "old.example"));
        assertEquals(1, count(merged, "vanilla.nordhaven.example"));
    }

    @Test
    void libraryRulesAllowAndDisallowByOs() throws Exception {
        UpdateManager um = new UpdateManager(game.toFile());
        // os.name is saved because the loop overwrites this JVM-wide property. The finally block
        // restores it even when an assertion fails, so later tests see the real system.
        String os = System.getProperty("os.name");
        try {
            for (String name : new String[] {"Linux", "Windows 10", "Mac OS X"}) {
                System.setProperty("os.name", name);
                // Maps each simulated os.name to its rule key: "Windows 10" gives "windows" and
                // "Mac OS X" gives "osx".
                String key = name.startsWith("Linux") ? "linux" : name.startsWith("Windows") ? "windows" : "osx";
                JsonArray onlyHere = rules("[{\"action\": \"allow\", \"os\": {\"name\": \"" + key + "\"}}]");
                JsonArray allButHere = rules("[{\"action\": \"allow\"}, {\"action\": \"disallow\", \"os\": {\"name\": \"" + key + "\"}}]");
                // A rule naming a different OS: osx is tested against "linux" so the two names
                // never coincide.
                JsonArray elsewhere = rules("[{\"action\": \"allow\", \"os\": {\"name\": \"" + (key.equals("osx") ? "linux" : "osx") + "\"}}]");
                // The launch-time check and the download-time check run against the same four rule
                // sets and must agree. No rules allows; an allow for the current OS allows;
                // allow-all then disallow for the current OS refuses; an allow only for another OS
                // refuses.
                for (Object[] check : new Object[][] {{wrapper, LauncherWrapper.class, "allowedByRules"}, {um, UpdateManager.class, "shouldDownloadLibrary"}}) {
                    assertEquals(true, call(check[0], (Class<?>) check[1], (String) check[2], rules("[]")), name);
                    assertEquals(true, call(check[0], (Class<?>) check[1], (String) check[2], onlyHere), name);
                    assertEquals(false, call(check[0], (Class<?>) check[1], (String) check[2], allButHere), name);
                    assertEquals(false, call(check[0], (Class<?>) check[1], (String) check[2], elsewhere), name);
                }
            }
        } finally {
            System.setProperty("os.name", os);
        }
    }

    static JsonArray rules(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }

    @Test
    void forgeVersionPick() throws Exception {
        UpdateManager um = new UpdateManager(game.toFile());
        // For 1.12.2, an older requested version or none at all is raised to 14.23.5.2858, while a
        // newer one such as 14.23.5.2860 is kept. Other game versions pass through unchanged.
        assertEquals("14.23.5.2858", call(um, UpdateManager.class, "pinForgeIfNeeded", "1.12.2", "14.23.4.2705"));
        assertEquals("14.23.5.2858", call(um, UpdateManager.class, "pinForgeIfNeeded", "1.12.2", null));
        assertEquals("14.23.5.2860", call(um, UpdateManager.class, "pinForgeIfNeeded", "1.12.2", "14.23.5.2860"));
        assertEquals("36.2.39", call(um, UpdateManager.class, "pinForgeIfNeeded", "1.16.5", "36.2.39"));

        // With nothing installed in the profile, the requested version is returned as is.
        assertEquals("14.23.5.2860", call(wrapper, LauncherWrapper.class, "pickEffectiveForgeVersion", "1.12.2", "14.23.5.2860", "tmcraft"));
        // Installs two version JSONs into the tmcraft profile so the next picks have something to
        // choose from.
        for (String installed : new String[] {"14.23.5.2847", "14.23.5.2855"}) {
            Path json = game.resolve("servers/tmcraft/versions/1.12.2-forge-" + installed + "/1.12.2-forge-" + installed + ".json");
            Files.createDirectories(json.getParent());
            Files.writeString(json, "{}");
        }
        // A requested version that is installed is used exactly. A request that is not installed
        // (2860) falls back to 2855, the higher installed one. A profile with nothing installed
        // ("other") still gets the request unchanged.
        assertEquals("14.23.5.2847", call(wrapper, LauncherWrapper.class, "pickEffectiveForgeVersion", "1.12.2", "14.23.5.2847", "tmcraft"));
        assertEquals("14.23.5.2855", call(wrapper, LauncherWrapper.class, "pickEffectiveForgeVersion", "1.12.2", "14.23.5.2860", "tmcraft"));
        assertEquals("14.23.5.2860", call(wrapper, LauncherWrapper.class, "pickEffectiveForgeVersion", "1.12.2", "14.23.5.2860", "other"));
    }

    @Test
    void aFileWithTheWrongSha1IsRefused() throws Exception {
        Path out = tmp.resolve("options.txt");
        // downloadFile must throw when the served content's SHA-1 differs from the expected
        // digest, name the mismatch in the message, and leave nothing at the target path.
        IOException e = assertThrows(IOException.class, () -> new UpdateManager(game.toFile())
                .downloadFile("https://updates.example/updates/vanilla/options.txt", out, "0000000000000000000000000000000000000000", "options.txt"));
        assertTrue(e.getMessage().contains("SHA1 не совпадает"), e.getMessage());
        assertFalse(Files.exists(out));
    }

    @Test
    void aManifestKeyThatLeavesTheProfileIsRefused() throws Exception {
        // A real file is served at the odd path, so a refusal can only come from checking the key,
        // not from a failed fetch.
        Path served = web.data.resolve("updates/tmcraft/..../escape.txt");
        Files.createDirectories(served.getParent());
        Files.writeString(served, "вне профиля");
        Files.writeString(web.data.resolve("updates/evil.json"),
                "{\"tmcraft/....//escape.txt\": \"unknown\", \"tmcraft/config/standin.cfg\": \"unknown\"}");
        Path profile = Files.createDirectories(game.resolve("servers/tmcraft"));
        IOException e = assertThrows(IOException.class, () -> call(new UpdateManager(game.toFile()), UpdateManager.class, "downloadFromGlobalManifest",
                "https://updates.example/updates/evil.json", "https://updates.example/updates/", profile.toFile(), "tmcraft/", Collections.emptyList()));
        // Only the odd key counts as a failure, reported as 1 of 2. Nothing lands one level above
        // the profile, and the plain key is still downloaded, so one refusal does not stop the
        // rest.
        assertEquals("Не удалось скачать файлов профиля: 1 из 2", e.getMessage());
        assertFalse(Files.exists(game.resolve("servers/escape.txt")));
        assertTrue(Files.isRegularFile(profile.resolve("config/standin.cfg")));
    }

    @Test
    void aSecondLaunchFetchesOnlyWhatIsMissingOrAltered() throws Exception {
        ServerDefinition def = server("vanilla", "1.20.1", null);
        Path home = placeholders(game.resolve("servers/vanilla"));
        // The first launch installs the profile, which the test then damages in three ways.
        wrapper.launchMinecraft(def, JAVA);

        Path client = home.resolve("versions/1.20.1/1.20.1.jar");
        Path lib = home.resolve("libraries/com/mojang/standin-core/1.0/standin-core-1.0.jar");
        Path options = home.resolve("options.txt");
        List<Path> assets;
        try (Stream<Path> s = Files.walk(home.resolve("assets/objects"))) {
            assets = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        byte[] libBytes = Files.readAllBytes(lib);
        // The client jar's modification time is recorded to prove the second launch does not
        // rewrite an intact file.
        FileTime clientTime = Files.getLastModifiedTime(client);
        Files.writeString(lib, "испорчено");
        Files.delete(assets.get(0));
        Files.writeString(options, "испорчено");

        // The second launch must leave the client jar untouched while restoring the library's
        // original bytes, the deleted asset object and the contents of options.txt.
        wrapper.launchMinecraft(def, JAVA);
        assertEquals(clientTime, Files.getLastModifiedTime(client));
        assertArrayEquals(libBytes, Files.readAllBytes(lib));
        assertTrue(Files.isRegularFile(assets.get(0)));
        assertEquals("lang:ru_ru\n", Files.readString(options));
    }

    @Test
    void aMissingVersionJsonIsReportedWithTheOnesThatExist() throws Exception {
        Path home = placeholders(game.resolve("servers/oldforge"));
        ServerDefinition def = server("oldforge", "1.12.2", "14.23.4.2705");
        // The prefix makes this profile download tmcraft's files. The error then lists a
        // 14.23.5.2858 JSON as present, while the launch asked for 14.23.4.2705.
        def.download.pathPrefix = "tmcraft/";
        // The message must begin with the missing version folder and list the JSON files that do
        // exist, one per " - " line.
        FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> wrapper.launchMinecraft(def, JAVA8));
        assertTrue(e.getMessage().startsWith("Version JSON не найден: " + home.resolve("versions/1.12.2-forge-14.23.4.2705")), e.getMessage());
        assertTrue(e.getMessage().contains("Доступные в профиле:"), e.getMessage());
        assertTrue(e.getMessage().contains(" - 1.12.2-forge-14.23.5.2858.json"), e.getMessage());
    }
}
