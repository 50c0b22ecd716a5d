/*
 * Sends a login and password to the site's authentication endpoint as a JSON POST, and returns the
 * raw response body on HTTP 200 or null otherwise. Each failure path stores a readable reason in
 * lastMessage, so a caller reads getLastMessage() right after a null result. The next authenticate
 * call clears that reason. The success body is then passed to getLoggedInUsername and
 * getLoggedInUUID, which both pull one top-level string through the same lenient field parser.
 */
package launcher.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Вход через сайт: POST логина и пароля в JSON, в ответ имя и UUID. */
public class AuthClient {

    private static final String AUTH_URL = "https://aurora-realm.example/auth.php";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client serves every call. Connecting gives up after 10 seconds and reading the response
     * after 15, and either timeout ends up in the IOException branch.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private String lastMessage;

    /** Возвращает JSON ответа при успехе, иначе null (причина в getLastMessage()). */
    public String authenticate(String username, String password) {
        // Reset first, so a message from an earlier failed attempt is never reported for this one.
        lastMessage = null;
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        Request request = new Request.Builder().url(AUTH_URL).post(RequestBody.create(body.toString(), JSON)).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // A missing body becomes an empty string so field() below always gets a string. An
            // empty or non-object body then yields null there.
            String text = response.body() == null ? "" : response.body().string();
            if (response.code() == 200) {
                return text;
            }
            // On refusal the server's own "message" is preferred. For example, a 401 with no
            // parsable message gives "Ошибка входа (HTTP 401)."
            String message = field(text, "message");
            lastMessage = message != null ? message : "Ошибка входа (HTTP " + response.code() + ").";
            System.err.println("WARN: вход отклонён: " + lastMessage);
            return null;
        } catch (IOException e) {
            lastMessage = "Сервер авторизации недоступен: " + e.getMessage();
            System.err.println("WARN: " + lastMessage);
            return null;
        }
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getLoggedInUsername(String json) {
        return field(json, "username");
    }

    public String getLoggedInUUID(String json) {
        return field(json, "uuid");
    }

    /**
     * Returns null instead of throwing for malformed JSON, a non-object root, a missing key or
     * JSON null. A value that is an object or array makes getAsString throw, and the catch turns
     * that into null too.
     */
    private static String field(String json, String name) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return null;
            JsonElement value = root.getAsJsonObject().get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
