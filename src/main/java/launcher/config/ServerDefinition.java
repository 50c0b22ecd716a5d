/*
 * Holds one server's settings as public fields that Gson fills from catalog JSON. The field
 * initializers give defaults for keys the JSON omits. normalized repairs the object in place and
 * returns it. It turns the id into a safe token and fills blank text and download URLs with
 * built-in values. It also makes the path prefix and extra folders relative and slash-terminated,
 * and rejects a definition with no Minecraft version. legacy builds a definition in code and runs
 * it through the same step, and connectionText formats the address for display.
 */
package launcher.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ServerDefinition {

    public String id;
    public String displayName;
    public String shortDescription;
    public String minecraftVersion;
    public String forgeVersion;
    public String serverAddress;
    /**
     * connectionText leaves this port out of the displayed address.
     */
    public int serverPort = 25565;

    public int online = 0;

    public int maxOnline = 0;

    public String badgeText;

    public String previewImagePath;

    public String previewImageUrl;

    /**
     * ServerCatalogService drops definitions with this set to false before normalizing them.
     */
    public boolean enabled = true;

    public int requiredJavaMajor;

    /**
     * A JSON "download": null replaces this instance, which is why normalized checks for null.
     */
    public Download download = new Download();

    public static final class Download {
        public String minecraftVersionManifestUrl;
        public String manifestUrl;
        public String filesBaseUrl;
        public String pathPrefix;

        public List<String> additionalFolders = new ArrayList<>();
    }

    public static ServerDefinition legacy(String id, String displayName, String minecraftVersion, String forgeVersion) {
        ServerDefinition server = new ServerDefinition();
        server.id = id;
        server.displayName = displayName;
        server.shortDescription = "Сервер Brightvale";
        server.minecraftVersion = minecraftVersion;
        server.forgeVersion = forgeVersion;
        server.badgeText = "•";
        server.serverAddress = "brightvale.example";
        server.download.manifestUrl = "https://brightvale.example/updates/manifest.json";
        server.download.filesBaseUrl = "https://brightvale.example/updates/";
        // Set from the sanitized id, matching what normalized would derive when the prefix is
        // blank.
        server.download.pathPrefix = safeId(id) + "/";
        return server.normalized();
    }

    public ServerDefinition normalized() {
        // Example: "My Server!" becomes "my_server_".
        id = safeId(id);
        if (displayName == null || displayName.isBlank()) {
            displayName = id;
        }
        if (shortDescription == null) {
            shortDescription = "";
        }
        if (minecraftVersion == null || minecraftVersion.isBlank()) {
            // id and displayName have already been rewritten when this throws.
            throw new IllegalArgumentException("В конфиге сервера '" + id + "' отсутствует minecraftVersion");
        }
        // An out-of-range port, such as 0 or 70000, falls back to 25565.
        if (serverPort <= 0 || serverPort > 65535) {
            serverPort = 25565;
        }

        if (badgeText == null || badgeText.isBlank()) {
            badgeText = "•";
        }
        if (previewImagePath == null) {
            previewImagePath = "";
        }

        if (download == null) {
            download = new Download();
        }
        if (download.manifestUrl == null || download.manifestUrl.isBlank()) {
            download.manifestUrl = "https://brightvale.example/updates/manifest.json";
        }
        if (download.filesBaseUrl == null || download.filesBaseUrl.isBlank()) {
            download.filesBaseUrl = "https://brightvale.example/updates/";
        }
        if (download.pathPrefix == null || download.pathPrefix.isBlank()) {
            download.pathPrefix = id + "/";
        }
        // Example: "packs\main" becomes "packs/main/".
        download.pathPrefix = download.pathPrefix.replace('\\', '/');
        if (!download.pathPrefix.endsWith("/")) {
            download.pathPrefix += "/";
        }

        if (download.additionalFolders == null) {
            download.additionalFolders = new ArrayList<>();
        }
        List<String> sanitized = new ArrayList<>();
        for (String folder : download.additionalFolders) {
            if (folder == null || folder.isBlank()) {
                continue;
            }
            // Example: "..\mods" becomes "../mods", then "mods", then "mods/" below.
            String value = folder.replace('\\', '/').replace("../", "").replace("..", "");
            while (value.startsWith("/")) {
                value = value.substring(1);
            }
            if (!value.isBlank() && !value.endsWith("/")) {
                value += "/";
            }
            // Values that match after cleaning are kept once, in their first-seen order.
            if (!value.isBlank() && !sanitized.contains(value)) {
                sanitized.add(value);
            }
        }
        download.additionalFolders = sanitized;
        return this;
    }

    public String connectionText() {
        if (serverAddress == null || serverAddress.isBlank()) {
            return "";
        }
        // A non-default port is appended, so port 25566 shows as address:25566.
        return serverPort == 25565 ? serverAddress : serverAddress + ":" + serverPort;
    }

    private static String safeId(String value) {
        if (value == null || value.isBlank()) {
            return "server";
        }
        // Locale.ROOT keeps the lowercasing the same on every system locale. Each character
        // outside a-z, 0-9, dot, underscore and hyphen becomes an underscore.
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }
}
