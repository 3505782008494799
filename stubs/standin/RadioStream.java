package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the internet-radio stations' streams, on the HTTPS download host (catalog.example,
 * named by stubs/www/catalog.example/downloads/radio/stations.json). GET /radio/tone-HZ.wav answers
 * a 16-bit PCM mono WAV at 8 kHz holding 30 s of a sine of HZ Hz, made per request; any other path
 * under /radio/ answers 404.
 */
public final class RadioStream {
    static final int RATE = 8000;
    static final int SECONDS = 30;
    static final Pattern TONE = Pattern.compile("/radio/tone-(\\d{2,4})\\.wav");

    public static void start() {
        DownloadHost.handle("catalog.example", "/radio/", RadioStream::serve);
    }

    static void serve(HttpExchange ex) throws IOException {
        Matcher m = TONE.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        int hz = Integer.parseInt(m.group(1));
        int samples = RATE * SECONDS;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) b.putShort((short) Math.round(12000 * Math.sin(2 * Math.PI * hz * i / RATE)));
        ex.sendResponseHeaders(200, b.capacity());
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b.array());
        } catch (IOException stopped) {
            // 播放器换台或停止时断开，流就此结束
        }
    }
}
