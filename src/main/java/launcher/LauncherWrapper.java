/*
 * Builds and runs a Minecraft client process for one server profile and keeps the launcher window
 * hidden while the game runs. The constructor restores a saved session, and startServerSelection
 * opens either the login window or the server selector. launchMinecraft then works in a fixed
 * order: resolve the Forge version, run UpdateManager, read the version JSON, verify the chosen
 * Java, assemble JVM flags, classpath, main class and game arguments, and register the server in
 * servers.dat. After that it starts the process and blocks while it copies the game's output to a
 * log. Forge 1.12.2 gets extra classpath work that pushes required jars to the front and pins
 * Scala 2.11.12 on both the boot and the regular classpath. A small NBT reader and writer
 * round-trips servers.dat so that entries the code does not touch are kept.
 */
package launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import launcher.auth.UserSessionManager;
import launcher.config.ServerDefinition;
import launcher.ui.SettingsDialog;
import launcher.update.ServerSelector;
import launcher.update.UpdateManager;
import launcher.util.GameDirectory;

/**
 * Центральный класс запуска LimeusCraft.
 */
public class LauncherWrapper {

    // --- Авторизация ---
    private String loggedInUsername;
    /**
     * Holds the UUID as 32 lowercase hex digits when it is set through setLoggedInUser. When it
     * comes from the constructor, it is whatever the session store returned, and addRuntimeArgs
     * normalizes it again at launch.
     */
    private String loggedInUUID;
    /**
     * Persists the login between runs: the constructor reads from it and setLoggedInUser writes to
     * it.
     */
    private final UserSessionManager sessionManager = new UserSessionManager();

    // --- UI ---
    private JFrame mainFrame;
    /**
     * May stay null; setProgress then ignores all progress updates.
     */
    private JProgressBar progressBar;

    public static void main(String[] args) {
        // Creates the wrapper and its first window on the Swing event thread.
        SwingUtilities.invokeLater(() -> new LauncherWrapper().startServerSelection());
    }

    public LauncherWrapper() {
        // Only a two-element array counts as a session, with index 0 the username and index 1 the
        // UUID. Anything else leaves both fields null, so startServerSelection goes to the login
        // window.
        String[] s = sessionManager.loadSession();
        if (s != null && s.length == 2) {
            this.loggedInUsername = s[0];
            this.loggedInUUID = s[1];
            System.out.println("DEBUG: Сессия загружена для пользователя: " + loggedInUsername);
        }
    }

    // ==== Аккаунт ====
    public void setLoggedInUser(String username, String uuid) {
        this.loggedInUsername = username;
        // Normalizes before saving, so a UUID that is not 32 hex digits once dashes are removed
        // throws here and is never persisted. For example, "ABCDEF01-2345-6789-ABCD-EF0123456789"
        // becomes "abcdef0123456789abcdef0123456789".
        this.loggedInUUID = normalizeUuid(uuid, true);
        sessionManager.saveSession(username, loggedInUUID);
    }

    public String getLoggedInUsername() { return loggedInUsername; }
    public String getLoggedInUUID() { return loggedInUUID; }

    // ==== UI ====
    public void setMainFrame(JFrame mainFrame) { this.mainFrame = mainFrame; }
    public JFrame getMainFrame() { return mainFrame; }

    public void setProgressBar(JProgressBar progressBar) { this.progressBar = progressBar; }
    public JProgressBar getProgressBar() { return progressBar; }

    public void setProgress(int percent) {
        if (progressBar == null) return;
        // Clamps the value to 0..100, so 130 becomes 100 and -5 becomes 0. The bar is updated
        // through invokeLater, so progress may be reported from any thread, such as the update
        // worker.
        final int v = Math.max(0, Math.min(100, percent));
        SwingUtilities.invokeLater(() -> progressBar.setValue(v));
    }

    public void showError(String message) {
        // With a null mainFrame the dialog has no owner window but is still shown.
        JOptionPane.showMessageDialog(mainFrame, message, "Ошибка", JOptionPane.ERROR_MESSAGE);
    }

    public void showInfo(String message) {
        JOptionPane.showMessageDialog(mainFrame, message, "Информация", JOptionPane.INFORMATION_MESSAGE);
    }

    public void showSettingsDialog() {
        SettingsDialog.showDialog(mainFrame);
    }

    /**
     * Reads the settings afresh on every call instead of caching them, so changes made in the
     * settings dialog apply to the next launch.
     */
    public SettingsDialog.LauncherSettings settings() {
        return SettingsDialog.loadSettings();
    }

    // ====== Основной сценарий ======
    public void startServerSelection() {
        // Both fields must be present; a username without a UUID still sends the user to login.
        if (loggedInUsername == null || loggedInUUID == null) startLogin();
        else new ServerSelector(this, null).setVisible(true);
    }

    private void startLogin() {
        new LoginWindow(this).setVisible(true);
    }

    /**
     * Запуск по версиям Minecraft/Forge.
     * Создаёт минимальный ServerDefinition и передаёт его в запуск ниже.
     */
    public void launchMinecraft(String minecraftVersion, String forgeVersion, String manualJavaPath) throws Exception {
        // Builds a definition from plain versions. autoServerId maps 1.12.2 with Forge to a fixed
        // id, ("1.16.5", "") to "vanilla-1.16.5", and anything else to "forge-<mc>-<forge>".
        ServerDefinition def = ServerDefinition.legacy(autoServerId(minecraftVersion, forgeVersion), "LimeusCraft", minecraftVersion, forgeVersion);
        launchMinecraft(def, manualJavaPath);
    }
    
    // ====== Запуск по ServerDefinition ======
    public void launchMinecraft(ServerDefinition def, String manualJavaPath) throws Exception {
        if (def == null) throw new IllegalArgumentException("Server config is null");
        def.normalized();
        final String minecraftVersion = def.minecraftVersion;
        final String forgeVersionRaw  = def.forgeVersion;

        // Checked before any disk work, so an unauthenticated call creates no folders and starts
        // no update.
        if (loggedInUsername == null || loggedInUUID == null) throw new IllegalStateException("Not logged in");

        SettingsDialog.LauncherSettings st = settings();

        // May differ from the requested version when the profile has another Forge installed.
        // Every path and argument below uses this effective value, not def.forgeVersion.
        final String effectiveForgeVersion = pickEffectiveForgeVersion(minecraftVersion, forgeVersionRaw, def.id);
        final String serverId = def.id;
        // For example, mc "1.12.2" with Forge "14.23.5.2858" gives "1.12.2-forge-14.23.5.2858"; a
        // blank Forge gives just "1.12.2".
        final String versionName = computeVersionFolderName(minecraftVersion, effectiveForgeVersion);

        // The layout is <root>/servers/<id>/versions/<versionName>. The root also holds the shared
        // libraries that the helpers fall back to.
        Path serversRoot  = getMinecraftDir();
        Path serverHome   = serversRoot.resolve("servers").resolve(serverId);
        Path versionsDir  = serverHome.resolve("versions").resolve(versionName);
        // Created before the update runs, so the folder exists even if the update puts nothing
        // into it.
        Files.createDirectories(versionsDir);

        // === Обновление файлов профиля ===
        UpdateManager um = new UpdateManager(serversRoot.toFile());
        // The update receives the common root, not the server home, and its progress is routed to
        // the shared progress bar.
        um.setProgressUpdater(this::setProgress);
        um.setStatusUpdater(s -> System.out.println("STATUS: " + s));
        // Must finish before the version JSON is read, because the checks below expect the update
        // to have put the profile's files in place.
        um.performUpdate(def);

        Path versionJsonPath = versionsDir.resolve(versionName + ".json");
        // When the JSON is missing, the error lists each subfolder of versions that contains a
        // same-named JSON, to show what is actually installed. Errors while listing are swallowed
        // so that the FileNotFoundException is still thrown.
        if (!Files.exists(versionJsonPath)) {
            StringBuilder available = new StringBuilder();
            Path vDir = serverHome.resolve("versions");
            if (Files.isDirectory(vDir)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(vDir)) {
                    for (Path p : ds) {
                        if (!Files.isDirectory(p)) continue;
                        Path j = p.resolve(p.getFileName().toString() + ".json");
                        if (Files.exists(j)) available.append("\n - ").append(j.getFileName());
                    }
                } catch (IOException ignore) {}
            }
            throw new FileNotFoundException("Version JSON не найден: " + versionJsonPath +
                    (available.length() > 0 ? "\nДоступные в профиле:" + available : ""));
        }

        JsonObject versionJson;
        try (Reader r = Files.newBufferedReader(versionJsonPath)) {
            // Throws if the file is not valid JSON or its top level is not an object.
            versionJson = JsonParser.parseReader(r).getAsJsonObject();
        }

        // JAVA
        if (manualJavaPath == null || manualJavaPath.isBlank()) {
            throw new FileNotFoundException("Для Minecraft " + minecraftVersion + " не найдена подходящая Java.");
        }

        // Passing false means a selected javaw.exe on Windows is swapped for the sibling java.exe
        // when that file exists.
        Path javaBin = toJavaBin(manualJavaPath, false);
        int reqJava = requiredJavaMajor(minecraftVersion, effectiveForgeVersion);
        // Starts the chosen Java twice, first to read its major version and then its data model.
        // Any mismatch surfaces as a RuntimeException before a command line is built.
        verifyJavaRuntime(javaBin, reqJava);

        System.out.println("JAVA: " + javaBin + " (required " +
                (reqJava == 8 ? "8" : (">= " + reqJava)) + ")");

        // ===== JVM args =====
        List<String> jvmArgs = new ArrayList<>();
        jvmArgs.add(javaBin.toString());
        // The memory flags from settings come directly after the executable and before every other
        // flag.
        Collections.addAll(jvmArgs, st.buildMemoryArgs());
        // These flags match the UTF-8 decoding applied to the game's output further down.
        jvmArgs.add("-Dfile.encoding=UTF-8");
        jvmArgs.add("-Dsun.stdout.encoding=UTF-8");
        jvmArgs.add("-Dsun.stderr.encoding=UTF-8");

        // 1.12.2: boot- & scala-защита
        if ("1.12.2".equals(minecraftVersion)) {
            addScalaBootPrefix211(jvmArgs, serverHome);
            // Boolean.getBoolean reads a system property of this launcher's own JVM and is true
            // only for the value "true". -verbose:class then logs every class the game loads.
            if (Boolean.getBoolean("limeus.debugScala")) {
                jvmArgs.add("-verbose:class");
            }
        }

        // NATIVES
        Path nativesDir = resolveNativesDir(serverHome, minecraftVersion, effectiveForgeVersion);
        if (nativesDir != null) {
            String nativesProp = nativesDir.toAbsolutePath().toString();
            jvmArgs.add("-Djava.library.path=" + nativesProp);
            // Both properties point at the same absolute folder.
            jvmArgs.add("-Dorg.lwjgl.librarypath=" + nativesProp); // LWJGL2 для 1.12.2
        } else {
            System.err.println("WARN: natives/ не найдены — для LWJGL2 это критично (нужны dll/so). " +
                               "Обычно лежат в servers/<id>/versions/1.12.2/natives");
        }

        // CLASSPATH
        String classpath = buildClasspathFromManifest(versionJson, serverHome, versionsDir, minecraftVersion, effectiveForgeVersion);
        jvmArgs.add("-cp");
        jvmArgs.add(classpath);

        // MAIN
        boolean isForge = isNonEmpty(effectiveForgeVersion);
        // Forge always starts through launchwrapper's Launch class, whatever the JSON says.
        // Vanilla uses the JSON mainClass, or the standard client main class when the JSON has
        // none.
        String mainClass = isForge
                ? "net.minecraft.launchwrapper.Launch"
                : (versionJson.has("mainClass") ? versionJson.get("mainClass").getAsString()
                                                : "net.minecraft.client.main.Main");
        jvmArgs.add(mainClass);

        // ===== Игровые аргументы =====
        addRuntimeArgs(jvmArgs, minecraftVersion, effectiveForgeVersion, serverHome, versionJson, isForge, def);

        // ===== Добавление сервера в список сетевой игры (servers.dat) =====
        ensureServerInMultiplayerList(serverHome, def);

        // ====== ЗАПУСК ======
        System.out.println("[LAUNCH] CMD:");
        // Echoes the full command, one argument per line, including the username and UUID.
        for (String s : jvmArgs) System.out.println("  " + s);

        ProcessBuilder pb = new ProcessBuilder(jvmArgs);
        // The working directory is the server home, the same folder passed as --gameDir.
        pb.directory(serverHome.toFile());
        // Merging stderr into stdout lets the single read loop drain everything. A separate,
        // undrained stderr pipe could fill up and stall the game.
        pb.redirectErrorStream(true);

        Process process = pb.start();
        // Hidden only after start succeeds, so if start throws the launcher window stays visible.
        SwingUtilities.invokeLater(() -> { if (mainFrame != null) mainFrame.setVisible(false); });

        Path logsDir = serverHome.resolve("logs");
        Files.createDirectories(logsDir);
        // The millisecond timestamp gives each run its own log file; TRUNCATE_EXISTING only
        // matters on a name collision.
        Path logFile = logsDir.resolve("game-" + System.currentTimeMillis() + ".log");

        int exit;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
             BufferedWriter logWr = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            String line;
            // The loop ends when the game closes its output, so the calling thread is blocked for
            // the whole game session.
            while ((line = reader.readLine()) != null) {
                System.out.println(line); // в консоль
                logWr.write(line); logWr.newLine(); // в файл
            }
            // Waits for the exit code only after the stream is exhausted, so the game cannot block
            // on a full pipe.
            exit = process.waitFor();
        } finally {
            // Возвращаем лаунчер ТОЛЬКО когда Minecraft закрыт.
            SwingUtilities.invokeLater(() -> {
                if (mainFrame != null) {
                    mainFrame.setVisible(true);
                    mainFrame.toFront();
                    mainFrame.requestFocus();
                }
            });
        }

        // A zero exit returns normally. Any other code becomes an exception that carries the log
        // path for the error dialog.
        if (exit != 0) {
            throw new RuntimeException("Minecraft exited with code " + exit + ". Log: " + logFile.toAbsolutePath());
        }
    }

    // ===================== Helpers =====================

    // ====== Classpath с фильтрами ======
    private String buildClasspathFromManifest(JsonObject versionJson, Path gameDir, Path versionsDir, String mc, String forge) throws IOException {
        // Order matters. Manifest jars are appended, but the Forge 1.12.2 jars are inserted at
        // index 0 one by one, so each later insert lands in front of the earlier ones. The final
        // order is: Scala pins, runtime deps, Forge universal, launchwrapper, vecmath, lzma,
        // manifest libraries, and the version jar last.
        List<String> cp = new ArrayList<>();
        Path libsDir = gameDir.resolve("libraries");

        // 1) libraries из version.json
        if (!versionJson.has("libraries") || !versionJson.get("libraries").isJsonArray()) {
            throw new FileNotFoundException("В version.json нет секции 'libraries'.");
        }

        for (JsonElement el : versionJson.getAsJsonArray("libraries")) {
            JsonObject lib = el.getAsJsonObject();

            // rules (os/arch)
            if (lib.has("rules") && !allowedByRules(lib.getAsJsonArray("rules"))) continue;

            // Prefers downloads.artifact.path. Without an artifact entry the Maven "name" is
            // converted to a path. An artifact without a path, or a library with neither source,
            // is skipped.
            Path jarPath = null;
            if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("artifact")) {
                JsonObject artifact = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
                if (artifact.has("path")) jarPath = libsDir.resolve(artifact.get("path").getAsString());
            } else if (lib.has("name")) {
                jarPath = libsDir.resolve(nameToPath(lib.get("name").getAsString()));
            }
            if (jarPath == null) continue;

            // Jars that are not on disk are silently left out; nothing is downloaded here.
            if (Files.exists(jarPath)) {
                // если это старая Guava и мы на modern MC — пропускаем
                if (isModernMc(mc) && isOldGuava(jarPath)) continue;
                cp.add(jarPath.toAbsolutePath().toString());
            }
        }

        // 1.1) Forge 1.12.2: LZMA, vecmath, launchwrapper, Forge и Scala
        if (isNonEmpty(forge) && "1.12.2".equals(mc)) {
            ensureLzmaOnClasspath(cp, gameDir);
            ensureVecmathOnClasspath(cp, gameDir);

            // 2) launchwrapper
            Path lw = gameDir.resolve("libraries/net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar");
            if (Files.exists(lw)) {
                String absLw = lw.toAbsolutePath().toString();
                // Duplicates are detected by comparing absolute path strings. An identical entry
                // already taken from the manifest keeps its position and is not moved to the
                // front.
                if (!cp.contains(absLw)) cp.add(0, absLw);
            } else {
                Path lwMaster = getMinecraftDir().resolve("libraries/net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar");
                if (!Files.exists(lwMaster)) {
                    throw new FileNotFoundException("Не найден launchwrapper-1.12.jar для Forge 1.12.2");
                }
                String absLwM = lwMaster.toAbsolutePath().toString();
                if (!cp.contains(absLwM)) cp.add(0, absLwM);
            }

            // 3) Forge Universal
            Path forgeUniversal = gameDir.resolve(
                "libraries/net/minecraftforge/forge/" + mc + "-" + forge + "/forge-" + mc + "-" + forge + ".jar"
            );
            if (!Files.exists(forgeUniversal)) {
                throw new FileNotFoundException("Не найден Forge universal JAR: " + forgeUniversal);
            }
            String forgePath = forgeUniversal.toAbsolutePath().toString();
            if (!cp.contains(forgePath)) cp.add(0, forgePath);

            addForge112RuntimeDeps(cp, gameDir);

            // 3.1) Гарантируем 2.11.12 поверх всего
            enforceScala211OnClasspath(cp, gameDir);
        }

        // 4) Хвост — версия (на всякий, если надо)
        addIfExistsJar(cp, versionsDir.resolve(computeVersionFolderName(mc, forge) + ".jar"));

        // Reachable only when no manifest library exists on disk and the Forge 1.12.2 branch did
        // not run.
        if (cp.isEmpty()) throw new FileNotFoundException("Classpath пуст (ни одной библиотеки).");
        // Joined with the platform separator, ";" on Windows and ":" elsewhere.
        return String.join(File.pathSeparator, cp);
    }

    /**
     * Uses the server-local copy if present, otherwise the shared root copy, and throws if neither
     * exists. A new entry goes to the front of the classpath.
     */
    private void ensureVecmathOnClasspath(List<String> cp, Path gameDir) throws FileNotFoundException {
        Path local = gameDir.resolve("libraries/javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar");
        Path master = getMinecraftDir().resolve("libraries/javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar");
        Path use = Files.exists(local) ? local : (Files.exists(master) ? master : null);
        if (use == null) {
            throw new FileNotFoundException("Отсутствует vecmath-1.5.2.jar. Обновление должно было его скачать в libraries/javax/vecmath/vecmath/1.5.2/");
        }
        String abs = use.toAbsolutePath().toString();
        if (!cp.contains(abs)) {
            cp.add(0, abs);
            System.out.println("DEBUG: Added vecmath to CP: " + abs);
        }
    }

    // ====== Вспомогательные методы ======
    private boolean allowedByRules(JsonArray rules) {
        // Null or empty rules allow the library. Otherwise it starts disallowed: a matching
        // "allow" sets the flag, and a matching "disallow" returns false at once, whatever its
        // position. With [allow, disallow os=osx] on "Mac OS X", the name becomes "osx", so the
        // second rule matches and the result is false. On "windows 10" the result is true.
        if (rules == null || rules.size() == 0) return true;
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT).replace("mac os x", "osx");
        String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        boolean allowed = false;
        for (JsonElement e : rules) {
            JsonObject rule = e.getAsJsonObject();
            String action = rule.get("action").getAsString();
            boolean match = true;
            if (rule.has("os")) {
                JsonObject os = rule.getAsJsonObject("os");
                // The name is matched as a substring of the lowercased os.name, so "windows"
                // matches "windows 10".
                if (os.has("name")) match &= osName.contains(os.get("name").getAsString());
                if (os.has("arch")) {
                    String arch = os.get("arch").getAsString();
                    // "x86" means the JVM arch does not contain "64", so "amd64" fails x86 and
                    // passes x64. Any other value is matched as a substring.
                    if ("x86".equals(arch)) match &= !osArch.contains("64");
                    else if ("x64".equals(arch)) match &= osArch.contains("64");
                    else match &= osArch.contains(arch);
                }
            }
            if (match) {
                if ("allow".equals(action)) allowed = true;
                else if ("disallow".equals(action)) return false;
            }
        }
        return allowed;
    }

    /**
     * Gives the folder and file base name for a version: "<mc>-forge-<forge>" with Forge, or just
     * mc without it.
     */
    private static String computeVersionFolderName(String mc, String forge) {
        return isNonEmpty(forge) ? (mc + "-forge-" + forge) : mc;
    }

    /** Пытаемся использовать заданную версию форджа, но переключаемся на другую, установленную в профиле, если именно её нет */
    private String pickEffectiveForgeVersion(String mc, String wanted, String serverId) throws IOException {
        // A blank wanted version, meaning vanilla, is returned unchanged without touching the
        // disk.
        if (!isNonEmpty(wanted)) return wanted;
        Path versionsDir = getMinecraftDir().resolve("servers").resolve(serverId).resolve("versions");
        String prefix = mc + "-forge-";
        String best = null;
        if (Files.isDirectory(versionsDir)) {
            // Records the highest-numbered "<mc>-forge-*" folder, compared numerically. An
            // IOException while listing propagates to the launch.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(versionsDir)) {
                for (Path d : ds) {
                    String n = d.getFileName().toString();
                    if (!n.startsWith(prefix)) continue;
                    String ver = n.substring(prefix.length());
                    if (best == null || compareDotVer(ver, best) > 0) best = ver;
                }
            }
        }
        // Resolution order: wanted if its JSON exists, then the highest folder if its JSON exists,
        // then the fixed 1.12.2 build, then wanted unchanged. Only the single highest folder is
        // tried, never the second highest. For example, wanted 14.23.5.2847 with JSON-bearing
        // folders 2855 and 2860 returns "14.23.5.2860".
        Path wantedDir = versionsDir.resolve(prefix + wanted);
        if (Files.exists(wantedDir.resolve(computeVersionFolderName(mc, wanted) + ".json")))
            return wanted;
        if (best != null) {
            Path bestDir = versionsDir.resolve(prefix + best);
            if (Files.exists(bestDir.resolve(computeVersionFolderName(mc, best) + ".json"))) {
                System.out.println("INFO: Switching Forge " + wanted + " -> " + best + " (installed).");
                return best;
            }
        }
        // Reached only when neither wanted nor the highest folder has a JSON, and only for a
        // 14.23.5.x request other than the fixed build.
        if ("1.12.2".equals(mc) && wanted.startsWith("14.23.5.") && !"14.23.5.2858".equals(wanted)) {
            Path forced = versionsDir.resolve(prefix + "14.23.5.2858");
            if (Files.exists(forced.resolve(computeVersionFolderName(mc, "14.23.5.2858") + ".json"))) {
                System.out.println("INFO: Forcing Forge 14.23.5.2858 for 1.12.2 pack.");
                return "14.23.5.2858";
            }
        }
        return wanted;
    }

    /**
     * Compares numerically segment by segment, treating a missing segment as 0. "14.23.5.2860"
     * versus "14.23.5.2855" is positive, and "1.2" versus "1.2.0" is 0.
     */
    private static int compareDotVer(String a, String b) {
        String[] A = a.split("\\."), B = b.split("\\.");
        int n = Math.max(A.length, B.length);
        for (int i = 0; i < n; i++) {
            int ai = i < A.length ? safeParseInt(A[i]) : 0;
            int bi = i < B.length ? safeParseInt(B[i]) : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }
        return 0;
    }

    /**
     * Any non-numeric segment counts as 0, so "2855-beta" compares equal to "0".
     */
    private static int safeParseInt(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }

    // ====== Java helpers ======
    private static Path toJavaBin(String input, boolean noConsoleIfWindows) {
        // Accepts a Java home folder or an executable file. Surrounding quotes are stripped, so a
        // pasted "\"C:\\Java\\jdk\"" works. A folder resolves to bin/java, bin/java.exe or
        // bin/javaw.exe depending on the OS and the flag.
        boolean win = System.getProperty("os.name").toLowerCase().contains("win");
        String clean = input == null ? "" : input.trim();
        if (clean.startsWith("\"") && clean.endsWith("\""))
            clean = clean.substring(1, clean.length() - 1);
        if (clean.isBlank()) throw new IllegalArgumentException("Пустой путь к Java");

        Path p = Paths.get(clean);
        // A folder without the expected bin file falls through to the exception, whose message
        // then shows the missing bin path.
        if (Files.isDirectory(p)) {
            String binName = noConsoleIfWindows && win ? "javaw.exe" : (win ? "java.exe" : "java");
            p = p.resolve("bin").resolve(binName);
            if (Files.isRegularFile(p)) return p.toAbsolutePath().normalize();
        } else if (Files.isRegularFile(p)) {
            String fileName = p.getFileName().toString().toLowerCase();
            // Swaps javaw.exe for java.exe only on Windows, only when a console variant is wanted,
            // and only if java.exe exists next to it.
            if (win && fileName.equals("javaw.exe") && !noConsoleIfWindows) {
                Path javaExe = p.getParent().resolve("java.exe");
                if (Files.isRegularFile(javaExe)) return javaExe.toAbsolutePath().normalize();
            }
            return p.toAbsolutePath().normalize();
        }
        throw new IllegalArgumentException("Не найден исполняемый файл Java: " + p);
    }

    // Проверка выбранной Java: мажорная версия и разрядность
    private static int probeJavaMajor(Path javaBin) {
        // Reads the first quoted token of "java -version" output. `openjdk version "17.0.9"` gives
        // 17 and `java version "1.8.0_392"` gives 8. A token like "21-ea" fails to parse and
        // yields -1, as does any launch failure.
        try {
            Process p = new ProcessBuilder(javaBin.toString(), "-version")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // All output is read before waiting, so the child cannot block on a full pipe.
            p.waitFor();
            int q1 = out.indexOf('"'), q2 = out.indexOf('"', q1 + 1);
            // q1 > 0 requires the quote not to be the very first character; the version line
            // always has text before it.
            if (q1 > 0 && q2 > q1) {
                String v = out.substring(q1 + 1, q2);
                if (v.startsWith("1.8")) return 8;
                return Integer.parseInt(v.split("\\.")[0]);
            }
        } catch (Exception ignore) {}
        return -1;
    }
    
    private static void verifyJavaRuntime(Path javaBin, int requiredMajor) {
        try {
            int maj = probeJavaMajor(javaBin);
            // Java 8 must match exactly, while newer requirements accept any equal or higher
            // major. Required 17 with 21 installed passes; required 8 with 11 installed fails.
            boolean ok = (requiredMajor == 8) ? (maj == 8) : (maj >= requiredMajor);
            if (!ok) {
                throw new IllegalStateException(
                        "Ожидается Java " + (requiredMajor == 8 ? "8" : ">= " + requiredMajor) +
                                ", но у выбранной: " + (maj < 0 ? "не удалось определить" : maj) +
                                ".\n" + javaBin);
            }

            // -XshowSettings:properties prints the JVM properties to stderr, which is merged here
            // so the markers below can be searched.
            Process p = new ProcessBuilder(javaBin.toString(),
                    "-XshowSettings:properties", "-version")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            // The runtime counts as 64-bit if any one of the three markers appears in the
            // lowercased output.
            boolean is64 = out.toLowerCase().contains("sun.arch.data.model = 64")
                    || out.toLowerCase().contains("os.arch = amd64")
                    || out.toLowerCase().contains("os.arch = x86_64");
            if (!is64)
                throw new IllegalStateException("Нужна 64-битная Java. Похоже, выбрана 32-битная.\n" + javaBin);
        } catch (Exception e) {
            throw new RuntimeException("Проверка выбранной Java провалена: " + javaBin, e);
        }
    }

    /**
     * Checks a given Java against the requirement, falling back to the launcher's own java.home
     * when the path is null or missing. On a mismatch it shows a warning and a file chooser. The
     * chosen file is checked again, and a wrong version or a cancelled dialog ends in an
     * IOException.
     */
    private String ensureJavaForVersion(String currentPath, String mc, String forge) throws IOException {
        int req = requiredJavaMajor(mc, forge);
        if (currentPath == null || !Files.exists(Paths.get(currentPath))) {
            String jhome = System.getProperty("java.home");
            if (jhome != null) {
                Path javaBin = Paths.get(jhome, "bin", isWindows() ? "java.exe" : "java");
                if (Files.exists(javaBin)) currentPath = javaBin.toString();
            }
        }
        int cur = detectJavaMajor(currentPath);
        if (req == 8 ? (cur == 8) : (cur >= req)) return currentPath;

        String msg = "Для Minecraft " + mc + (isNonEmpty(forge) ? " (Forge " + forge + ")" : "") +
                " требуется Java " + (req == 8 ? "8" : (">= " + req)) +
                ". Текущая: " + (cur == -1 ? "не найдена" : cur) + ". Укажите исполняемый файл Java.";
        JOptionPane.showMessageDialog(mainFrame, msg, "Нужна другая Java", JOptionPane.WARNING_MESSAGE);

        JFileChooser ch = new JFileChooser();
        ch.setDialogTitle("Выберите java(.exe) — нужна Java " + (req == 8 ? "8" : (">= " + req)));
        ch.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (ch.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
            String chosen = ch.getSelectedFile().getAbsolutePath();
            int maj = detectJavaMajor(chosen);
            if (req == 8 ? (maj == 8) : (maj >= req)) return chosen;
            throw new IOException("Выбрана Java " + maj + ", требуется " + (req == 8 ? "8" : (">= " + req)));
        }
        throw new IOException("Запуск отменён: не выбрана подходящая Java");
    }

    /**
     * Looks only at the second segment and ignores Forge. "1.12.2" gives 8, "1.18.2" gives 17 and
     * "1.21.1" gives 21. Input with no second numeric segment, such as "1", falls into the catch
     * and gives 8.
     */
    private int requiredJavaMajor(String mc, String forge) {
        try {
            String[] p = mc.split("\\.");
            int minor = Integer.parseInt(p[1]);
            if (minor <= 16) return 8;    // до 1.16 включительно
            if (minor <= 20) return 17;   // 1.17–1.20
            return 21;                    // 1.21+
        } catch (Exception e) { return 8; }
    }

    /**
     * Uses the same quoted-token parsing as probeJavaMajor, but reads the output line by line in
     * the platform default charset. A null path gives -1.
     */
    private int detectJavaMajor(String javaPath) {
        if (javaPath == null) return -1;
        try {
            Process p = new ProcessBuilder(javaPath, "-version").redirectErrorStream(true).start();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line; while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            p.waitFor();
            String out = sb.toString();
            int q1 = out.indexOf('"'), q2 = out.indexOf('"', q1 + 1);
            if (q1 > 0 && q2 > q1) {
                String v = out.substring(q1 + 1, q2);
                if (v.startsWith("1.8")) return 8;
                return Integer.parseInt(v.split("\\.")[0]);
            }
        } catch (Exception ignored) {}
        return -1;
    }

    private boolean isWindows() { return System.getProperty("os.name").toLowerCase().contains("win"); }

    private static boolean isNonEmpty(String s) { return s != null && !s.isBlank(); }

    /**
     * Strips dashes, lowercases, and requires exactly 32 hex digits; null becomes "" and therefore
     * throws. With dashless false the 8-4-4-4-12 dashed form is rebuilt.
     */
    private static String normalizeUuid(String s, boolean dashless) {
        String v = s == null ? "" : s.replace("-", "").toLowerCase(Locale.ROOT);
        if (!v.matches("^[0-9a-f]{32}$")) throw new IllegalArgumentException("Bad UUID: " + s);
        if (dashless) return v;
        return v.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5");
    }

    private void addRuntimeArgs(List<String> jvmArgs, String mc, String forge, Path gameDir, JsonObject versionJson, boolean isForge, ServerDefinition def) {
        // Normalizing again lets a session-loaded UUID that has dashes pass. A malformed one
        // throws IllegalArgumentException here and aborts the launch.
        String uuidSimple = normalizeUuid(loggedInUUID, true);
        // Falls back to the "1.12" asset index when the version JSON has no "assets" key.
        String assetIndex = versionJson.has("assets") ? versionJson.get("assets").getAsString() : "1.12";
        Path assetsDir = gameDir.resolve("assets");

        jvmArgs.add("--username"); jvmArgs.add(loggedInUsername);
        jvmArgs.add("--uuid");     jvmArgs.add(uuidSimple);
        jvmArgs.add("--version");  jvmArgs.add(mc);
        // gameDir is the server home, matching the process working directory, so saves, configs
        // and servers.dat stay per server.
        jvmArgs.add("--gameDir");  jvmArgs.add(gameDir.toAbsolutePath().toString());
        jvmArgs.add("--assetsDir");          jvmArgs.add(assetsDir.toAbsolutePath().toString());
        jvmArgs.add("--assetIndex");         jvmArgs.add(assetIndex);
        jvmArgs.add("--userType");           jvmArgs.add("mojang");
        jvmArgs.add("--accessToken");        jvmArgs.add("0");
        // The FML tweak class is needed only for Forge, which starts through launchwrapper's
        // Launch main class.
        if (isForge) {
            jvmArgs.add("--tweakClass");         jvmArgs.add("net.minecraftforge.fml.common.launcher.FMLTweaker");
        }
    }

    @SuppressWarnings("unchecked")
    private void ensureServerInMultiplayerList(Path gameDir, ServerDefinition def) {
        // A null definition or a blank connection text leaves servers.dat untouched.
        String host = def == null ? "" : def.connectionText();
        if (host == null || host.isBlank()) return;

        Path serversDat = gameDir.resolve("servers.dat");
        try {
            Files.createDirectories(gameDir);
            NbtTag root;
            if (Files.isRegularFile(serversDat)) {
                root = readServerListNbt(serversDat);
                // The file's root must be a compound (NBT id 10). Otherwise an exception is
                // thrown, the warning is logged, and the file is left as it was.
                if (root.type != 10) throw new IOException("servers.dat: корень не является compound-тегом");
            } else {
                root = compoundTag();
            }
            Map<String, NbtTag> rootMap = (Map<String, NbtTag>) root.value;
            NbtTag servers = rootMap.get("servers");
            // A missing "servers" entry, one that is not a list (id 9), or a list whose elements
            // are not compounds is replaced by a new empty list of compounds.
            if (servers == null || servers.type != 9 || ((NbtList) servers.value).elementType != 10) {
                servers = listTag(10);
                rootMap.put("servers", servers);
            }
            NbtList list = (NbtList) servers.value;
            // Entries are matched by "ip", ignoring case. A match gets its name and ip overwritten
            // and keeps any other fields.
            String name = def.displayName != null && !def.displayName.isBlank() ? def.displayName : "Limeus-Craft";

            boolean found = false;
            for (NbtTag entry : list.values) {
                if (entry.type != 10) continue;
                Map<String, NbtTag> entryMap = (Map<String, NbtTag>) entry.value;
                if (host.equalsIgnoreCase(nbtString(entryMap.get("ip")))) {
                    entryMap.put("name", stringTag(name));
                    entryMap.put("ip", stringTag(host));
                    found = true;
                    break;
                }
            }
            if (!found) {
                LinkedHashMap<String, NbtTag> entryMap = new LinkedHashMap<>();
                entryMap.put("name", stringTag(name));
                entryMap.put("ip", stringTag(host));
                // Inserted at index 0, so a new entry appears first in the in-game server list.
                list.values.add(0, new NbtTag(10, entryMap));
            }

            // Пишем во временный файл и переносим поверх servers.dat
            Path tmp = gameDir.resolve("servers.dat.limeus.tmp");
            // Writing to a temporary file and then moving it means a failed write leaves the
            // existing servers.dat intact.
            writeServerListNbt(tmp, root);
            try {
                Files.move(tmp, serversDat, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replacing move where the file system cannot move
                // atomically.
                Files.move(tmp, serversDat, StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("INFO: Minecraft server list updated: " + name + " -> " + host);
        } catch (Exception e) {
            System.err.println("WARN: не удалось добавить сервер в servers.dat: " + e.getMessage());
        }
    }

    /**
     * Holds one NBT value. The type is the standard tag id, and the value's Java type follows it:
     * Byte, Short, Integer, Long, Float, Double, byte[], String, NbtList, LinkedHashMap, int[] or
     * long[] for ids 1 to 12. readNbtPayload and writeNbtPayload depend on this pairing.
     */
    private static final class NbtTag {
        final int type;
        final Object value;
        NbtTag(int type, Object value) { this.type = type; this.value = value; }
    }

    /**
     * All children share elementType. An empty list read from disk keeps its stored element type
     * when written back.
     */
    private static final class NbtList {
        final int elementType;
        final List<NbtTag> values = new ArrayList<>();
        NbtList(int elementType) { this.elementType = elementType; }
    }

    /**
     * LinkedHashMap keeps insertion order, so a rewritten compound lists its children in the order
     * they were read.
     */
    private static NbtTag compoundTag() { return new NbtTag(10, new LinkedHashMap<String, NbtTag>()); }
    private static NbtTag stringTag(String v) { return new NbtTag(8, v == null ? "" : v); }
    private static NbtTag listTag(int elementType) { return new NbtTag(9, new NbtList(elementType)); }
    /**
     * Returns "" for a missing tag or a non-string tag, so the ip comparison never receives null.
     */
    private static String nbtString(NbtTag tag) { return tag != null && tag.type == 8 ? (String) tag.value : ""; }

    private static NbtTag readServerListNbt(Path file) throws IOException {
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(file))) {
            // Peeks at two bytes and rewinds. The gzip magic 0x1f 0x8b selects decompression; any
            // other start is read as raw NBT.
            raw.mark(2);
            int b0 = raw.read();
            int b1 = raw.read();
            raw.reset();
            InputStream in = (b0 == 0x1f && b1 == 0x8b) ? new GZIPInputStream(raw) : raw;
            try (DataInputStream din = new DataInputStream(in)) {
                int type = din.readUnsignedByte();
                // An End tag (id 0) as the root means there is nothing to read.
                if (type == 0) throw new IOException("Пустой корневой NBT");
                // The root tag's name is read and discarded.
                din.readUTF();
                return readNbtPayload(din, type);
            }
        }
    }

    /**
     * Always writes uncompressed with an empty root name, so a gzipped servers.dat is written back
     * as plain NBT.
     */
    private static void writeServerListNbt(Path file, NbtTag root) throws IOException {
        try (DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)))) {
            dout.writeByte(root.type);
            dout.writeUTF("");
            writeNbtPayload(dout, root);
        }
    }

    /**
     * Reads one payload of the given type. DataInputStream's big-endian numbers and modified-UTF-8
     * strings match the NBT encoding. Lists and compounds recurse.
     */
    private static NbtTag readNbtPayload(DataInputStream din, int type) throws IOException {
        switch (type) {
            case 1: return new NbtTag(type, din.readByte());
            case 2: return new NbtTag(type, din.readShort());
            case 3: return new NbtTag(type, din.readInt());
            case 4: return new NbtTag(type, din.readLong());
            case 5: return new NbtTag(type, din.readFloat());
            case 6: return new NbtTag(type, din.readDouble());
            case 7: {
                // Lengths are checked before allocation, so a corrupt length cannot request a huge
                // array.
                int len = safeNbtLength(din.readInt());
                byte[] data = new byte[len];
                din.readFully(data);
                return new NbtTag(type, data);
            }
            case 8: return new NbtTag(type, din.readUTF());
            case 9: {
                int elementType = din.readUnsignedByte();
                int len = safeNbtLength(din.readInt());
                NbtList list = new NbtList(elementType);
                // List elements are stored as bare payloads, with no per-element type byte or
                // name.
                for (int i = 0; i < len; i++) list.values.add(readNbtPayload(din, elementType));
                return new NbtTag(type, list);
            }
            case 10: {
                LinkedHashMap<String, NbtTag> map = new LinkedHashMap<>();
                while (true) {
                    int childType = din.readUnsignedByte();
                    // A compound ends at the first End tag (id 0). A repeated child name
                    // overwrites the earlier value in the map.
                    if (childType == 0) break;
                    String name = din.readUTF();
                    map.put(name, readNbtPayload(din, childType));
                }
                return new NbtTag(type, map);
            }
            case 11: {
                int len = safeNbtLength(din.readInt());
                int[] arr = new int[len];
                for (int i = 0; i < len; i++) arr[i] = din.readInt();
                return new NbtTag(type, arr);
            }
            case 12: {
                int len = safeNbtLength(din.readInt());
                long[] arr = new long[len];
                for (int i = 0; i < len; i++) arr[i] = din.readLong();
                return new NbtTag(type, arr);
            }
            default:
                throw new IOException("Неизвестный NBT type: " + type);
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeNbtPayload(DataOutputStream dout, NbtTag tag) throws IOException {
        switch (tag.type) {
            case 1: dout.writeByte(((Byte) tag.value).intValue()); break;
            case 2: dout.writeShort(((Short) tag.value).intValue()); break;
            case 3: dout.writeInt(((Integer) tag.value).intValue()); break;
            case 4: dout.writeLong(((Long) tag.value).longValue()); break;
            case 5: dout.writeFloat(((Float) tag.value).floatValue()); break;
            case 6: dout.writeDouble(((Double) tag.value).doubleValue()); break;
            case 7: {
                byte[] data = (byte[]) tag.value;
                dout.writeInt(data.length);
                dout.write(data);
                break;
            }
            case 8: dout.writeUTF((String) tag.value); break;
            case 9: {
                NbtList list = (NbtList) tag.value;
                dout.writeByte(list.elementType);
                dout.writeInt(list.values.size());
                for (NbtTag child : list.values) writeNbtPayload(dout, child);
                break;
            }
            case 10: {
                Map<String, NbtTag> map = (Map<String, NbtTag>) tag.value;
                for (Map.Entry<String, NbtTag> e : map.entrySet()) {
                    // Each compound child is written as type byte, name, then payload, and the
                    // compound is closed by the End byte after the loop.
                    dout.writeByte(e.getValue().type);
                    dout.writeUTF(e.getKey());
                    writeNbtPayload(dout, e.getValue());
                }
                dout.writeByte(0);
                break;
            }
            case 11: {
                int[] data = (int[]) tag.value;
                dout.writeInt(data.length);
                for (int v : data) dout.writeInt(v);
                break;
            }
            case 12: {
                long[] data = (long[]) tag.value;
                dout.writeInt(data.length);
                for (long v : data) dout.writeLong(v);
                break;
            }
            default:
                throw new IOException("Невозможно записать NBT type: " + tag.type);
        }
    }

    /**
     * Accepts 0 to 1,000,000. For example, -1 and 2,000,000 both throw IOException.
     */
    private static int safeNbtLength(int len) throws IOException {
        if (len < 0 || len > 1_000_000) throw new IOException("Некорректный размер NBT: " + len);
        return len;
    }

    /**
     * Checks only direct children and matches the extensions .dll, .so and .dylib
     * case-insensitively. A path that is not a directory gives false.
     */
    private boolean hasDllSo(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> s = Files.list(dir)) {
            return s.anyMatch(p -> {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                return n.endsWith(".dll") || n.endsWith(".so") || n.endsWith(".dylib");
            });
        }
    }

    // ===== 1.12.2: закрепление Scala 2.11.12 =====
    private void addScalaBootPrefix211(List<String> jvmArgs, Path gameDir) {
        // Each jar is looked up independently, in the server profile first and then in the shared
        // root. -Xbootclasspath/p is a Java 8 option, and for 1.12.2 verifyJavaRuntime has already
        // required exactly Java 8.
        Path slLocal = gameDir.resolve("libraries/org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar");
        Path srLocal = gameDir.resolve("libraries/org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar");
        Path slMaster = getMinecraftDir().resolve("libraries/org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar");
        Path srMaster = getMinecraftDir().resolve("libraries/org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar");
        String sl = Files.exists(slLocal) ? slLocal.toString() : slMaster.toString();
        String sr = Files.exists(srLocal) ? srLocal.toString() : srMaster.toString();

        // Both jars must exist; otherwise no boot prefix is added and only a warning is printed.
        if (Files.exists(Paths.get(sl)) && Files.exists(Paths.get(sr))) {
            jvmArgs.add("-Xbootclasspath/p:" + sl + File.pathSeparator + sr);
            System.out.println("DEBUG: BootCP pin -> " + sl);
            System.out.println("DEBUG: BootCP pin -> " + sr);
        } else {
            System.err.println("WARN: Scala 2.11.12 jars not found for bootclasspath; relying on regular classpath.");
        }
    }

    private void enforceScala211OnClasspath(List<String> cp, Path gameDir) throws FileNotFoundException {
        String osSep = File.separator;
        cp.stream().filter(p -> p.contains(osSep + "org" + osSep + "scala-lang"))
          .forEach(p -> System.out.println("SCALA on CP -> " + p));
        // Removes every entry under an org/scala-lang or org/scala-lang.modules folder, with
        // either separator and any letter case. For example,
        // "C:\\g\\libraries\\org\\scala-lang\\scala-library\\2.11.12\\x.jar" is dropped.
        cp.removeIf(p -> p.matches("(?i).*[\\\\/]org[\\\\/]scala-lang(\\.modules)?[\\\\/].*"));

        Path[] prefer = new Path[] {
            gameDir.resolve("libraries/org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar"),
            gameDir.resolve("libraries/org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar"),
            gameDir.resolve("libraries/org/scala-lang/scala-compiler/2.11.12/scala-compiler-2.11.12.jar"),
            gameDir.resolve("libraries/org/scala-lang.modules/scala-xml_2.11/1.1.1/scala-xml_2.11-1.1.1.jar"),
            gameDir.resolve("libraries/org/scala-lang.modules/scala-parser-combinators_2.11/1.1.1/scala-parser-combinators_2.11-1.1.1.jar"),
            gameDir.resolve("libraries/org/scala-lang/scala-actors-migration_2.11/1.1.1/scala-actors-migration_2.11-1.1.1.jar"),
            gameDir.resolve("libraries/org/scala-lang.modules/scala-swing_2.11/2.1.1/scala-swing_2.11-2.1.1.jar")
        };

        Path[] fallback = new Path[] {
            getMinecraftDir().resolve("libraries/org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar"),
            getMinecraftDir().resolve("libraries/org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar"),
            getMinecraftDir().resolve("libraries/org/scala-lang/scala-compiler/2.11.12/scala-compiler-2.11.12.jar"),
            getMinecraftDir().resolve("libraries/org/scala-lang.modules/scala-xml_2.11/1.1.1/scala-xml_2.11-1.1.1.jar"),
            getMinecraftDir().resolve("libraries/org/scala-lang.modules/scala-parser-combinators_2.11/1.1.1/scala-parser-combinators_2.11-1.1.1.jar"),
            getMinecraftDir().resolve("libraries/org/scala-lang/scala-actors-migration_2.11/1.1.1/scala-actors-migration_2.11-1.1.1.jar"),
            getMinecraftDir().resolve("libraries/org/scala-lang.modules/scala-swing_2.11/2.1.1/scala-swing_2.11-2.1.1.jar")
        };

        boolean okLib = false, okRef = false;
        // Each existing jar is inserted at index 0, so the list ends up reversed at the front:
        // scala-swing first and scala-library last among the Scala entries.
        for (Path p : prefer) {
            if (Files.exists(p)) {
                String s = p.toAbsolutePath().toString(); cp.add(0, s);
                if (s.contains("scala-library-2.11.12")) okLib = true;
                if (s.contains("scala-reflect-2.11.12")) okRef = true;
                System.out.println("SCALA pin -> " + s);
            }
        }
        // Shared-root copies are consulted only when scala-library or scala-reflect was not found
        // locally. Every existing shared jar not already present is then added.
        if (!okLib || !okRef) {
            for (Path p : fallback) {
                if (Files.exists(p)) {
                    String s = p.toAbsolutePath().toString();
                    if (!cp.contains(s)) cp.add(0, s);
                    if (s.contains("scala-library-2.11.12")) okLib = true;
                    if (s.contains("scala-reflect-2.11.12")) okRef = true;
                    System.out.println("SCALA pin (fallback) -> " + s);
                }
            }
        }
        // Launching without both core Scala jars is refused.
        if (!okLib || !okRef) {
            throw new FileNotFoundException("Не найдены scala-library/scala-reflect 2.11.12. Обновление должно было их скачать.");
        }
    }

    // ===== natives для 1.12.2 (LWJGL2) =====
    private Path resolveNativesDir(Path gameDir, String mc, String forge) throws IOException {
        // Checks the Forge-named version folder first and then the plain Minecraft one, using the
        // first that contains native libraries. For vanilla both candidates are the same folder.
        List<Path> candidates = new ArrayList<>();
        candidates.add(gameDir.resolve("versions").resolve(computeVersionFolderName(mc, forge)).resolve("natives"));
        candidates.add(gameDir.resolve("versions").resolve(mc).resolve("natives"));
        for (Path dir : candidates) {
            if (Files.isDirectory(dir) && hasDllSo(dir)) {
                System.out.println("INFO: Using natives at " + dir.toAbsolutePath());
                return dir;
            }
        }
        return null;
    }

    // ===== Forge 1.12.2 runtime deps =====
    private void addForge112RuntimeDeps(List<String> cp, Path gameDir) throws FileNotFoundException {
        // Each dependency comes from the server profile, or else the shared root, and is inserted
        // at the front. Only maven-artifact is mandatory; the others produce just a warning when
        // missing.
        Path master = getMinecraftDir().resolve("libraries");

        String[] deps = new String[] {
            "org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
            "org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar",
            "org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar",
            "org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar",
            "org/ow2/asm/asm-all/5.2/asm-all-5.2.jar",
            "net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar",
            "net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar",
            "jline/jline/2.13/jline-2.13.jar"
        };

        boolean hasMavenArtifact = false;
        for (String rel : deps) {
            // Converts the slash-separated relative path to the platform separator before
            // resolving it.
            Path localPath  = gameDir.resolve("libraries").resolve(rel.replace("/", File.separator));
            Path masterPath = master.resolve(rel.replace("/", File.separator));
            if (Files.exists(localPath)) {
                String p = localPath.toAbsolutePath().toString();
                if (!cp.contains(p)) cp.add(0, p);
                if (rel.contains("maven-artifact")) hasMavenArtifact = true;
            } else if (Files.exists(masterPath)) {
                String p = masterPath.toAbsolutePath().toString();
                if (!cp.contains(p)) cp.add(0, p);
                if (rel.contains("maven-artifact")) hasMavenArtifact = true;
            } else if (rel.contains("maven-artifact")) {
                throw new FileNotFoundException("Отсутствует maven-artifact-3.5.3.jar (нужен для Forge 1.12.2)");
            } else {
                System.err.println("WARN: не найдено для CP: " + rel);
            }
        }
        if (!hasMavenArtifact) {
            throw new FileNotFoundException("Не удалось добавить maven-artifact-3.5.3.jar в classpath.");
        }
    }

    // ==== Maven-координаты -> путь в libraries ====
    private static String nameToPath(String coord) {
        // Turns group:artifact:version[:classifier] into a repository path. "org.ow2.asm:asm:5.2"
        // becomes "org/ow2/asm/asm/5.2/asm-5.2.jar". With a classifier "natives-linux" the suffix
        // "-natives-linux" is added. Input with fewer than three parts, or blank input, is
        // returned unchanged.
        if (coord == null || coord.isBlank()) return coord;
        String[] a = coord.split(":");
        if (a.length < 3) return coord;
        String group = a[0].replace('.', '/');
        String art   = a[1];
        String ver   = a[2];
        String cls   = (a.length >= 4 && !a[3].isBlank()) ? ("-" + a[3]) : "";
        return group + "/" + art + "/" + ver + "/" + art + "-" + ver + cls + ".jar";
    }

    private void ensureLzmaOnClasspath(List<String> cp, Path gameDir) throws FileNotFoundException {
        // Any classpath entry ending in lzma-0.0.1.jar, with either separator, counts as present,
        // so a manifest copy stops the search.
        boolean present = cp.stream().anyMatch(p -> p.endsWith(File.separator + "lzma-0.0.1.jar") || p.endsWith("/lzma-0.0.1.jar"));
        if (present) return;

        Path local = gameDir.resolve("libraries/lzma/lzma/0.0.1/lzma-0.0.1.jar");
        Path master = getMinecraftDir().resolve("libraries/lzma/lzma/0.0.1/lzma-0.0.1.jar");

        if (Files.exists(local)) {
            String abs = local.toAbsolutePath().toString();
            if (!cp.contains(abs)) cp.add(0, abs);
            System.out.println("DEBUG: Added LZMA from server profile: " + local);
            return;
        }
        if (Files.exists(master)) {
            String abs = master.toAbsolutePath().toString();
            if (!cp.contains(abs)) cp.add(0, abs);
            System.out.println("DEBUG: Added LZMA from base libs: " + master);
            return;
        }
        throw new FileNotFoundException("Missing LZMA library (lzma-0.0.1.jar). Forge 1.12.2 требует её. Обновление должно было её скачать: libraries/lzma/lzma/0.0.1/lzma-0.0.1.jar");
    }

    /**
     * Appends at the end, only for an existing file whose name ends in .jar, and never twice.
     */
    private void addIfExistsJar(List<String> cp, Path jar) throws IOException {
        if (jar != null && Files.exists(jar) && jar.toString().endsWith(".jar")) {
            String p = jar.toAbsolutePath().toString();
            if (!cp.contains(p)) cp.add(p);
        }
    }

    // ===== Хелперы общие =====
    private Path getMinecraftDir() { return GameDirectory.resolve(); }
    /**
     * Creates the directories on a best-effort basis. An IOException is swallowed and the same
     * path returned, so callers cannot tell whether the folder exists.
     */
    private Path mkdirs(Path p) { try { Files.createDirectories(p); } catch (IOException ignore) {} return p; }
    private static String autoServerId(String mc, String forge) {
        if ("1.12.2".equals(mc) && isNonEmpty(forge)) return "tmcraft";
        return (forge == null || forge.isBlank()) ? ("vanilla-" + mc) : ("forge-" + mc + "-" + forge);
    }
    /**
     * True when the second segment is 20 or higher, so "1.20.1" is modern and "1.12.2" is not. An
     * unparsable version counts as modern.
     */
    private static boolean isModernMc(String mc) {
        try { String[] p = mc.split("\\."); return p.length >= 2 && Integer.parseInt(p[1]) >= 20; }
        catch (Exception e) { return true; }
    }
    /**
     * Uses the lowercased file name. "guava-21.0.jar" gives major 21, which is old.
     * "guava-31.1-jre.jar" is cut to "31.1", giving 31, which is not old. A non-numeric major
     * counts as old.
     */
    private static boolean isOldGuava(Path jar) {
        String fn = jar.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!fn.startsWith("guava-") || !fn.endsWith(".jar")) return false;
        String ver = fn.substring("guava-".length(), fn.length() - ".jar".length());
        ver = ver.split("-")[0];
        String major = ver.split("\\.")[0];
        try { return Integer.parseInt(major) < 30; } catch (Exception e) { return true; }
    }
}
