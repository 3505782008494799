package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stand-in for updates.example on the HTTPS download host: /downloads/version.json announces the
 * published version, /downloads/NAME.apk serves the APKs the build makes with aapt from this
 * project (target/update: ARCH-update.apk is cn.pelredex.dmr with versionCode 596,
 * other-package.apk the same under another package name). The announced SHA-256 is the file's own.
 */
public final class UpdateHost {
    static volatile int versionCode = 596;
    static volatile String apkName = "ARCH-update.apk";
    static volatile String sha256;

    public static void start() throws Exception {
        DownloadHost.start();
        DownloadHost.handle("updates.example", "/downloads/", UpdateHost::handle);
    }

    /** Publishes a version: its code, which APK of target/update it points at, and the SHA-256 it announces (null: the file's own). */
    public static void publish(int code, String apk, String announcedSha256) {
        versionCode = code;
        apkName = apk;
        sha256 = announcedSha256;
    }

    static File apk(String name) {
        return new File(StandIns.dir().getParentFile(), "target/update/" + name);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String name = ex.getRequestURI().getPath().substring("/downloads/".length());
        byte[] body;
        if ("version.json".equals(name)) {
            JsonObject v = new JsonObject();
            v.addProperty("versionCode", versionCode);
            v.addProperty("versionName", "3.2." + (versionCode - 532) + "-ASSOCIATION");
            v.addProperty("apkUrl", "https://updates.example/downloads/" + apkName);
            v.addProperty("sha256", sha256 != null ? sha256 : sha256Of(apk(apkName)));
            v.addProperty("notes", "修正与改进");
            body = v.toString().getBytes(StandardCharsets.UTF_8);
        } else if (apk(name).isFile()) {
            body = Files.readAllBytes(apk(name).toPath());
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String sha256Of(File f) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
