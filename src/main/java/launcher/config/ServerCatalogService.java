/*
 * Builds the server list by trying four sources in order: a remote JSON index, a cache of the last
 * non-empty remote result, an index in the config folder, and finally an empty list. On
 * construction it copies default files from the classpath into the config folder, but only where
 * no file exists yet, so local edits are kept. Each index entry either embeds a server or names a
 * separate file, which is resolved against the index's URL or folder. Every source is filtered to
 * enabled servers, passed through ServerDefinition.normalized and sorted by display name. A bad
 * entry is logged and skipped without failing the rest.
 */
package launcher.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import launcher.util.GameDirectory;

public final class ServerCatalogService {

    /**
     * Pretty printing only affects the cache file written by saveCache.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path configDir = GameDirectory.configDir();
    /**
     * This settings file is itself one of the copied defaults, so on a fresh install loadSettings
     * reads the bundled copy.
     */
    private final Path settingsPath = configDir.resolve("server-catalog.json");

    public ServerCatalogService() {
        // Runs before any load, so loadSettings and the local fallback find their files on first
        // start.
        installBundledDefaults();
    }

    public List<ServerDefinition> loadServers() {
        Settings settings = loadSettings();

        // withDefaults replaces catalogUrl only when it is null, so an explicitly blank value in
        // the settings file skips the remote step.
        if (settings.catalogUrl != null && !settings.catalogUrl.isBlank()) {
            try {
                List<ServerDefinition> remote = readRemoteIndex(settings.catalogUrl, settings);
                // An empty remote result is neither cached nor returned; control falls through to
                // the cache.
                if (!remote.isEmpty()) {
                    // The cache is written only here, so it always holds the last non-empty remote
                    // list.
                    saveCache(settings, remote);
                    return remote;
                }
            } catch (Exception e) {
                System.err.println("WARN: удалённый каталог серверов недоступен: " + e.getMessage());
            }
        }

        try {
            // readCache returns an empty list when no cache file exists, so a first offline start
            // goes on to the bundled index.
            List<ServerDefinition> cached = readCache(settings);
            if (!cached.isEmpty()) {
                return cached;
            }
        } catch (Exception e) {
            System.err.println("WARN: кэш серверов повреждён: " + e.getMessage());
        }

        try {
            // resolveInConfig can throw IllegalArgumentException for a path outside config, and
            // the catch below handles it.
            List<ServerDefinition> local = readLocalIndex(resolveInConfig(settings.bundledCatalog));
            if (!local.isEmpty()) {
                return local;
            }
        } catch (Exception e) {
            System.err.println("ERROR: локальный каталог серверов не загружен: " + e.getMessage());
        }

        return new ArrayList<>();
    }

    private void installBundledDefaults() {
        copyDefaultIfAbsent("/defaults/config/server-catalog.json", settingsPath);
        copyDefaultIfAbsent("/defaults/config/servers/index.json", configDir.resolve("servers/index.json"));
        copyDefaultIfAbsent("/defaults/config/servers/tmcraft.json", configDir.resolve("servers/tmcraft.json"));
        copyDefaultIfAbsent("/defaults/config/servers/vanilla.json", configDir.resolve("servers/vanilla.json"));
        copyDefaultIfAbsent("/defaults/config/servers/example-new-server.json", configDir.resolve("servers/example-new-server.json"));
    }

    private void copyDefaultIfAbsent(String resourcePath, Path target) {
        try {
            // An existing file is never overwritten, so local changes survive restarts.
            if (Files.isRegularFile(target)) {
                return;
            }
            Files.createDirectories(target.getParent());
            try (InputStream in = ServerCatalogService.class.getResourceAsStream(resourcePath)) {
                // A resource missing from the classpath is skipped quietly, and the target stays
                // absent.
                if (in != null) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (Exception e) {
            System.err.println("WARN: не удалось подготовить " + target + ": " + e.getMessage());
        }
    }

    private Settings loadSettings() {
        Settings defaults = Settings.defaults();
        if (!Files.isRegularFile(settingsPath)) {
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(settingsPath, StandardCharsets.UTF_8)) {
            Settings settings = GSON.fromJson(reader, Settings.class);
            // Gson returns null for an empty file, which gets the full defaults. Otherwise only
            // the missing or invalid fields are filled in.
            return settings == null ? defaults : settings.withDefaults();
        } catch (Exception e) {
            System.err.println("WARN: server-catalog.json не прочитан: " + e.getMessage());
            return defaults;
        }
    }

    private List<ServerDefinition> readRemoteIndex(String indexUrl, Settings settings) throws Exception {
        URI uri = URI.create(indexUrl);
        String json = readHttp(uri.toURL(), settings);
        CatalogIndex index = GSON.fromJson(json, CatalogIndex.class);
        // A relative config entry resolves against the index URI. For example, config
        // "vanilla.json" under an index at a/servers/index.json becomes a/servers/vanilla.json.
        return loadEntries(index, uri, null, settings);
    }

    private List<ServerDefinition> readLocalIndex(Path indexPath) throws Exception {
        if (!Files.isRegularFile(indexPath)) {
            throw new IOException("Файл не найден: " + indexPath);
        }
        try (Reader reader = Files.newBufferedReader(indexPath, StandardCharsets.UTF_8)) {
            CatalogIndex index = GSON.fromJson(reader, CatalogIndex.class);
            // With remoteBase null, loadEntries never calls readHttp, so the default timeouts are
            // never used here.
            return loadEntries(index, null, indexPath.getParent(), Settings.defaults());
        }
    }

    private List<ServerDefinition> readCache(Settings settings) throws Exception {
        Path cache = resolveInConfig(settings.cacheFile);
        if (!Files.isRegularFile(cache)) {
            return new ArrayList<>();
        }
        try (Reader reader = Files.newBufferedReader(cache, StandardCharsets.UTF_8)) {
            CachedCatalog cached = GSON.fromJson(reader, CachedCatalog.class);
            // Cached entries get the same enabled filter, normalization and sort as fresh ones.
            return normalize(cached == null ? null : cached.servers);
        }
    }

    private void saveCache(Settings settings, List<ServerDefinition> servers) {
        try {
            Path cache = resolveInConfig(settings.cacheFile);
            Files.createDirectories(cache.getParent());
            CachedCatalog data = new CachedCatalog();
            data.servers = servers;
            // CREATE with TRUNCATE_EXISTING replaces the whole previous cache.
            try (Writer writer = Files.newBufferedWriter(
                    cache,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            System.err.println("WARN: не удалось сохранить кэш серверов: " + e.getMessage());
        }
    }

    private List<ServerDefinition> loadEntries(CatalogIndex index, URI remoteBase, Path localBase, Settings settings) throws Exception {
        // An index without a servers key yields an empty list, which sends loadServers on to its
        // next source.
        if (index == null || index.servers == null) {
            return new ArrayList<>();
        }

        List<ServerDefinition> servers = new ArrayList<>();
        for (Entry entry : index.servers) {
            try {
                ServerDefinition server;
                // An embedded server wins when an entry has both server and config.
                if (entry.server != null) {
                    server = entry.server;
                } else if (entry.config != null && !entry.config.isBlank()) {
                    if (remoteBase != null) {
                        URI target = remoteBase.resolve(entry.config);
                        server = GSON.fromJson(readHttp(target.toURL(), settings), ServerDefinition.class);
                    } else {
                        Path config = localBase.resolve(entry.config).normalize();
                        // The config path must stay inside the index's folder. For example,
                        // "../other.json" from servers/index.json normalizes to a path outside
                        // servers/, throws, and only that entry is skipped.
                        if (!config.startsWith(localBase.normalize())) {
                            throw new IOException("Недопустимый путь " + entry.config);
                        }
                        try (Reader reader = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
                            server = GSON.fromJson(reader, ServerDefinition.class);
                        }
                    }
                } else {
                    // An entry with neither field is dropped without a warning.
                    server = null;
                }

                if (server != null && server.enabled) {
                    // normalized throws when minecraftVersion is missing; the catch below then
                    // drops just this entry.
                    servers.add(server.normalized());
                }
            } catch (Exception e) {
                System.err.println("WARN: пропущен некорректный сервер из каталога: " + e.getMessage());
            }
        }

        // displayName is non-null after normalized. Natural String order is case-sensitive, so
        // "Zeta" sorts before "alpha".
        servers.sort(Comparator.comparing(server -> server.displayName));
        return servers;
    }

    private List<ServerDefinition> normalize(List<ServerDefinition> source) {
        List<ServerDefinition> servers = new ArrayList<>();
        if (source == null) {
            return servers;
        }
        for (ServerDefinition server : source) {
            try {
                if (server != null && server.enabled) {
                    servers.add(server.normalized());
                }
            } catch (Exception e) {
                System.err.println("WARN: неверный кэш сервера: " + e.getMessage());
            }
        }
        servers.sort(Comparator.comparing(server -> server.displayName));
        return servers;
    }

    private String readHttp(URL url, Settings settings) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Both timeouts are positive: the defaults are 5000 and 10000 ms, and withDefaults
        // replaces any value of zero or less.
        connection.setConnectTimeout(settings.connectTimeoutMs);
        connection.setReadTimeout(settings.readTimeoutMs);
        connection.setRequestProperty("User-Agent", "Brightvale-Launcher/1.3.2");
        connection.setRequestProperty("Accept", "application/json");

        // getResponseCode sends the request. Redirects that HttpURLConnection does not follow
        // itself, such as a change of protocol, arrive here as 3xx and are rejected.
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " для " + url);
        }

        try (InputStream in = connection.getInputStream()) {
            // The whole body is read into memory and decoded as UTF-8, whatever charset the
            // response declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private Path resolveInConfig(String relative) {
        // Example: "\config\servers\index.json" becomes "/config/servers/index.json", then
        // "config/servers/index.json", then "servers/index.json" under configDir.
        String path = relative == null || relative.isBlank() ? "servers/index.json" : relative.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith("config/")) {
            path = path.substring("config/".length());
        }
        Path resolved = configDir.resolve(path).normalize();
        // A relative path that climbs out through ".." ends up outside configDir and is rejected.
        if (!resolved.startsWith(configDir.normalize())) {
            throw new IllegalArgumentException("Путь выходит за config: " + relative);
        }
        return resolved;
    }

    /**
     * Filled by Gson from server-catalog.json; field names match the JSON keys.
     */
    private static final class Settings {
        String catalogUrl;
        String bundledCatalog;
        String cacheFile;
        int connectTimeoutMs;
        int readTimeoutMs;

        static Settings defaults() {
            Settings settings = new Settings();
            settings.catalogUrl = "https://brightvale.example/updates/servers/index.json";
            settings.bundledCatalog = "servers/index.json";
            settings.cacheFile = "cache/servers.json";
            settings.connectTimeoutMs = 5000;
            settings.readTimeoutMs = 10000;
            return settings;
        }

        /**
         * Mutates and returns this instance. A missing timeout key parses as 0 and is replaced
         * like a negative one.
         */
        Settings withDefaults() {
            Settings fallback = defaults();
            if (catalogUrl == null) {
                catalogUrl = fallback.catalogUrl;
            }
            if (bundledCatalog == null || bundledCatalog.isBlank()) {
                bundledCatalog = fallback.bundledCatalog;
            }
            if (cacheFile == null || cacheFile.isBlank()) {
                cacheFile = fallback.cacheFile;
            }
            if (connectTimeoutMs <= 0) {
                connectTimeoutMs = fallback.connectTimeoutMs;
            }
            if (readTimeoutMs <= 0) {
                readTimeoutMs = fallback.readTimeoutMs;
            }
            return this;
        }
    }

    private static final class CatalogIndex {
        List<Entry> servers;
    }

    /**
     * One item of an index: a config path to a separate server file, or an embedded server.
     */
    private static final class Entry {
        String config;
        ServerDefinition server;
    }

    /**
     * Shape of the cache file written by saveCache and read by readCache.
     */
    private static final class CachedCatalog {
        List<ServerDefinition> servers;
    }
}
