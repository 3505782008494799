package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the identity / sign-in API at https://identity.example/api/identity/ACTION, on the
 * HTTPS download host. "register" keeps the account it is sent and refuses a callsign already
 * registered (restoring is how that account comes back); "login" returns it when callsign,
 * DMR ID and password match, and refuses otherwise; "status" reports the account's activation,
 * which this stand-in never grants: every account stays not activated.
 */
public final class IdentityApi {
    static final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();

    public static void start() throws Exception {
        DownloadHost.start();
        DownloadHost.handle("identity.example", "/api/identity/", IdentityApi::handle);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String action = ex.getRequestURI().getPath().substring("/api/identity/".length());
        JsonObject req;
        try {
            req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            req = new JsonObject();
        }
        String call = req.has("callsign") ? req.get("callsign").getAsString().trim().toUpperCase() : "";
        JsonObject reply = new JsonObject();
        int code = 200;
        JsonObject known = accounts.get(call);
        if ("register".equals(action) && !call.isEmpty() && known == null) {
            JsonObject account = req.deepCopy();
            account.addProperty("callsign", call);
            accounts.put(call, account);
            reply.addProperty("ok", true);
            reply.add("account", publicPart(account));
        } else if ("register".equals(action) && known != null) {
            code = 409;
            reply.addProperty("ok", false);
            reply.addProperty("error", "呼号 " + call + " 已注册");
        } else if ("login".equals(action) && known != null && same(known, req, "dmrId") && same(known, req, "password")) {
            reply.addProperty("ok", true);
            reply.add("account", publicPart(known));
        } else if ("status".equals(action) && known != null) {
            reply.addProperty("ok", true);
            reply.addProperty("activated", false);
            reply.addProperty("data", "账号 " + call + " 尚未激活");
            reply.addProperty("maxTalkers", 0);
        } else {
            code = "login".equals(action) ? 403 : 404;
            reply.addProperty("ok", false);
            reply.addProperty("error", "login".equals(action) ? "呼号、ID 或密码不符" : "账号不存在");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static boolean same(JsonObject a, JsonObject b, String key) {
        return a.has(key) && b.has(key) && a.get(key).getAsString().equals(b.get(key).getAsString());
    }

    /** The account as the API returns it: everything but the password. */
    static JsonObject publicPart(JsonObject account) {
        JsonObject out = account.deepCopy();
        out.remove("password");
        return out;
    }
}
