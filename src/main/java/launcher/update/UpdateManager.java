/*
 * Installs a game profile into its own folder under baseGameDirectory/servers and keeps it in step
 * with remote sources. A performUpdate call picks a ServerProfile and then runs a fixed sequence:
 * version JSON, client jar, libraries and natives, assets, a baseline set of extra libraries,
 * optional Forge with its dependencies, and finally a prefix-filtered file sync from a global
 * manifest. Every file goes through downloadFileInternal. It skips files that already exist with a
 * matching SHA-1, writes new ones through a .part file and checks the hash afterwards. Progress
 * and status go to optional callbacks on the Swing event thread, and each stage maps its work onto
 * its own slice of 0..100. The per-run fields currentRootDir and configuredProfile live on the
 * instance, so overlapping runs on one instance would share them.
 */
package launcher.update;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import launcher.config.ServerDefinition;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class UpdateManager {
    private static final Gson gson = new Gson();
    /**
     * One Gson and one OkHttpClient are shared by all instances. Every request here, metadata or
     * file, gets the 15 s connect and 30 s read timeouts. The read timeout limits each wait
     * between reads, not the length of a whole download.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    // === Константы (используются по умолчанию, если профиль не передан целиком) ===
    // Mojang
    private static final String MOJANG_VERSIONS_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest.json";
    /**
     * Base URL for library jars; installForge appends Maven-style relative paths to it.
     */
    private static final String MOJANG_LIBRARY_BASE_URL      = "https://libraries.minecraft.net/";
    /**
     * Asset objects are fetched as this base plus the first two hash characters, a slash and the
     * full hash; see downloadMinecraftAssets.
     */
    private static final String MOJANG_ASSETS_BASE_URL       = "https://resources.download.minecraft.net/";

    // TMcraft (fallback)
    private static final String UPDATES_BASE            = "https://updates.example/updates/";
    /**
     * Default global manifest for profiles built with the four-argument ServerProfile constructor;
     * UPDATES_BASE is also their files base URL.
     */
    private static final String GLOBAL_MANIFEST_URL     = UPDATES_BASE + "manifest.json";
    /**
     * Key prefixes inside the global manifest. Only entries under a profile's prefix are synced,
     * and the prefix is cut off to form the local path.
     */
    private static final String PREFIX_TMCRAFT          = "TMcraft/";
    private static final String PREFIX_VANILLA          = "Vanilla/";

    // Фиксированные профили для быстрого доступа (fallback)
    private static final ServerProfile PROFILE_TMCRAFT = new ServerProfile("tmcraft", "1.12.2", "14.23.5.2858", PREFIX_TMCRAFT);
    /**
     * Built-in profiles returned by resolveProfile. PROFILE_VANILLA has no Forge version, so
     * installs through it skip the Forge stage entirely.
     */
    private static final ServerProfile PROFILE_VANILLA = new ServerProfile("vanilla-1.21", "1.21", null, PREFIX_VANILLA);

    // === Состояние ===
    private final File baseGameDirectory;     // корень, в котором лежит servers/
    /**
     * Profile folder of the run in progress. The three-argument performUpdate sets it and clears
     * it to null only at its successful end.
     */
    private File currentRootDir;              // <baseGameDirectory>/servers/<safeId>
    /**
     * Both callbacks start as no-ops and are only ever invoked through setProgress and setStatus,
     * on the Swing event thread.
     */
    private Consumer<Integer> progressUpdater;
    private Consumer<String> statusUpdater;

    // Если определён через performUpdate(ServerDefinition), используем его
    private ServerProfile configuredProfile;

    /**
     * Nothing is created on disk here; folders appear only when an update runs.
     */
    public UpdateManager(File baseGameDirectory) {
        this.baseGameDirectory = baseGameDirectory;
        System.out.println("DEBUG: UpdateManager инициализирован с базовой папкой: " + baseGameDirectory.getAbsolutePath());
        // No-op defaults let an update run without any UI attached.
        this.progressUpdater = p -> {};
        this.statusUpdater = s -> {};
    }

    /**
     * Passing null is tolerated: setProgress and setStatus then skip the callback.
     */
    public void setProgressUpdater(Consumer<Integer> progressUpdater) { this.progressUpdater = progressUpdater; }
    public void setStatusUpdater(Consumer<String> statusUpdater) { this.statusUpdater = statusUpdater; }

    /**
     * Values are clamped before delivery, e.g. 120 becomes 100 and -5 becomes 0. invokeLater
     * queues the callback in posting order, so the worker thread that runs the update never waits
     * on the UI.
     */
    public void setProgress(int percent) {
        if (progressUpdater != null) SwingUtilities.invokeLater(() -> progressUpdater.accept(clamp(percent, 0, 100)));
    }
    public void setStatus(String message) {
        // Status text is delivered the same way, so the per-chunk messages from downloads queue up
        // on the event thread.
        if (statusUpdater != null) SwingUtilities.invokeLater(() -> statusUpdater.accept(message));
    }

    /**
     * Вариант с двумя параметрами (безопасный id = mc + forge)
     */
    public void performUpdate(String minecraftVersion, String forgeVersion) throws Exception {
        // Pinning runs before the id is built, so for 1.12.2 with no Forge or an older one the id
        // names the pinned build, e.g. ("1.12.2", null) gives "forge-1.12.2-14.23.5.2858".
        forgeVersion = pinForgeIfNeeded(minecraftVersion, forgeVersion);

        // A blank Forge version selects the vanilla id form, e.g. ("1.21", "") gives
        // "vanilla-1.21", which resolveProfile maps to PROFILE_VANILLA.
        String profileId = (forgeVersion != null && !forgeVersion.isBlank())
                ? "forge-" + minecraftVersion + "-" + forgeVersion
                : "vanilla-" + minecraftVersion;

        // Ids that resolveProfile does not recognise, such as the forge-... form, fall back to a
        // profile whose sync prefix is the id plus "/".
        performUpdate(profileId, minecraftVersion, forgeVersion);
    }

    /**
     * Сервер полностью описан в ServerDefinition.
     */
    public void performUpdate(ServerDefinition def) throws Exception {
        // A null def.id becomes "default" in toSafeId, and the three-argument call computes the
        // same value, so the configured profile is still matched by id.
        Objects.requireNonNull(def, "server");
        def.normalized(); // нормализуем

        // The profile carries the definition's own manifest URLs and folder filter. A null or
        // blank minecraftVersionManifestUrl makes performUpdate look the version up in the list at
        // MOJANG_VERSIONS_MANIFEST_URL.
        this.configuredProfile = new ServerProfile(
                toSafeId(def.id),
                def.minecraftVersion,
                def.forgeVersion, // может быть пустым — тогда vanilla
                def.download.pathPrefix,
                def.download.minecraftVersionManifestUrl,
                def.download.manifestUrl,
                def.download.filesBaseUrl,
                def.download.additionalFolders
        );

        try {
            performUpdate(def.id, def.minecraftVersion, def.forgeVersion);
        } finally {
            // The override is cleared even when the update throws, so a later call through another
            // overload cannot pick up this definition.
            this.configuredProfile = null; // сброс после установки
        }
    }

    /**
     * Главный метод апдейта. ВСЁ ставит в baseGameDirectory/servers/<safeId>.
     * Работает и с непустым Forge, и если forgeVersion == null/"" (vanilla-only).
     */
    public void performUpdate(String profileId, String minecraftVersion, String forgeVersion) throws Exception {
        // Profile precedence: a configured profile with the same sanitized id wins, then a
        // built-in one from resolveProfile, then a universal fallback. The versions passed in are
        // used only by the universal fallback. A built-in profile supplies its own mcVersion and
        // forgeVersion, e.g. ("tmcraft", "1.21", null) still installs PROFILE_TMCRAFT's versions.
        final String safeId = toSafeId(profileId);

        // Если не был задан через ServerDefinition — попробуем fallback по id (tmcraft / vanilla)
        ServerProfile profile = resolveProfile(safeId);
        if (configuredProfile != null && configuredProfile.idSafe.equals(safeId)) {
            profile = configuredProfile; // приоритет — явно заданный
        }
        // The fallback uses the global manifest and UPDATES_BASE defaults and syncs only keys that
        // start with "<safeId>/".
        if (profile == null) {
            // универсальный fallback: префикс = "<safeId>/", манифесты из fallback-констант
            profile = new ServerProfile(safeId, minecraftVersion, forgeVersion, safeId + "/");
        }

        // === РАБОЧАЯ ДИРЕКТОРИЯ ПРОФИЛЯ ===
        this.currentRootDir = new File(baseGameDirectory, "servers/" + safeId);
        // exists() is checked first because mkdirs() returns false for a folder that already
        // exists. A failed creation stops the update before any network work.
        if (!currentRootDir.exists() && !currentRootDir.mkdirs()) {
            throw new IOException("Не удалось создать папку профиля: " + currentRootDir.getAbsolutePath());
        }

        // Ванильная установка (base = MC), Forge = MC-forge-FORGE
        final String mcVersion = profile.mcVersion;
        // Pinned again because a built-in or configured profile may carry a Forge version below
        // the 1.12.2 minimum.
        final String forge     = pinForgeIfNeeded(mcVersion, profile.forgeVersion);
        final boolean hasForge = forge != null && !forge.isBlank();

        // Status and progress calls only post to the UI and cost nothing when no callbacks are
        // set.
        setStatus("Профиль '" + profile.idSafe + "': MC " + mcVersion + (hasForge ? (" + Forge " + forge) : " (vanilla)") + "...");
        setProgress(0);

        final String versionId      = mcVersion;
        // Vanilla files live under versions/<mc> and Forge files under
        // versions/<mc>-forge-<forge>, e.g. "1.12.2-forge-14.23.5.2858".
        final String forgeVersionId = hasForge ? (mcVersion + "-forge-" + forge) : null;

        // === ПАПКИ ВЕРСИЙ ===
        File versionsDir   = new File(currentRootDir, "versions");
        File mcVersionDir  = new File(versionsDir, versionId);
        mcVersionDir.mkdirs();

        File forgeVersionDir = null;
        if (hasForge) {
            forgeVersionDir = new File(versionsDir, forgeVersionId);
            forgeVersionDir.mkdirs();
        }

        setProgress(5);

        // === МАНИФЕСТ ВЕРСИИ MC ===
        String versionManifestUrl = profile.minecraftVersionManifestUrl;
        // A profile-supplied version JSON URL skips the lookup. Otherwise the public list is
        // fetched and scanned for an exact id match.
        if (!isNonEmpty(versionManifestUrl)) {
            setStatus("Получение списка версий Minecraft...");
            JsonObject manifest = fetchMojangVersionsManifest();
            versionManifestUrl = findVersionManifestUrl(manifest, mcVersion);
        }
        // Null here means the version id is absent from the list, or was never looked up and no
        // URL was given.
        if (!isNonEmpty(versionManifestUrl)) {
            throw new IOException("Не найден манифест версии " + mcVersion);
        }

        setStatus("Загрузка манифеста версии " + mcVersion + "...");
        setProgress(10);
        // The version JSON drives every later stage: client download, libraries and asset index
        // all come from this object.
        JsonObject mcJson = fetchUrlContentAsJson(versionManifestUrl);

        // Сохраняем JSON в обеих папках
        File mcJsonFile = new File(mcVersionDir, versionId + ".json");
        mcJsonFile.getParentFile().mkdirs();
        // The JSON is written as fetched. The Forge folder receives an identical copy under the
        // Forge version id, not a Forge-specific JSON.
        try (FileWriter w = new FileWriter(mcJsonFile)) { gson.toJson(mcJson, w); }

        if (forgeVersionDir != null) {
            File forgeJsonFile = new File(forgeVersionDir, forgeVersionId + ".json");
            forgeJsonFile.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(forgeJsonFile)) { gson.toJson(mcJson, w); }
        }

        // === КЛИЕНТ ===
        setStatus("Скачивание основного файла Minecraft...");
        setProgress(20);
        // downloads.client carries the jar's URL and SHA-1. The hash lets a second run skip a jar
        // that is already valid.
        JsonObject clientDownload = mcJson.getAsJsonObject("downloads").getAsJsonObject("client");
        String clientUrl = clientDownload.get("url").getAsString();
        String clientSha = clientDownload.get("sha1").getAsString();
        Path clientJarVanillaPath = new File(mcVersionDir, versionId + ".jar").toPath();
        // This download is mapped onto 20..30 of the overall bar.
        downloadFile(clientUrl, clientJarVanillaPath, clientSha, "Minecraft Client JAR", 20, 30);

        if (forgeVersionDir != null) {
            Path clientJarForgePath = new File(forgeVersionDir, forgeVersionId + ".jar").toPath();
            // The Forge folder gets a copy of the vanilla client jar. A failed copy is only
            // logged, and the install goes on.
            try {
                Files.createDirectories(clientJarForgePath.getParent());
                Files.copy(clientJarVanillaPath, clientJarForgePath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                System.err.println("WARN: Не удалось продублировать client.jar в forge-папку: " + ex.getMessage());
            }
        }

        // === БИБЛИОТЕКИ MC (внутри currentRootDir/libraries) ===
        setStatus("Скачивание библиотек Minecraft...");
        setProgress(30);
        // Libraries land in the shared <profile>/libraries tree and natives in
        // versions/<mc>/natives; this stage reports 30..50.
        downloadMinecraftLibraries(mcJson.getAsJsonArray("libraries"), currentRootDir, mcVersionDir);

        // Доп. страховка: vecmath, НО ТОЛЬКО внутри currentRootDir/libraries
        ensureLibraryWithFallback(
                currentRootDir,
                "javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar",
                "vecmath 1.5.2",
                48, 50,
                "https://repo1.maven.org/maven2/javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar",
                "https://libraries.minecraft.net/javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar"
        );

        // === АССЕТЫ ===
        setStatus("Скачивание игровых ресурсов (ассетов)...");
        setProgress(50);
        // assetIndex.id names the local index file, while its url and sha1 drive a verified
        // download of the index itself.
        JsonObject assetIndex = mcJson.getAsJsonObject("assetIndex");
        String assetIndexId  = assetIndex.get("id").getAsString();
        String assetIndexUrl = assetIndex.get("url").getAsString();
        String assetIndexSha = assetIndex.get("sha1").getAsString();
        downloadMinecraftAssets(assetIndexId, assetIndexUrl, currentRootDir, assetIndexSha);

        // === Базовые библиотеки лаунчера в папку профиля ===
        try {
            // In this position the extra libraries are best effort. Any failure, including the
            // final maven-artifact check, is logged and the run continues.
            ensureBaselineLauncherLibs(currentRootDir);
        } catch (Exception e) {
            System.err.println("WARN: Не удалось установить базовые либы лаунчера: " + e.getMessage());
        }

        // === FORGE (опционально) ===
        if (hasForge) {
            setStatus("Установка Forge " + forge + "...");
            setProgress(70);
            installForge(mcVersion, forge, currentRootDir, mcVersionDir);
        } else {
            setStatus("Профиль без Forge.");
            setProgress(70);
        }

        // === СИНХРОНИЗАЦИЯ ТОЛЬКО ВНУТРИ profile.prefix ===
        setStatus("Синхронизация файлов профиля (" + profile.prefix + ")...");
        // Runs last, so files listed in the manifest replace earlier files at the same relative
        // path when the hash differs. It throws if any listed file fails, which ends the run
        // before the completion status.
        downloadFromGlobalManifest(profile.manifestUrl, profile.filesBaseUrl, currentRootDir, profile.prefix, profile.additionalFolders);

        setStatus("Обновление завершено!");
        setProgress(100);
        System.out.println("INFO: Обновление профиля '" + profile.idSafe + "' завершено успешно.");

        // Cleared only on this success path; no other method in the class reads this field.
        currentRootDir = null;
    }

    // ---------------------------------------------------------------------
    // ВНУТРЕННИЕ ОПИСАТЕЛИ ПРОФИЛЯ
    // ---------------------------------------------------------------------
    private static class ServerProfile {
        /**
         * Fixed description of one install target: versions, sync prefix, and where the version
         * JSON, manifest and files come from.
         */
        final String idSafe;
        final String mcVersion;
        final String forgeVersion;
        final String prefix;
        /**
         * Null or blank means the version is looked up in the public versions list.
         */
        final String minecraftVersionManifestUrl;
        final String manifestUrl;
        final String filesBaseUrl;
        /**
         * Top-level entries under the prefix that are synced; an empty list syncs everything under
         * the prefix.
         */
        final List<String> additionalFolders;

        /**
         * Short form used by the built-in profiles and the universal fallback: no version JSON
         * URL, the global manifest, and UPDATES_BASE as the file base.
         */
        ServerProfile(String idSafe, String mcVersion, String forgeVersion, String prefix) {
            this(idSafe, mcVersion, forgeVersion, prefix, null,
                    GLOBAL_MANIFEST_URL, UPDATES_BASE, Collections.emptyList());
        }

        ServerProfile(String idSafe,
                      String mcVersion,
                      String forgeVersion,
                      String prefix,
                      String minecraftVersionManifestUrl,
                      String manifestUrl,
                      String filesBaseUrl,
                      List<String> additionalFolders) {
            this.idSafe = idSafe;
            this.mcVersion = mcVersion;
            this.forgeVersion = forgeVersion;
            this.prefix = prefix;
            this.minecraftVersionManifestUrl = minecraftVersionManifestUrl;
            this.manifestUrl = manifestUrl;
            this.filesBaseUrl = filesBaseUrl;
            // The list is copied into a new ArrayList, so later changes to the caller's list do
            // not alter the profile; null becomes an empty list.
            this.additionalFolders = additionalFolders == null ? Collections.emptyList() : new ArrayList<>(additionalFolders);
        }
    }

    // === Вспомогательное: разрешаем профиль безопасно (по id подстроке) ===
    private ServerProfile resolveProfile(String profileIdSafe) {
        // Matching is by substring, so any id containing "tmcraft" gets PROFILE_TMCRAFT. The
        // vanilla branch excludes ids containing "vanilla-1.21.", so "vanilla-1.21" and
        // "srv-vanilla-1.21" match, while "vanilla-1.21.1" falls through to null.
        final String id = profileIdSafe == null ? "" : profileIdSafe.toLowerCase(Locale.ROOT);
        if (id.equals("tmcraft") || id.contains("tmcraft")) return PROFILE_TMCRAFT;
        if (id.equals("vanilla-1.21") || (id.contains("vanilla-1.21") && !id.contains("vanilla-1.21."))) return PROFILE_VANILLA;
        return null;
    }

    /**
     * Fetched only when the profile has no version JSON URL of its own.
     */
    private JsonObject fetchMojangVersionsManifest() throws IOException {
        String content = fetchUrlContent(MOJANG_VERSIONS_MANIFEST_URL);
        return JsonParser.parseString(content).getAsJsonObject();
    }

    /**
     * Linear scan of versions[] with an exact id comparison. It returns the first match's url or
     * null, e.g. "1.21" does not match "1.21.1".
     */
    private String findVersionManifestUrl(JsonObject versionsManifest, String targetVersion) {
        JsonArray versionsArray = versionsManifest.getAsJsonArray("versions");
        for (JsonElement element : versionsArray) {
            JsonObject versionObj = element.getAsJsonObject();
            if (targetVersion.equals(versionObj.get("id").getAsString())) {
                return versionObj.get("url").getAsString();
            }
        }
        return null;
    }

    /**
     * Handles each library entry in order: rule check, then an optional native classifier download
     * and unpack, then the regular artifact. Progress runs 30..50 by count of entries, skipped
     * ones included, e.g. 10 of 40 processed gives 35.
     */
    public void downloadMinecraftLibraries(JsonArray librariesJson, File rootDir, File versionDir)
            throws IOException, NoSuchAlgorithmException {

        Path librariesPath = rootDir.toPath().resolve("libraries");
        Files.createDirectories(librariesPath);

        Path nativesPath = versionDir.toPath().resolve("natives");
        Files.createDirectories(nativesPath);

        // An empty array skips the loop, so the progress ratio below never divides by zero.
        int totalLibraries = librariesJson.size();
        int processedLibraries = 0;

        // OS and architecture are read once per call and only steer which native classifier is
        // chosen.
        final String os   = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        final String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        final boolean isWindows = os.contains("win");
        final boolean isMac     = os.contains("mac");
        final boolean isLinux   = os.contains("linux");
        final boolean isArm64 = arch.contains("aarch64") || arch.contains("arm64");
        // endsWith("64") also matches "aarch64", so on an arm64 JVM both the arm64 and x86_64 keys
        // are queued, arm64 first.
        final boolean isX64   = arch.contains("x86_64") || arch.contains("amd64") || arch.endsWith("64");

        for (JsonElement el : librariesJson) {
            JsonObject libraryObj = el.getAsJsonObject();

            // Entries rejected by their rules still count toward progress, so the bar reaches 50
            // at the end.
            if (libraryObj.has("rules") && !shouldDownloadLibrary(libraryObj.getAsJsonArray("rules"))) {
                processedLibraries++;
                setProgress(30 + (int) ((double) processedLibraries / totalLibraries * 20));
                continue;
            }

            // A library can have both classifiers and an artifact. The native part is handled here
            // and the artifact below, each on its own.
            if (libraryObj.has("downloads") && libraryObj.getAsJsonObject("downloads").has("classifiers")) {
                JsonObject classifiers = libraryObj.getAsJsonObject("downloads").getAsJsonObject("classifiers");
                List<String> keys = new ArrayList<>();
                // Keys run from most to least specific, and the first one present in classifiers
                // wins. For example, on 64-bit Windows natives-windows-x86_64 beats
                // natives-windows. On any other OS the list stays empty and no native is fetched.
                if (isWindows) {
                    if (isArm64) keys.add("natives-windows-arm64");
                    if (isX64)   keys.add("natives-windows-x86_64");
                    keys.add("natives-windows-64");
                    keys.add("natives-windows");
                } else if (isMac) {
                    if (isArm64) keys.add("natives-macos-arm64");
                    if (isX64)   keys.add("natives-macos-x86_64");
                    keys.add("natives-macos");
                    keys.add("natives-osx");
                } else if (isLinux) {
                    if (isArm64) keys.add("natives-linux-arm64");
                    if (isX64)   keys.add("natives-linux-x86_64");
                    keys.add("natives-linux-64");
                    keys.add("natives-linux");
                }

                String pickedKey = null;
                for (String k : keys) if (classifiers.has(k)) { pickedKey = k; break; }

                if (pickedKey != null) {
                    JsonObject nativeDownload = classifiers.getAsJsonObject(pickedKey);
                    String nativeUrl  = nativeDownload.get("url").getAsString();
                    String nativeSha1 = nativeDownload.get("sha1").getAsString();

                    String pathFromJson = nativeDownload.has("path") ? nativeDownload.get("path").getAsString() : null;
                    // The file name comes from the classifier's path, else from the URL's last
                    // segment, else it is built as native-<key>.jar.
                    String fileName = (pathFromJson != null && !pathFromJson.isBlank())
                            ? pathFromJson.substring(pathFromJson.lastIndexOf('/') + 1)
                            : (nativeUrl.lastIndexOf('/') >= 0 ? nativeUrl.substring(nativeUrl.lastIndexOf('/') + 1) : "native-" + pickedKey + ".jar");

                    // resolveInside throws if the name would resolve outside the natives folder or
                    // to the folder itself.
                    Path nativeJarPath = resolveInside(nativesPath, fileName);

                    // Byte progress of each native is mapped onto the whole 30..50 range, apart
                    // from the per-library count below.
                    downloadFile(nativeUrl, nativeJarPath, nativeSha1,
                            "Нативная библиотека: " + libraryObj.get("name").getAsString() + " (" + pickedKey + ")",
                            30, 50);

                    try {
                        // The jar is unpacked into natives and then deleted. Unpack errors are
                        // logged, and the loop goes on with the artifact.
                        unpackZip(nativeJarPath, nativesPath);
                        Files.deleteIfExists(nativeJarPath);
                        System.out.println("INFO: Натив распакован: " + nativeJarPath.getFileName());
                    } catch (IOException ex) {
                        System.err.println("ERROR: Ошибка распаковки " + nativeJarPath.getFileName() + ": " + ex.getMessage());
                    }
                }
            }

            // The artifact comes from downloads.artifact or, for entries without it, from a
            // top-level url plus the Maven name.
            String path = null;
            String url  = null;
            String sha1 = null;

            if (libraryObj.has("downloads") && libraryObj.getAsJsonObject("downloads").has("artifact")) {
                JsonObject artifact = libraryObj.getAsJsonObject("downloads").getAsJsonObject("artifact");
                url  = artifact.get("url").getAsString();
                sha1 = artifact.get("sha1").getAsString();
                path = artifact.get("path").getAsString();
            } else if (libraryObj.has("url") && libraryObj.has("name")) {
                url  = libraryObj.get("url").getAsString();
                // These entries carry no hash, so "unknown" makes any existing file count as
                // valid.
                sha1 = "unknown";
                path = nameToPath(libraryObj.get("name").getAsString());
            }

            // Entries with neither form only advance the progress count.
            if (path != null && url != null) {
                Path jarPath = resolveInside(librariesPath, path);
                downloadFile(url, jarPath, sha1,
                        "Библиотека: " + libraryObj.get("name").getAsString(),
                        30, 50);
            }

            processedLibraries++;
            setProgress(30 + (int) ((double) processedLibraries / totalLibraries * 20));
        }
    }

    /**
     * Downloads and verifies the index, reads it back from disk, then fetches every object it
     * lists, each one keyed by its content hash.
     */
    public void downloadMinecraftAssets(String assetIndexId, String assetIndexUrl, File rootDir, String expectedSha1)
            throws IOException, NoSuchAlgorithmException {
        Path assetsPath = rootDir.toPath().resolve("assets");
        Files.createDirectories(assetsPath);
        Path indexesPath = assetsPath.resolve("indexes");
        Files.createDirectories(indexesPath);
        Path objectsPath = assetsPath.resolve("objects");
        Files.createDirectories(objectsPath);

        // The index is stored as indexes/<assetIndexId>.json.
        Path assetIndexFilePath = indexesPath.resolve(assetIndexId + ".json");

        setStatus("Загрузка индекса ассетов...");
        setProgress(65);
        // The index's SHA-1 comes from the version JSON, so a local index that does not match is
        // downloaded again.
        downloadFile(assetIndexUrl, assetIndexFilePath, expectedSha1, "Asset Index", 60, 65);

        JsonObject assetIndex;
        try (Reader reader = Files.newBufferedReader(assetIndexFilePath)) {
            assetIndex = JsonParser.parseReader(reader).getAsJsonObject();
        }

        JsonObject objects = assetIndex.getAsJsonObject("objects");
        // An empty objects map skips the loop, so the ratio below never divides by zero.
        int totalAssets = objects.size();
        int processedAssets = 0;

        for (Map.Entry<String, JsonElement> entry : objects.entrySet()) {
            String assetId = entry.getKey();
            JsonObject assetObject = entry.getValue().getAsJsonObject();
            String hash = assetObject.get("hash").getAsString();

            // Objects are split into folders by the first two hex characters of their hash. A hash
            // starting "ab" is stored as objects/ab/<hash> and fetched from the assets base plus
            // ab/<hash>.
            String firstTwo = hash.substring(0, 2);
            String assetUrl = MOJANG_ASSETS_BASE_URL + firstTwo + "/" + hash;

            Path assetPath = new File(objectsPath.toFile(), firstTwo + "/" + hash).toPath();

            // The hash is also the expected SHA-1, so objects already on disk and intact are
            // skipped without a request.
            downloadFile(assetUrl, assetPath, hash, "Asset: " + assetId, 65, 75);

            processedAssets++;
            // This stage maps onto 65..75 by object count.
            setProgress(65 + (int) ((double) processedAssets / totalAssets * 10));
        }
    }

    /**
     * Puts the Forge jar and a fixed list of libraries into <root>/libraries with no hash checks,
     * so any existing file at those paths is kept. Finishes with an existence check on the LZMA
     * jar.
     */
    public void installForge(String mcVersion, String forgeVersion, File rootDir, File mcVersionDir)
            throws IOException, NoSuchAlgorithmException {

        // Two hosts for the same universal jar, tried in this order.
        String primary  = "https://maven.minecraftforge.net/net/minecraftforge/forge/" + mcVersion + "-" + forgeVersion + "/forge-" + mcVersion + "-" + forgeVersion + "-universal.jar";
        String fallback = "https://files.minecraftforge.net/maven/net/minecraftforge/forge/" + mcVersion + "-" + forgeVersion + "/forge-" + mcVersion + "-" + forgeVersion + "-universal.jar";

        // Saved without the -universal suffix, as forge-<mc>-<forge>.jar in the Maven-style
        // folder.
        String forgeRel = "net/minecraftforge/forge/" + mcVersion + "-" + forgeVersion + "/forge-" + mcVersion + "-" + forgeVersion + ".jar";
        Path forgeJarPath = Paths.get(rootDir.getAbsolutePath(), "libraries", forgeRel);

        // 1) Forge JAR
        setStatus("Скачивание Forge " + forgeVersion + "...");
        // Any failure from both hosts propagates out of installForge and ends the update.
        downloadFileWithFallback(Arrays.asList(primary, fallback),
                forgeJarPath, "unknown", "Forge " + forgeVersion + " Universal JAR", 75, 80);

        // 2) LaunchWrapper 1.12
        ensureLibrary(rootDir,
                "net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar",
                MOJANG_LIBRARY_BASE_URL + "net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar",
                "LaunchWrapper 1.12", 80, 82);

        // 3) ASM
        ensureLibrary(rootDir,
                "org/ow2/asm/asm-all/5.2/asm-all-5.2.jar",
                "https://repo1.maven.org/maven2/org/ow2/asm/asm-all/5.2/asm-all-5.2.jar",
                "ASM All 5.2", 82, 84);

        // 4) LZMA (Mojang)
        ensureLibrary(rootDir,
                "lzma/lzma/0.0.1/lzma-0.0.1.jar",
                MOJANG_LIBRARY_BASE_URL + "lzma/lzma/0.0.1/lzma-0.0.1.jar",
                "LZMA 0.0.1", 84, 86);

        // 5) jopt-simple 5.0.3
        ensureLibrary(rootDir,
                "net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar",
                "https://repo1.maven.org/maven2/net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar",
                "jopt-simple 5.0.3", 86, 87);

        // 6) jline 2.13
        ensureLibrary(rootDir,
                "jline/jline/2.13/jline-2.13.jar",
                "https://repo1.maven.org/maven2/jline/jline/2.13/jline-2.13.jar",
                "jline 2.13", 87, 88);

        // 7) commons-lang3 3.5
        ensureLibrary(rootDir,
                "org/apache/commons/commons-lang3/3.5/commons-lang3-3.5.jar",
                "https://repo1.maven.org/maven2/org/apache/commons/commons-lang3/3.5/commons-lang3-3.5.jar",
                "commons-lang3 3.5", 88, 89);

        // 8) commons-io 2.5
        ensureLibrary(rootDir,
                "commons-io/commons-io/2.5/commons-io-2.5.jar",
                "https://repo1.maven.org/maven2/commons-io/commons-io/2.5/commons-io-2.5.jar",
                "commons-io 2.5", 89, 90);

        // 9) Trove4j 3.0.3 — Mojang
        ensureLibraryWithFallback(
                rootDir,
                "net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar",
                "Trove4j 3.0.3", 90, 91,
                MOJANG_LIBRARY_BASE_URL + "net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar",
                "https://repo1.maven.org/maven2/net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar"
        );

        // 10) Guava 21.0 — Mojang
        ensureLibrary(rootDir,
                "com/google/guava/guava/21.0/guava-21.0.jar",
                MOJANG_LIBRARY_BASE_URL + "com/google/guava/guava/21.0/guava-21.0.jar",
                "Guava 21.0", 91, 92);

        // 11) Maven Artifact/Model/Settings + Plexus Utils
        ensureLibraryWithFallback(
                rootDir,
                "org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
                "Maven Artifact 3.5.3", 92, 93,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
                "https://repo.maven.apache.org/maven2/org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar"
        );
        // With a single source URL, a failure here propagates straight out of installForge.
        ensureLibraryWithFallback(
                rootDir,
                "org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar",
                "Maven Model 3.5.3", 93, 94,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar",
                "Maven Settings 3.5.3", 94, 95,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar",
                "Plexus Utils 3.1.0", 95, 96,
                "https://repo1.maven.org/maven2/org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar"
        );

        // 12) Scala для 1.12.2: синхронизированный стек
        if ("1.12.2".equals(mcVersion)) {
            // Scala jars are handled only for 1.12.2; other versions leave the Scala folders
            // untouched.
            installScala211Stack(rootDir);
        }

        // Быстрая проверка LZMA
        Path chk = Paths.get(rootDir.getAbsolutePath(), "libraries", "lzma/lzma/0.0.1/lzma-0.0.1.jar");
        // Throws FileNotFoundException if the LZMA jar is still missing after the calls above.
        if (!Files.exists(chk)) throw new FileNotFoundException("LZMA lib not found at " + chk);
    }

    /**
     * Single-source download to <root>/libraries/<rel>. With "unknown" as the hash, an existing
     * file is accepted as it is.
     */
    private void ensureLibrary(File rootDir, String rel, String primaryUrl, String label, int p0, int p1)
            throws IOException, NoSuchAlgorithmException {
        downloadFile(primaryUrl, Paths.get(rootDir.getAbsolutePath(), "libraries", rel), "unknown", label, p0, p1);
    }

    /**
     * Tries the urls in order and stops at the first success. If all fail, the last IOException is
     * rethrown; with no urls it returns without doing anything. NoSuchAlgorithmException is not
     * caught and ends the loop at once.
     */
    private void ensureLibraryWithFallback(File rootDir, String rel, String label, int p0, int p1, String... urls)
            throws IOException, NoSuchAlgorithmException {
        Path out = Paths.get(rootDir.getAbsolutePath(), "libraries", rel);
        IOException last = null;
        for (String u : urls) {
            try {
                downloadFile(u, out, "unknown", label, p0, p1);
                return;
            } catch (IOException e) {
                last = e;
                System.err.println("WARN: " + label + " from " + u + " failed: " + e.getMessage());
            }
        }
        if (last != null) throw last;
    }

    /**
     * Same loop as ensureLibraryWithFallback, but with a path and expected hash chosen by the
     * caller.
     */
    private void downloadFileWithFallback(List<String> urls, Path out, String sha1, String name, int p0, int p1)
            throws IOException, NoSuchAlgorithmException {
        IOException last = null;
        for (String u : urls) {
            try {
                downloadFile(u, out, sha1, name, p0, p1);
                return;
            } catch (IOException e) {
                last = e;
                System.err.println("WARN: " + name + " from " + u + " failed: " + e.getMessage());
            }
        }
        if (last != null) throw last;
    }

    /**
     * The manifest is a JSON object whose keys are prefixed relative paths and whose values are
     * SHA-1 strings. Entries are filtered to allowedPrefix and optionally to listed subfolders,
     * then sorted, downloaded into rootDir and counted. A failure does not stop the loop but makes
     * the method throw at the end.
     */
    private void downloadFromGlobalManifest(String manifestUrl,
                                            String filesBaseUrl,
                                            File rootDir,
                                            String allowedPrefix,
                                            List<String> additionalFiltersUnderPrefix)
            throws IOException, NoSuchAlgorithmException {

        // A blank prefix would match every key through startsWith, so it is refused before any
        // request.
        if (allowedPrefix == null || allowedPrefix.isBlank())
            throw new IllegalArgumentException("allowedPrefix is empty");

        setStatus("Загрузка общего манифеста...");
        JsonElement root = JsonParser.parseString(fetchUrlContent(manifestUrl));
        if (!root.isJsonObject()) throw new IOException("Некорректный manifest.json (ожидался объект).");

        JsonObject obj = root.getAsJsonObject();

        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(obj.entrySet());
        // Filtering runs on a copied list, so the parsed manifest object itself stays unchanged.
        entries.removeIf(e -> !e.getKey().startsWith(allowedPrefix));

        if (additionalFiltersUnderPrefix != null && !additionalFiltersUnderPrefix.isEmpty()) {
            // The key without the prefix, with backslashes turned into slashes, must start with
            // one of the listed entries. With prefix "p/" and folders ["mods"], "p/mods/a.jar" is
            // kept and "p/config/b.cfg" dropped. The test is a plain string prefix, so "mods" also
            // keeps "p/modsx/c.jar".
            entries.removeIf(e -> {
                String rel = e.getKey().substring(allowedPrefix.length());
                rel = rel.replace("\\", "/");
                return additionalFiltersUnderPrefix.stream().noneMatch(rel::startsWith);
            });
        }

        // Sorting by key fetches files in a stable order on every run.
        entries.sort(Comparator.comparing(Map.Entry::getKey));
        // No matching keys is not an error: the method logs and returns without touching progress.
        if (entries.isEmpty()) {
            System.out.println("INFO: В глобальном манифесте нет ключей для префикса: " + allowedPrefix);
            return;
        }

        final int total = entries.size();
        int done = 0;
        int failed = 0;
        final Path rootPath = rootDir.toPath().toAbsolutePath().normalize();

        for (Map.Entry<String, JsonElement> e : entries) {
            String fullKey = e.getKey();
            // Each value is read as the file's expected SHA-1.
            String sha1 = e.getValue().getAsString();

            String rel = fullKey.substring(allowedPrefix.length());
            // Separators are made forward slashes and "../" sequences are removed. The
            // normalized-path check below then throws for any target outside rootDir.
            rel = rel.replace("\\", "/").replace("../", "").replace("..\\", "");

            Path dst = rootDir.toPath().resolve(rel);
            // The URL uses the full key, prefix included. A base without a trailing slash gets
            // one, so base B and key p/a.jar give B/p/a.jar.
            String url = (filesBaseUrl.endsWith("/") ? filesBaseUrl : filesBaseUrl + "/") + fullKey;

            // Each file gets its slice of 80..100, e.g. with 4 files the second maps to 85..90.
            // The caps at 98 and 99 keep the bar below 100 until the end.
            int p0 = 80 + (int)((double)done / total * 20);
            int p1 = 80 + (int)((double)(done + 1) / total * 20);
            done++;

            try {
                // Файлы из манифеста пишутся только внутрь папки профиля
                if (!dst.toAbsolutePath().normalize().startsWith(rootPath)) {
                    throw new IOException("путь вне папки профиля");
                }
                Files.createDirectories(dst.getParent());
                downloadFile(url, dst, sha1, "Файл: " + rel, Math.min(p0, 98), Math.min(p1, 99));
            } catch (IOException ex) {
                System.err.println("WARN: не удалось скачать " + rel + ": " + ex.getMessage());
                failed++;
            }
        }
        // Any failure fails the whole sync after every other file was tried; the message gives the
        // count, e.g. 2 of 30.
        if (failed > 0) throw new IOException("Не удалось скачать файлов профиля: " + failed + " из " + total);
        setProgress(99);
        System.out.println("INFO: Файлы для префикса " + allowedPrefix + " загружены.");
    }

    // ============ Сеть/хэш/утилиты ============

    public String fetchUrlContent(String urlString) throws IOException {
        // Reads the whole body into memory as a string. Non-2xx responses and missing bodies
        // become IOExceptions that carry the URL.
        Request request = new Request.Builder().url(urlString).build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " " + response.message() + " для " + urlString);
            if (response.body() == null) throw new IOException("Пустое тело ответа для " + urlString);
            return response.body().string();
        }
    }

    public JsonObject fetchUrlContentAsJson(String urlString) throws IOException {
        // Throws if the body is not a JSON object.
        return JsonParser.parseString(fetchUrlContent(urlString)).getAsJsonObject();
    }

    public void downloadFile(String url, Path outputPath, String expectedSha1, String fileName)
            throws IOException, NoSuchAlgorithmException {
        // Overload without progress mapping: the -1 bounds leave the bar alone and only update the
        // status text.
        downloadFileInternal(url, outputPath, expectedSha1, fileName, -1, -1);
    }

    public void downloadFile(String url, Path outputPath, String expectedSha1, String fileName, int p0, int p1)
            throws IOException, NoSuchAlgorithmException {
        downloadFileInternal(url, outputPath, expectedSha1, fileName, p0, p1);
    }

    private void downloadFileInternal(String url, Path outputPath, String expectedSha1, String fileName, int p0, int p1)
            throws IOException, NoSuchAlgorithmException {

        // An existing file that passes isShaOk is kept and no request is made. With an "unknown"
        // or blank hash, existence alone is enough.
        if (Files.exists(outputPath) && isShaOk(outputPath, expectedSha1)) {
            System.out.println("DEBUG: Уже существует и верифицирован: " + outputPath.getFileName());
            setStatus("Проверено: " + fileName);
            return;
        }

        setStatus("Скачивание: " + fileName + "...");
        System.out.println("DEBUG: Скачивание: " + fileName + " -> " + url);

        Request request = new Request.Builder().url(url).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // Non-2xx responses and empty bodies fail the download. Callers with fallbacks catch
            // this IOException and try their next URL.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Не удалось скачать " + fileName + " с " + url + ": HTTP " + response.code());
            }

            Files.createDirectories(outputPath.getParent());

            // contentLength is -1 when the server sends no length, which selects the unknown-size
            // status branch below.
            long total = response.body().contentLength();
            long read = 0;
            // Bytes go to a sibling <name>.part first, so the real path is replaced only once the
            // body has been fully written.
            Path tmp = outputPath.resolveSibling(outputPath.getFileName() + ".part");

            try (InputStream in = response.body().byteStream();
                 BufferedSink sink = Okio.buffer(Okio.sink(tmp))) {

                byte[] buf = new byte[8 * 1024];
                int r;
                while ((r = in.read(buf)) != -1) {
                    sink.write(buf, 0, r);
                    read += r;
                    if (total > 0) {
                        if (p0 >= 0 && p1 >= 0) {
                            // Maps bytes read onto p0..p1, e.g. p0=20, p1=30 and 500 of 1000 bytes
                            // gives 25. The product is computed as long, so large files do not
                            // overflow it.
                            int mapped = p0 + (int) (read * (p1 - p0) / total);
                            setProgress(mapped);
                        }
                        // A status message is posted for every chunk read, up to 8 KB each.
                        setStatus("Скачивание " + fileName + ": " + (int)(read * 100 / total) + "% (" + formatBytes(read) + " / " + formatBytes(total) + ")");
                    } else {
                        setStatus("Скачивание " + fileName + " (размер неизвестен): " + formatBytes(read));
                    }
                }
                sink.flush();
            }
            // ATOMIC_MOVE puts the finished file in place in one step, replacing any earlier copy.
            Files.move(tmp, outputPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }

        // The hash is checked after the move. On a mismatch the file is deleted, so the next run
        // downloads it again, and the actual hash goes into the message.
        if (!isShaOk(outputPath, expectedSha1)) {
            String actualSha1 = sha1(outputPath);
            Files.deleteIfExists(outputPath);
            throw new IOException("SHA1 не совпадает для " + outputPath.getFileName()
                    + ". Ожидалось: " + expectedSha1 + ", Получено: " + actualSha1);
        }
        System.out.println("DEBUG: Файл " + outputPath.getFileName() + " скачан и верифицирован.");
    }

    /**
     * With no real expected hash (null, blank, or "unknown" in any case) only existence is
     * checked. Otherwise the file's SHA-1 hex is compared ignoring case.
     */
    private boolean isShaOk(Path path, String expectedSha1) throws IOException, NoSuchAlgorithmException {
        if (expectedSha1 == null || expectedSha1.isBlank() || "unknown".equalsIgnoreCase(expectedSha1)) {
            return Files.exists(path);
        }
        return sha1(path).equalsIgnoreCase(expectedSha1);
    }

    /**
     * Installs the same helper libraries as installForge, but for every profile and with its own
     * progress range 71..91. No hashes are given, so files already present are kept, and the later
     * installForge calls for Forge profiles find them in place.
     */
    private void ensureBaselineLauncherLibs(File rootDir) throws IOException, NoSuchAlgorithmException {
        ensureLibraryWithFallback(
                rootDir,
                "org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
                "Maven Artifact 3.5.3", 71, 73,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar",
                "https://repo.maven.apache.org/maven2/org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar",
                "Maven Model 3.5.3", 73, 75,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar",
                "https://repo.maven.apache.org/maven2/org/apache/maven/maven-model/3.5.3/maven-model-3.5.3.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar",
                "Maven Settings 3.5.3", 75, 77,
                "https://repo1.maven.org/maven2/org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar",
                "https://repo.maven.apache.org/maven2/org/apache/maven/maven-settings/3.5.3/maven-settings-3.5.3.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar",
                "Plexus Utils 3.1.0", 77, 79,
                "https://repo1.maven.org/maven2/org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar",
                "https://repo.maven.apache.org/maven2/org/codehaus/plexus/plexus-utils/3.1.0/plexus-utils-3.1.0.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "com/google/guava/guava/21.0/guava-21.0.jar",
                "Guava 21.0", 79, 81,
                "https://libraries.minecraft.net/com/google/guava/guava/21.0/guava-21.0.jar",
                "https://repo1.maven.org/maven2/com/google/guava/guava/21.0/guava-21.0.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar",
                "Trove4j 3.0.3", 81, 83,
                "https://libraries.minecraft.net/net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar",
                "https://repo1.maven.org/maven2/net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar",
                "jopt-simple 5.0.3", 83, 85,
                "https://repo1.maven.org/maven2/net/sf/jopt-simple/jopt-simple/5.0.3/jopt-simple-5.0.3.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "jline/jline/2.13/jline-2.13.jar",
                "jline 2.13", 85, 87,
                "https://repo1.maven.org/maven2/jline/jline/2.13/jline-2.13.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "org/apache/commons/commons-lang3/3.5/commons-lang3-3.5.jar",
                "commons-lang3 3.5", 87, 89,
                "https://repo1.maven.org/maven2/org/apache/commons/commons-lang3/3.5/commons-lang3-3.5.jar"
        );
        ensureLibraryWithFallback(
                rootDir,
                "commons-io/commons-io/2.5/commons-io-2.5.jar",
                "commons-io 2.5", 89, 91,
                "https://repo1.maven.org/maven2/commons-io/commons-io/2.5/commons-io-2.5.jar"
        );

        // Only maven-artifact is checked at the end; the calls above already throw when a library
        // cannot be fetched from any of its sources.
        Path must = Paths.get(rootDir.getAbsolutePath(),
                "libraries/org/apache/maven/maven-artifact/3.5.3/maven-artifact-3.5.3.jar");
        if (!Files.exists(must)) {
            throw new FileNotFoundException("Не удалось положить Maven Artifact 3.5.3: " + must);
        }
    }

    /**
     * Evaluates rules in order, starting from not allowed. A matching allow grants permission,
     * while a matching disallow returns false at once, so a later allow cannot undo it. For
     * example, [allow, disallow os osx] gives false on macOS and true elsewhere. A null or empty
     * array allows.
     */
    private boolean shouldDownloadLibrary(JsonArray rules) {
        if (rules == null || rules.isEmpty()) return true;
        // macOS reports "Mac OS X", which is rewritten to "osx" so rule names such as "osx" match
        // by substring.
        String currentOsName = System.getProperty("os.name").toLowerCase().replace("mac os x", "osx");
        boolean downloadAllowed = false;

        for (JsonElement ruleElement : rules) {
            JsonObject rule = ruleElement.getAsJsonObject();
            String action = rule.get("action").getAsString();
            boolean ruleMatchesCurrentOs = true;

            if (rule.has("os")) {
                JsonObject os = rule.getAsJsonObject("os");

                String nameRule = os.has("name") ? os.get("name").getAsString() : null;
                String archRule = os.has("arch") ? os.get("arch").getAsString() : null;

                // The name test is a substring check against the lowered os.name, e.g. rule
                // "windows" matches "windows 11".
                if (nameRule != null && !currentOsName.contains(nameRule)) ruleMatchesCurrentOs = false;
                if (archRule != null) {
                    // Arch rules x86 and x64 are tested by whether os.arch contains "32" or "64";
                    // any other arch value never excludes.
                    if (archRule.equals("x86") && !System.getProperty("os.arch").contains("32")) ruleMatchesCurrentOs = false;
                    else if (archRule.equals("x64") && !System.getProperty("os.arch").contains("64")) ruleMatchesCurrentOs = false;
                }
            }

            if (ruleMatchesCurrentOs) {
                if ("allow".equals(action)) downloadAllowed = true;
                else if ("disallow".equals(action)) return false;
            }
        }
        return downloadAllowed;
    }

    /**
     * Extracts every entry except those whose name contains META-INF, overwriting existing files.
     * Each entry path goes through resolveInside, so an entry pointing outside destDir ends
     * extraction with an IOException.
     */
    private void unpackZip(Path zipPath, Path destDir) throws IOException {
        System.out.println("DEBUG: Распаковка ZIP: " + zipPath.getFileName() + " в " + destDir.toAbsolutePath());
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                if (zipEntry.getName().contains("META-INF")) continue;

                Path newFilePath = resolveInside(destDir, zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    Files.createDirectories(newFilePath);
                } else {
                    Files.createDirectories(newFilePath.getParent());
                    try (InputStream in = zipFile.getInputStream(zipEntry)) {
                        Files.copy(in, newFilePath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        System.out.println("DEBUG: Распаковка завершена: " + zipPath.getFileName());
    }

    /**
     * Normalises base and the resolved path to absolute form and requires the result to lie
     * strictly inside base. For example, "a/../b" gives base/b, while "../x" and "" are rejected.
     * An absolute rel replaces base in resolve and is rejected unless it lies under base.
     */
    private static Path resolveInside(Path base, String rel) throws IOException {
        Path baseAbs = base.toAbsolutePath().normalize();
        Path resolved = baseAbs.resolve(rel).normalize();
        if (!resolved.startsWith(baseAbs) || resolved.equals(baseAbs)) {
            throw new IOException("путь вне папки " + baseAbs + ": " + rel);
        }
        return resolved;
    }

    /**
     * Turns group:artifact:version[:classifier] into the Maven layout, e.g.
     * "org.foo:bar:1.0:natives" gives "org/foo/bar/1.0/bar-1.0-natives.jar". With fewer than three
     * parts the name is returned unchanged, and parts after the fourth are ignored.
     */
    private String nameToPath(String mavenName) {
        String[] parts = mavenName.split(":");
        if (parts.length < 3) return mavenName;
        String groupId = parts[0].replace('.', '/');
        String artifactId = parts[1];
        String version = parts[2];
        return groupId + "/" + artifactId + "/" + version + "/" + artifactId + "-" + version + (parts.length > 3 ? "-" + parts[3] : "") + ".jar";
    }

    /**
     * Streams the file in 8 KB blocks, so large files are never loaded whole. Returns 40 lowercase
     * hex characters, two per byte.
     */
    private static String sha1(Path path) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream fis = Files.newInputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Below 1024 it prints raw bytes. Otherwise the unit is the floor of the base-1024 log, e.g.
     * 1536 gives exp 1, unit K and "1.5 KB", and 5,000,000 gives exp 2 and "4.8 MB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "KMGTPE".charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    // =====================
    // Маленькие утилиты
    // =====================
    private static boolean isNonEmpty(String s) { return s != null && !s.isBlank(); }
    /**
     * Every character outside letters, digits, dot, underscore and dash becomes an underscore,
     * e.g. "My Server!" gives "My_Server_"; null or blank gives "default".
     */
    private static String toSafeId(String s) { return (s == null || s.isBlank()) ? "default" : s.replaceAll("[^a-zA-Z0-9._-]", "_"); }
    /**
     * Returns def when the key is missing or JSON null, otherwise the value read as a string.
     */
    private static String getString(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    // =====================
    // Фикс версии Forge
    // =====================
    private String pinForgeIfNeeded(String mcVersion, String forgeVersionIn) {
        // Only MC 1.12.2 is affected: a blank Forge version or one below 14.23.5.2858 is raised to
        // it. For example, "14.23.4.2705" compares lower and is replaced, while "14.23.5.2860" is
        // kept. Other MC versions pass through unchanged, null included.
        final String MIN_FORGE_1_12_2 = "14.23.5.2858";
        if ("1.12.2".equals(mcVersion)) {
            if (!isNonEmpty(forgeVersionIn) || compareVersions(forgeVersionIn, MIN_FORGE_1_12_2) < 0) {
                System.out.println("INFO: For MC 1.12.2 используем Forge " + MIN_FORGE_1_12_2 +
                        " (запрошено: " + forgeVersionIn + ")");
                return MIN_FORGE_1_12_2;
            }
        }
        return forgeVersionIn;
    }

    /**
     * Dot-separated numeric comparison with missing parts as 0. So "1.2" equals "1.2.0", and
     * "14.23.5.2847" is below "14.23.5.2858" at the fourth part. Null sorts below any string.
     */
    private int compareVersions(String a, String b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int len = Math.max(pa.length, pb.length);
        for (int i = 0; i < len; i++) {
            int ai = i < pa.length ? safeParseInt(pa[i]) : 0;
            int bi = i < pb.length ? safeParseInt(pb[i]) : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }
        return 0;
    }
    /**
     * Characters other than digits and '-' are stripped before parsing, e.g. "5a" gives 5; a part
     * that still fails to parse counts as 0.
     */
    private int safeParseInt(String s) { try { return Integer.parseInt(s.replaceAll("[^0-9-]", "")); } catch (Exception e) { return 0; } }

    // =====================
    // Полная чистка Scala-дерева
    // =====================
    private void purgeScalaLibraries(File rootDir) throws IOException {
        // Deletes both Scala trees, org/scala-lang and org/scala-lang.modules, so no jars from
        // other Scala versions remain beside the 2.11.12 set.
        Path scalaLang = Paths.get(rootDir.getAbsolutePath(), "libraries", "org", "scala-lang");
        Path scalaModules = Paths.get(rootDir.getAbsolutePath(), "libraries", "org", "scala-lang.modules");
        purgeDir(scalaLang);
        purgeDir(scalaModules);
    }

    /**
     * Collects the whole tree first, then deletes in reverse lexical order. This puts each child
     * before its parent, so folders are already empty when their turn comes. Single delete errors
     * are ignored; a missing dir does nothing.
     */
    private void purgeDir(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        System.out.println("INFO: Purging Scala libs at " + dir);
        List<Path> paths = new ArrayList<>();
        // The walk stream is closed before any deletion starts.
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.forEach(paths::add);
        }
        // Сначала файлы, потом директории
        paths.sort(Comparator.reverseOrder());
        for (Path p : paths) {
            try { Files.deleteIfExists(p); } catch (IOException ignore) {}
        }
    }

    // =====================
    // Установка согласованной связки Scala 2.11.12 для MC 1.12.2
    // =====================
    private void installScala211Stack(File rootDir) throws IOException, NoSuchAlgorithmException {
        // 0) Жёсткая зачистка «смешанных» версий
        purgeScalaLibraries(rootDir);

        // Because the purge runs first, every Forge install on 1.12.2 downloads this whole set
        // again.
        setStatus("Установка Scala 2.11...");
        System.out.println("INFO: Installing Scala 2.11 stack (library/reflect/compiler/xml/parser-combinators/actors-migration/swing)");

        // Module jars are stored locally under org/scala-lang.modules but fetched from
        // org/scala-lang/modules in the repository; the purge covers both local trees.
        final String M2 = "https://repo1.maven.org/maven2/";
        final String M2B = "https://repo.maven.apache.org/maven2/";

        // Основные компоненты
        ensureLibraryWithFallback(rootDir,
                "org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar",
                "Scala Library 2.11.12", 96, 97,
                M2 + "org/scala-lang/scala-library/2.11.12/scala-library-2.11.12.jar");

        ensureLibraryWithFallback(rootDir,
                "org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar",
                "Scala Reflect 2.11.12", 96, 97,
                M2 + "org/scala-lang/scala-reflect/2.11.12/scala-reflect-2.11.12.jar");

        // Progress ranges overlap between these calls; each one only shows the byte progress of
        // its own download.
        ensureLibraryWithFallback(rootDir,
                "org/scala-lang/scala-compiler/2.11.12/scala-compiler-2.11.12.jar",
                "Scala Compiler 2.11.12", 97, 98,
                M2 + "org/scala-lang/scala-compiler/2.11.12/scala-compiler-2.11.12.jar");

        // Модульные jar'ы для 2.11
        ensureLibraryWithFallback(rootDir,
                "org/scala-lang.modules/scala-xml_2.11/1.1.1/scala-xml_2.11-1.1.1.jar",
                "scala-xml_2.11 1.1.1", 97, 98,
                M2 + "org/scala-lang/modules/scala-xml_2.11/1.1.1/scala-xml_2.11-1.1.1.jar", M2B + "org/scala-lang/modules/scala-xml_2.11/1.1.1/scala-xml_2.11-1.1.1.jar");

        ensureLibraryWithFallback(rootDir,
                "org/scala-lang.modules/scala-parser-combinators_2.11/1.1.1/scala-parser-combinators_2.11-1.1.1.jar",
                "scala-parser-combinators_2.11 1.1.1", 97, 98,
                M2 + "org/scala-lang/modules/scala-parser-combinators_2.11/1.1.1/scala-parser-combinators_2.11-1.1.1.jar", M2B + "org/scala-lang/modules/scala-parser-combinators_2.11/1.1.1/scala-parser-combinators_2.11-1.1.1.jar");

        ensureLibraryWithFallback(rootDir,
                "org/scala-lang/scala-actors-migration_2.11/1.1.1/scala-actors-migration_2.11-1.1.1.jar",
                "scala-actors-migration_2.11 1.1.1", 98, 99,
                M2 + "org/scala-lang/scala-actors-migration_2.11/1.1.1/scala-actors-migration_2.11-1.1.1.jar", M2B + "org/scala-lang/scala-actors-migration_2.11/1.1.0/scala-actors-migration_2.11-1.1.0.jar ");

        // Swing
        ensureLibraryWithFallback(rootDir,
                "org/scala-lang.modules/scala-swing_2.11/2.1.1/scala-swing_2.11-2.1.1.jar",
                "scala-swing_2.11 2.1.1", 98, 99,
                M2 + "org/scala-lang/modules/scala-swing_2.11/2.1.1/scala-swing_2.11-2.1.1.jar", M2B + "org/scala-lang/modules/scala-swing_2.11/2.1.1/scala-swing_2.11-2.1.1.jar");
    }
}
