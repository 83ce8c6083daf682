/*
 * Stand-in for the vendor's REST services, which no machine here reaches: accounts, promotions,
 * in-app transactions and the app families of the menu and of About. A plain JDK HTTP server on
 * 127.0.0.1 at a free port. Accounts, tokens and transactions live in memory; promotions, app
 * families, pages and images come from vendor/vendor.json and vendor/images/ on the classpath.
 * The library reaches it when the system property massdk.services.url holds url().
 */
package vendor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class VendorServices {
    private final HttpServer server;
    private final JsonObject data;
    /** Accounts by app hash and login. */
    private final Map<String, JsonObject> accounts = new HashMap<>();
    /** Accounts by access token. */
    private final Map<String, JsonObject> tokens = new HashMap<>();
    /** Every purchase saved by any account. */
    private final Set<String> purchases = new HashSet<>();

    private VendorServices() throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(resource("vendor.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                answer(exchange, 400, result(400, "Bad request: " + e.getMessage()));
            }
        });
        server.start();
    }

    public static VendorServices start() throws IOException {
        return new VendorServices();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String[] parts = path.split("/");
        JsonObject body = exchange.getRequestMethod().equals("GET") ? new JsonObject()
                : JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject account = tokens.get(token(exchange));
        if (path.equals("accounts/register")) {
            if (missing(body, "app", "login", "email", "passwordHash")) {
                answer(exchange, 400, result(1, "Missing field"));
            } else if (accounts.containsKey(key(body))) {
                answer(exchange, 409, result(2, "Login " + text(body, "login") + " is already taken"));
            } else {
                body.addProperty("verified", false);
                body.add("purchases", new JsonArray());
                accounts.put(key(body), body);
                answer(exchange, 200, result(0, "Registered"));
            }
        } else if (path.equals("accounts/login")) {
            JsonObject known = accounts.get(key(body));
            if (known == null || !text(known, "passwordHash").equalsIgnoreCase(text(body, "passwordHash"))) {
                answer(exchange, 401, result(3, "Wrong login or password"));
            } else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, known);
                JsonObject login = new JsonObject();
                login.addProperty("tokenType", "Bearer");
                login.addProperty("accessToken", token);
                answer(exchange, 200, login);
            }
        } else if (path.equals("accounts/reset_password")) {
            if (accounts.containsKey(key(body))) {
                answer(exchange, 200, result(0, "A new password was sent to the e-mail of " + text(body, "login")));
            } else {
                answer(exchange, 404, result(6, "Unknown login"));
            }
        } else if (path.startsWith("accounts/") && account == null) {
            answer(exchange, 401, result(4, "Not authorized"));
        } else if (path.equals("accounts/")) {
            JsonObject info = new JsonObject();
            for (String field : new String[]{"login", "name", "language", "email", "verified"}) {
                info.add(field, account.get(field));
            }
            answer(exchange, 200, info);
        } else if (path.equals("accounts/update")) {
            for (String field : new String[]{"name", "language"}) {
                if (body.has(field)) {
                    account.add(field, body.get(field));
                }
            }
            answer(exchange, 200, result(0, "Updated"));
        } else if (path.equals("accounts/change_password")) {
            if (!text(account, "passwordHash").equalsIgnoreCase(text(body, "passwordHash"))) {
                answer(exchange, 403, result(5, "Wrong password"));
            } else {
                account.addProperty("passwordHash", text(body, "newPasswordHash"));
                answer(exchange, 200, result(0, "Password changed"));
            }
        } else if (path.equals("inapps/add_transaction")) {
            if (account == null) {
                answer(exchange, 401, result(4, "Not authorized"));
            } else if (missing(body, "purchase")) {
                answer(exchange, 400, result(1, "Missing field"));
            } else if (!purchases.add(text(body, "purchase"))) {
                answer(exchange, 200, result(16, "The purchase is already registered"));
            } else {
                account.getAsJsonArray("purchases").add(text(body, "purchase"));
                answer(exchange, 200, result(0, "Transaction saved"));
            }
        } else if (path.startsWith("v2/promotions/") && parts.length == 4) {
            JsonArray promotions = data.getAsJsonObject("promotions").has(parts[2] + "/" + parts[3])
                    ? data.getAsJsonObject("promotions").getAsJsonArray(parts[2] + "/" + parts[3]).deepCopy() : new JsonArray();
            boolean registered = account != null && account.getAsJsonArray("purchases").size() > 0;
            for (JsonElement element : promotions) {
                JsonObject promotion = element.getAsJsonObject();
                absolute(promotion.getAsJsonObject("smallBanner"), "url");
                absolute(promotion.getAsJsonObject("bigBanner"), "url");
                JsonArray urls = new JsonArray();
                for (JsonElement relative : promotion.getAsJsonArray("registrationUrls")) {
                    urls.add(url() + relative.getAsString());
                }
                promotion.add("registrationUrls", registered ? urls : new JsonArray());
            }
            answer(exchange, 200, promotions);
        } else if (path.startsWith("apps/") && parts.length == 4 && data.has(parts[1])) {
            JsonArray families = data.getAsJsonArray(parts[1]).deepCopy();
            for (JsonElement family : families) {
                for (JsonElement app : family.getAsJsonObject().getAsJsonArray("apps")) {
                    absolute(app.getAsJsonObject(), "iconUrl");
                }
            }
            answer(exchange, 200, families);
        } else if (path.startsWith("pages/") && data.getAsJsonObject("pages").has(parts[1])) {
            send(exchange, 200, "text/html", data.getAsJsonObject("pages").get(parts[1]).getAsString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("images/") && resource("images/" + parts[1]) != null) {
            try (InputStream image = resource("images/" + parts[1])) {
                send(exchange, 200, "image/png", image.readAllBytes());
            }
        } else {
            answer(exchange, 404, result(404, "Not found: " + path));
        }
    }

    private static InputStream resource(String name) {
        return VendorServices.class.getClassLoader().getResourceAsStream("vendor/" + name);
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization == null ? "" : authorization.substring(authorization.indexOf(' ') + 1);
    }

    private static String key(JsonObject body) {
        return text(body, "app") + "/" + text(body, "login");
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
    }

    private static boolean missing(JsonObject body, String... fields) {
        for (String field : fields) {
            if (text(body, field).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void absolute(JsonObject object, String field) {
        if (object.has(field)) {
            object.addProperty(field, url() + text(object, field));
        }
    }

    private static JsonObject result(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        return result;
    }

    private static void answer(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
