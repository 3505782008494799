package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

/**
 * Stand-in for the FMO registry, plain HTTP on 127.0.0.1:8081 (fmo.relay.example in stubs/hosts).
 * GET /fmo/ping names the relay server and its MQTT broker ({@link MqttBroker}, 127.0.0.1 and a
 * free port); POST /fmo/register takes {callsign, uid, pubkey} and issues the JSON certificates:
 * a userCert for that Ed25519 key, signed by the registry's intermediate key, and the
 * intermediateCert. {@link #checkLogin} is the broker's check of the SAS password the client
 * builds from them. Errors are answered with HTTP 200 and {"ok":false,"error":…}.
 */
public final class FmoRegistry {
    public static final int PORT = 8081;
    public static final int SERVER_UID = 1;
    public static final String SERVER_CALLSIGN = "FMO-RELAY";
    /** The one HTTP server on port 8081 in this JVM hands each request to the handler last put here (one per Robolectric sandbox). */
    static final String HANDLER_KEY = "standin.fmo.registry";
    static final EdDSANamedCurveSpec ED25519 = EdDSANamedCurveTable.getByName("ed25519");

    static HttpServer server;
    static MqttBroker broker;
    static byte[] caSeed;
    static byte[] caPublicKey;
    static byte[] fingerprint;
    static final AtomicInteger nextUid = new AtomicInteger(100001);
    /** Keys registered so far: uid → public key. */
    public static final Map<Integer, byte[]> registered = new ConcurrentHashMap<>();

    /** Starts the registry and its broker once per class loader; returns the broker. */
    public static synchronized MqttBroker start() throws Exception {
        if (broker != null) return broker;
        caSeed = new byte[32];
        new SecureRandom().nextBytes(caSeed);
        caPublicKey = new EdDSAPrivateKeySpec(caSeed, ED25519).getA().toByteArray();
        fingerprint = MessageDigest.getInstance("SHA-256").digest(caPublicKey);
        broker = MqttBroker.start();
        System.getProperties().put(HANDLER_KEY, (HttpHandler) FmoRegistry::handle);
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            s.createContext("/", ex -> ((HttpHandler) System.getProperties().get(HANDLER_KEY)).handle(ex));
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            server = s;
        } catch (BindException taken) {
            // 端口已由本进程里另一个类加载器起的注册服务占用：它把请求转给上面放好的处理器
        }
        return broker;
    }

    /** For the start command: an operator callsign and DMR ID in the app's "arch" preferences, when none is set. */
    public static void identity(android.content.Context c) {
        android.content.SharedPreferences p = c.getSharedPreferences("arch", android.content.Context.MODE_PRIVATE);
        if (p.getString("callsign", "").isEmpty()) p.edit().putString("callsign", "BG0ARCH").putString("dmrid", "4600100").apply();
    }

    static void handle(HttpExchange ex) throws IOException {
        JsonObject reply = new JsonObject();
        String path = ex.getRequestURI().getPath();
        if (path.equals("/fmo/ping")) {
            JsonObject s = new JsonObject();
            s.addProperty("uid", SERVER_UID);
            s.addProperty("callsign", SERVER_CALLSIGN);
            s.addProperty("certFingerprint", b64(fingerprint));
            s.addProperty("mqttHost", "127.0.0.1");
            s.addProperty("mqttPort", broker.port);
            reply.addProperty("ok", true);
            reply.add("server", s);
        } else if (path.equals("/fmo/register") && "POST".equals(ex.getRequestMethod())) {
            try {
                JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String callsign = req.get("callsign").getAsString().trim().toUpperCase();
                byte[] key = unb64(req.get("pubkey").getAsString());
                if (callsign.isEmpty() || key.length != 32) throw new IllegalArgumentException("bad callsign or key");
                int uid = nextUid.getAndIncrement();
                registered.put(uid, key);
                reply.addProperty("ok", true);
                reply.add("userCert", issue(callsign, uid, key));
                JsonObject inter = new JsonObject();
                JsonObject subject = new JsonObject();
                subject.addProperty("callsign", SERVER_CALLSIGN);
                subject.addProperty("uid", SERVER_UID);
                subject.addProperty("publicKey", b64(caPublicKey));
                inter.add("subject", subject);
                inter.addProperty("sn", 1);
                reply.add("intermediateCert", inter);
            } catch (Exception e) {
                reply = new JsonObject();
                reply.addProperty("ok", false);
                reply.addProperty("error", "register: " + e.getMessage());
            }
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A userCert: subject, issuerSn, iat/exp in seconds, and the intermediate's signature over its CBOR form. */
    static JsonObject issue(String callsign, int uid, byte[] key) throws Exception {
        long iat = System.currentTimeMillis() / 1000L;
        long exp = iat + 365L * 86400L;
        JsonObject cert = new JsonObject();
        JsonObject subject = new JsonObject();
        subject.addProperty("callsign", callsign);
        subject.addProperty("uid", uid);
        subject.addProperty("publicKey", b64(key));
        cert.add("subject", subject);
        cert.addProperty("issuerSn", 1);
        cert.addProperty("iat", iat);
        cert.addProperty("exp", exp);
        JsonObject proof = new JsonObject();
        proof.addProperty("signature", b64(sign(caSeed, certCbor(cert))));
        cert.add("proof", proof);
        return cert;
    }

    static byte[] certCbor(JsonObject cert) throws IOException {
        JsonObject s = cert.getAsJsonObject("subject");
        return cbor("FMO", 4, "userCert", cert.get("issuerSn").getAsLong(), s.get("callsign").getAsString().toUpperCase(),
                s.get("uid").getAsLong(), unb64(s.get("publicKey").getAsString()), cert.get("iat").getAsLong(), cert.get("exp").getAsLong());
    }

    /**
     * The broker's CONNECT check: the password is base64url JSON {certPackage{userCert,…}, targetUID,
     * targetUrl, targetPort, serverFingerprint, timestamp, proof{signature}}; the userCert must be
     * one this registry signed for the username, and the proof the user key's signature over the
     * serverAuthorizerReqHttp CBOR. Returns null when it holds, else the reason.
     */
    public static String checkLogin(String username, String password) {
        try {
            JsonObject sas = JsonParser.parseString(new String(unb64(password), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject cert = sas.getAsJsonObject("certPackage").getAsJsonObject("userCert");
            JsonObject subject = cert.getAsJsonObject("subject");
            if (!verify(caPublicKey, certCbor(cert), unb64(cert.getAsJsonObject("proof").get("signature").getAsString()))) return "certificate not issued here";
            if (!subject.get("callsign").getAsString().equalsIgnoreCase(username)) return "username differs from certificate";
            if (sas.get("targetUID").getAsInt() != SERVER_UID || !sas.get("serverFingerprint").getAsString().equals(b64(fingerprint))) return "wrong server";
            long ts = sas.get("timestamp").getAsLong();
            if (Math.abs(System.currentTimeMillis() / 1000L - ts) > 300) return "stale timestamp";
            byte[] certHash = MessageDigest.getInstance("SHA-256").digest(certCbor(cert));
            byte[] signed = cbor("FMO", 4, "serverAuthorizerReqHttp", (long) SERVER_UID, SERVER_CALLSIGN, (long) SERVER_UID, "user",
                    sas.get("targetUrl").getAsString(), sas.get("targetPort").getAsLong(), fingerprint, ts, certHash);
            byte[] userKey = unb64(subject.get("publicKey").getAsString());
            if (!verify(userKey, signed, unb64(sas.getAsJsonObject("proof").get("signature").getAsString()))) return "bad signature";
            return null;
        } catch (Exception e) {
            return "malformed password: " + e;
        }
    }

    static byte[] sign(byte[] seed, byte[] data) throws Exception {
        EdDSAEngine e = new EdDSAEngine(MessageDigest.getInstance(ED25519.getHashAlgorithm()));
        e.initSign(new EdDSAPrivateKey(new EdDSAPrivateKeySpec(seed, ED25519)));
        e.update(data);
        return e.sign();
    }

    static boolean verify(byte[] publicKey, byte[] data, byte[] signature) throws Exception {
        EdDSAEngine e = new EdDSAEngine(MessageDigest.getInstance(ED25519.getHashAlgorithm()));
        e.initVerify(new EdDSAPublicKey(new EdDSAPublicKeySpec(publicKey, ED25519)));
        e.update(data);
        return e.verify(signature);
    }

    /** CBOR array of text strings, byte strings and unsigned integers (RFC 8949, shortest heads). */
    static byte[] cbor(Object... items) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        head(out, 4, items.length);
        for (Object o : items) {
            if (o instanceof String) {
                byte[] b = ((String) o).getBytes(StandardCharsets.UTF_8);
                head(out, 3, b.length);
                out.write(b);
            } else if (o instanceof byte[]) {
                head(out, 2, ((byte[]) o).length);
                out.write((byte[]) o);
            } else {
                head(out, 0, ((Number) o).longValue());
            }
        }
        return out.toByteArray();
    }

    static void head(ByteArrayOutputStream out, int major, long n) {
        int bytes = n < 24 ? 0 : n < 0x100 ? 1 : n < 0x10000 ? 2 : n < 0x100000000L ? 4 : 8;
        out.write(major << 5 | (bytes == 0 ? (int) n : bytes == 1 ? 24 : bytes == 2 ? 25 : bytes == 4 ? 26 : 27));
        for (int i = bytes - 1; i >= 0; i--) out.write((int) (n >>> (8 * i)));
    }

    static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static byte[] unb64(String s) {
        return Base64.getUrlDecoder().decode(s);
    }
}
