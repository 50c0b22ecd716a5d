/*
 * Runs a local CONNECT proxy that redirects tunnels for hosts in HOSTS to an HTTPS server on
 * loopback and passes other hosts through as a plain byte tunnel. The constructor builds the game
 * files in memory first. start loads the key store, starts the HTTPS server and then the proxy,
 * and stop closes both and the shared daemon pool. Sign-in, catalog and launcher-update hosts are
 * answered from the data folder; any other host is answered from the in-memory map keyed by host
 * plus path, and a missing entry gives 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Заглушка веба для машин без доступа к сайтам игры и лаунчера.
 * Локальный HTTPS-прокси (CONNECT): обслуживаемые хосты уходят на HTTPS-сервер JDK на loopback
 * с самоподписанным сертификатом из stubs/standin.p12, остальные хосты туннелируются без изменений.
 * Отдаёт: манифест версий, клиенты, библиотеки, натив-библиотеки и ассеты игры (заглушки, SHA-1 настоящие),
 * Forge universal, каталог серверов и файлы профилей из папки данных, версию и JAR лаунчера, вход по accounts.txt.
 * Запуск: java standin.StandInWeb [порт, 3128] [папка данных, stubs/web].
 */
public final class StandInWeb {

    static final List<String> HOSTS = List.of(
            "piston-meta.mojang.com", "libraries.minecraft.net", "resources.download.minecraft.net",
            "maven.minecraftforge.net", "files.minecraftforge.net",
            "brightvale.example", "updates.example", "launcher-updates.example", "aurora-realm.example");

    private static final String META = "https://piston-meta.mojang.com";
    private static final String LIBS = "https://libraries.minecraft.net/";
    private static final String FORGE = "net/minecraftforge/forge/1.12.2-14.23.5.2858/forge-1.12.2-14.23.5.2858-universal.jar";

    private final Path data;
    private final Map<String, byte[]> files = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-web");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket proxy;
    private HttpsServer https;

    public StandInWeb(Path data) throws Exception {
        this.data = data;
        generateGame();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3128;
        StandInWeb web = new StandInWeb(Paths.get(args.length > 1 ? args[1] : "stubs/web"));
        System.out.println("INFO: заглушка веба: прокси на 127.0.0.1:" + web.start(port));
        Thread.currentThread().join();
    }

    /** Запускает прокси на порту (0 — любой свободный) и возвращает его порт. */
    public int start(int port) throws Exception {
        String keystore = System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        https.start();

        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    pool.execute(() -> tunnel(client));
                } catch (IOException ignored) {
                }
            }
        });
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        https.stop(0);
        pool.shutdownNow();
    }

    // ===== прокси =====

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String[] request = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) {
                // заголовки CONNECT не нужны
            }
            if (request.length < 2 || !"CONNECT".equals(request[0])) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int colon = request[1].lastIndexOf(':');
            String host = request[1].substring(0, colon);
            try (Socket upstream = HOSTS.contains(host)
                    ? new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())
                    : new Socket(host, Integer.parseInt(request[1].substring(colon + 1)))) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pool.execute(() -> {
                    try {
                        upstream.getInputStream().transferTo(c.getOutputStream());
                    } catch (IOException ignored) {
                    }
                    close(c);
                });
                in.transferTo(upstream.getOutputStream());
            }
        } catch (Exception e) {
            // соединение закрыто одной из сторон
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') sb.append((char) b);
        }
        if (b == -1 && sb.length() == 0) throw new IOException("соединение закрыто");
        return sb.toString();
    }

    // ===== HTTPS =====

    private void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        try {
            if ("aurora-realm.example".equals(host)) {
                if ("/auth.php".equals(path) && "POST".equals(ex.getRequestMethod())) {
                    String account = login(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    code = account == null ? 403 : 200;
                    body = (account == null ? "{\"message\": \"Неверный логин или пароль.\"}" : account).getBytes(StandardCharsets.UTF_8);
                } else {
                    body = "<html><body><h1>Регистрация (заглушка)</h1></body></html>".getBytes(StandardCharsets.UTF_8);
                }
            } else if ("brightvale.example".equals(host) || "updates.example".equals(host)) {
                body = "/updates/manifest.json".equals(path) ? manifest() : readData(path);
            } else if ("launcher-updates.example".equals(host)) {
                Path jar = data.resolve("files/launcher.jar");
                body = "/files/launcher.jar".equals(path) && !Files.isRegularFile(jar)
                        ? Files.readAllBytes(Paths.get("target/launcher.jar")) : readData(path);
            } else {
                body = files.get(host + path);
            }
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            code = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("INFO: заглушка веба: " + ex.getRequestMethod() + " https://" + host + path + " -> " + code);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] readData(String path) throws IOException {
        Path file = data.resolve(path.substring(1)).normalize();
        return file.startsWith(data.normalize()) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** Ключ — путь файла под updates/ (префикс профиля + относительный путь), значение — его SHA-1. */
    private byte[] manifest() throws Exception {
        Path root = data.resolve("updates");
        Map<String, String> entries = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                String key = root.relativize(p).toString().replace('\\', '/');
                if (!key.startsWith("servers/") && !key.equals("manifest.json")) {
                    entries.put(key, sha1(Files.readAllBytes(p)));
                }
            }
        }
        StringBuilder sb = new StringBuilder("{");
        entries.forEach((k, v) -> sb.append(sb.length() > 1 ? ",\n" : "\n").append("  \"").append(k).append("\": \"").append(v).append('"'));
        return sb.append("\n}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private String login(String json) throws IOException {
        String username = jsonField(json, "username");
        String password = jsonField(json, "password");
        for (String line : Files.readAllLines(data.resolve("accounts.txt"), StandardCharsets.UTF_8)) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 2 && !line.startsWith("#") && account[0].equalsIgnoreCase(username) && account[1].equals(password)) {
                UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + account[0]).getBytes(StandardCharsets.UTF_8));
                return "{\"username\": \"" + account[0] + "\", \"uuid\": \"" + uuid + "\"}";
            }
        }
        return null;
    }

    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    // ===== файлы игры =====

    private void generateGame() throws Exception {
        byte[] mainClass = classBytes("net/minecraft/client/main/Main.class");
        StringBuilder libs = new StringBuilder("[");
        libs.append(library("com.mojang:standin-core:1.0", null)).append(',');
        libs.append(library("com.mojang:standin-text:1.0", null)).append(',');
        libs.append(library("ca.weblite:java-objc-bridge:1.0.0", "[{\"action\": \"allow\", \"os\": {\"name\": \"osx\"}}]")).append(',');
        String natives = "org/lwjgl/lwjgl/lwjgl-platform/2.9.4/lwjgl-platform-2.9.4-natives-";
        libs.append("{\"name\": \"org.lwjgl.lwjgl:lwjgl-platform:2.9.4\", \"downloads\": {\"classifiers\": {")
            .append("\"natives-linux\": ").append(artifact(LIBS, natives + "linux.jar", zip("liblwjgl.so", "ELF stand-in"))).append(", ")
            .append("\"natives-windows\": ").append(artifact(LIBS, natives + "windows.jar", zip("lwjgl.dll", "MZ stand-in"))).append(", ")
            .append("\"natives-osx\": ").append(artifact(LIBS, natives + "osx.jar", zip("liblwjgl.dylib", "Mach-O stand-in"))).append("}}, ")
            .append("\"natives\": {\"linux\": \"natives-linux\", \"windows\": \"natives-windows\", \"osx\": \"natives-osx\"}}");
        libs.append(']');

        StringBuilder versions = new StringBuilder();
        String[][] list = {{"1.21", "17"}, {"1.21.1", "17"}, {"1.20.1", "5"}, {"1.12.2", "1.12"}};
        for (String[] v : list) {
            String assets = "{\"objects\": {"
                    + asset("minecraft/lang/ru_ru.lang", v[0]) + ", " + asset("minecraft/sounds/ambient.ogg", v[0]) + "}}";
            String assetIndex = artifact(META, "v1/packages/" + sha1(bytes(assets)) + "/" + v[1] + ".json", bytes(assets));
            String client = artifact(META, "v1/objects/" + sha1(mainClass) + "/client.jar", zip("net/minecraft/client/main/Main.class", mainClass));
            // Each version JSON carries only id, type, mainClass, assets, assetIndex, the client
            // download and libraries. The public version files also hold the game's launch
            // arguments, as minecraftArguments or arguments.
            String json = "{\"id\": \"" + v[0] + "\", \"type\": \"release\", \"mainClass\": \"net.minecraft.client.main.Main\", "
                    + "\"assets\": \"" + v[1] + "\", \"assetIndex\": " + assetIndex.replaceFirst("\\{", "{\"id\": \"" + v[1] + "\", ")
                    + ", \"downloads\": {\"client\": " + client + "}, \"libraries\": " + libs + "}";
            String url = META + "/v1/packages/" + sha1(bytes(json)) + "/" + v[0] + ".json";
            files.put(url.substring("https://".length()), bytes(json));
            versions.append(versions.length() > 0 ? ", " : "").append("{\"id\": \"").append(v[0])
                    .append("\", \"type\": \"release\", \"url\": \"").append(url).append("\"}");
        }
        // The version list names only the latest release and gives each version just id, type and
        // url. The public version manifest also names the latest snapshot and gives each version's
        // time and releaseTime.
        files.put("piston-meta.mojang.com/mc/game/version_manifest.json",
                bytes("{\"latest\": {\"release\": \"1.21\"}, \"versions\": [" + versions + "]}"));

        // то, что UpdateManager берёт у Mojang и Forge для 1.12.2
        put(LIBS + "net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar",
                zip("net/minecraft/launchwrapper/Launch.class", classBytes("net/minecraft/launchwrapper/Launch.class")));
        for (String rel : new String[] {"lzma/lzma/0.0.1/lzma-0.0.1.jar", "com/google/guava/guava/21.0/guava-21.0.jar",
                "net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar", "javax/vecmath/vecmath/1.5.2/vecmath-1.5.2.jar"}) {
            put(LIBS + rel, zip("standin.txt", "stand-in " + rel));
        }
        byte[] forge = zip("standin.txt", "stand-in Forge universal 1.12.2-14.23.5.2858");
        put("https://maven.minecraftforge.net/" + FORGE, forge);
        put("https://files.minecraftforge.net/maven/" + FORGE, forge);
    }

    private String library(String name, String rules) throws Exception {
        String[] a = name.split(":");
        String path = a[0].replace('.', '/') + "/" + a[1] + "/" + a[2] + "/" + a[1] + "-" + a[2] + ".jar";
        return "{\"name\": \"" + name + "\", \"downloads\": {\"artifact\": " + artifact(LIBS, path, zip("standin.txt", name)) + "}"
                + (rules == null ? "" : ", \"rules\": " + rules) + "}";
    }

    private String asset(String name, String version) throws Exception {
        byte[] content = bytes("stand-in asset " + name + " " + version);
        String hash = sha1(content);
        files.put("resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, content);
        return "\"" + name + "\": {\"hash\": \"" + hash + "\", \"size\": " + content.length + "}";
    }

    private String artifact(String base, String path, byte[] content) throws Exception {
        String url = base + (base.endsWith("/") ? "" : "/") + path;
        put(url, content);
        return "{\"path\": \"" + path + "\", \"url\": \"" + url + "\", \"sha1\": \"" + sha1(content) + "\", \"size\": " + content.length + "}";
    }

    private void put(String url, byte[] content) {
        files.put(url.substring("https://".length()), content);
    }

    private static byte[] classBytes(String resource) throws IOException {
        try (InputStream in = StandInWeb.class.getResourceAsStream("/" + resource)) {
            return in.readAllBytes();
        }
    }

    private static byte[] zip(String entry, Object content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry(entry);
            e.setTime(315532800000L);
            zip.putNextEntry(e);
            zip.write(content instanceof byte[] ? (byte[]) content : bytes(content.toString()));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String sha1(byte[] content) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
