package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's HTTPS download hosts (files.example, downloads.example, updates.example,
 * catalog.example, …), on 127.0.0.1:443. stubs/hosts resolves those names to 127.0.0.1 and
 * stubs/truststore.jks trusts the certificate in stubs/server.p12.
 * A GET for https://HOST/PATH?query serves the file stubs/www/HOST/PATH as it is.
 * Other stand-ins add dynamic paths with {@link #handle(String, String, HttpHandler)}.
 */
public final class DownloadHost {
    public static final int PORT = 443;
    static final Map<String, HttpHandler> dynamic = new ConcurrentHashMap<>();
    static HttpsServer server;

    /** Starts the host once per process; a second call, or one that finds the port taken by an earlier start, does nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        File stubs = StandIns.dir();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(stubs, "server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException taken) {
            return; // 已由本进程里先前的一次启动占用，同样的文件
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", exchange -> serve(exchange, new File(stubs, "www")));
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
    }

    /** Routes requests for HOST whose path starts with prefix to handler (e.g. an API stand-in). */
    public static void handle(String host, String prefix, HttpHandler handler) {
        dynamic.put(host + prefix, handler);
    }

    static void serve(HttpExchange ex, File www) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost";
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        String path = ex.getRequestURI().getPath();
        for (Map.Entry<String, HttpHandler> e : dynamic.entrySet()) {
            if ((host + path).startsWith(e.getKey())) {
                e.getValue().handle(ex);
                return;
            }
        }
        File f = new File(new File(www, host), path).getCanonicalFile();
        if (!f.getPath().startsWith(www.getCanonicalPath()) || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
