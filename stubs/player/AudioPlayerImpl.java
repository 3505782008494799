package player;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import audio.TrackReleaser;
import j.S_2;

/**
 * 替身：media3 ExoPlayerImpl。替身只会播 16 位 PCM 的 WAV 流：后台线程按 HTTP(S) 取流、
 * 解出 PCM，按实际时长的节奏交给 PlayerFactory 建的音频渲染器（s.O → 应用的 SpectrumTapAudioSink →
 * s.L_2 → AudioTrack）。状态和错误在应用线程上经 l_3 发给监听：
 * 事件 4 播放状态，7 是否在播，10 播放出错（与 media3 的事件号相同）。
 */
public final class AudioPlayerImpl extends q.J_2 implements AudioPlayer {
    /** Player.Listener behind one ListenerSet entry; equal when it wraps the same listener. */
    static final class ListenerAdapter implements m.ListenerSet.Listener {
        final j.X_2 listener;

        ListenerAdapter(j.X_2 listener) {
            this.listener = listener;
        }

        @Override
        public void onEvent(int eventFlag, Object event) {
            switch (eventFlag) {
                case 4 -> listener.i((Integer) event);
                case 7 -> listener.V((Boolean) event);
                case 10 -> listener.f((S_2) event);
                default -> { }
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ListenerAdapter && ((ListenerAdapter) o).listener == listener;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(listener);
        }
    }

    private final Context context;
    private final Handler appHandler;
    private final q.f_2[] renderers;
    private final s.O audio;
    private TrackReleaser attributes;
    private boolean handleAudioFocus;
    private Object focusRequest;
    private j.I_2 item;
    private volatile int state = 1;
    private volatile boolean playWhenReady;
    private boolean reportedPlaying;
    private volatile int generation;
    private Thread loader;
    private boolean released;

    public AudioPlayerImpl(AudioPlayerBuilder builder) {
        context = builder.context;
        appHandler = new Handler(m.z.u());
        q.G_2 listener = new q.G_2(this);
        renderers = builder.renderersFactory.buildRenderers(appHandler, listener, listener, listener, listener);
        s.O found = null;
        for (q.f_2 r : renderers) {
            if (r.getTrackType() == 1 && r instanceof s.O) found = (s.O) r;
        }
        audio = found;
    }

    public void setAudioAttributes(TrackReleaser attributes, boolean handleAudioFocus) {
        this.attributes = attributes;
        this.handleAudioFocus = handleAudioFocus;
        if (audio != null) audio.setAudioAttributes(attributes.platform());
    }

    @Override
    public void addListener(j.X_2 listener) {
        l_3.add(new ListenerAdapter(listener));
    }

    @Override
    public void removeListener(j.X_2 listener) {
        l_3.remove(new ListenerAdapter(listener));
    }

    @Override
    public void setMediaItem(j.I_2 item) {
        boolean prepared = state != 1;
        stopLoading();
        this.item = item;
        if (prepared) startLoading();
    }

    @Override
    public void prepare() {
        if (released || state != 1) return;
        if (item == null) {
            setState(4);
            return;
        }
        startLoading();
    }

    @Override
    public void play() {
        if (released || playWhenReady) return;
        playWhenReady = true;
        requestFocus();
        if (audio != null) audio.setPlaying(true);
        updateIsPlaying();
    }

    @Override
    public void pause() {
        if (!playWhenReady) return;
        playWhenReady = false;
        if (audio != null) audio.setPlaying(false);
        abandonFocus();
        updateIsPlaying();
    }

    @Override
    public void setVolume(float volume) {
        if (audio != null) audio.setVolume(Math.max(0f, Math.min(1f, volume)));
    }

    @Override
    public boolean isPlaying() {
        // Ignores playback suppression, while media3's isPlaying is also false while playback is
        // suppressed, as during a transient loss of audio focus.
        return playWhenReady && state == 3;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    /** A live stream has no position: the stream is opened again from its start. */
    @Override
    public void seekToDefaultPosition() {
        if (state == 1 || item == null) return;
        stopLoading();
        startLoading();
    }

    @Override
    public void release() {
        if (released) return;
        released = true;
        stopLoading();
        abandonFocus();
        for (q.f_2 r : renderers) r.release();
        l_3.d();
        r.m_3.d();
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        l_3.f(4, newState);
        updateIsPlaying();
    }

    private void updateIsPlaying() {
        boolean now = isPlaying();
        if (now == reportedPlaying) return;
        reportedPlaying = now;
        l_3.f(7, now);
    }

    private void startLoading() {
        setState(2);
        final int gen = ++generation;
        final j.I_2 current = item;
        loader = new Thread(() -> load(gen, current), "radio-stream");
        loader.setDaemon(true);
        loader.start();
    }

    private void stopLoading() {
        generation++;
        Thread t = loader;
        loader = null;
        if (t != null) t.interrupt();
        if (audio != null) audio.flush();
    }

    /** Runs r on the application thread unless a newer load has started meanwhile. */
    private void post(int gen, Runnable r) {
        appHandler.post(() -> {
            if (gen == generation && !released) r.run();
        });
    }

    private void load(int gen, j.I_2 current) {
        HttpURLConnection connection = null;
        try {
            if (current.localConfiguration == null || current.localConfiguration.uri == null) {
                throw new S_2("Source error", new IOException("no stream uri"), S_2.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            }
            connection = (HttpURLConnection) new URL(current.localConfiguration.uri.toString()).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new S_2("Source error", new IOException("HTTP " + code), S_2.ERROR_CODE_IO_BAD_HTTP_STATUS);
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            int[] format = readWavHeader(in);
            int rate = format[0];
            int frameBytes = 2 * format[1];
            audio.configure(rate, format[1]);
            // 20 ms per chunk; the feed stays at most 200 ms ahead of real time.
            byte[] chunk = new byte[rate / 50 * frameBytes];
            long frames = 0;
            long start = 0;
            boolean first = true;
            while (gen == generation) {
                int n = readChunk(in, chunk);
                n -= n % frameBytes;
                if (n <= 0) break;
                if (first) {
                    first = false;
                    post(gen, () -> setState(3));
                    start = System.nanoTime();
                }
                while (!playWhenReady && gen == generation) {
                    Thread.sleep(20L);
                    start += 20_000_000L;
                }
                if (gen != generation) return;
                audio.render(ByteBuffer.wrap(chunk, 0, n).order(ByteOrder.LITTLE_ENDIAN));
                frames += n / frameBytes;
                long aheadMs = frames * 1000L / rate - (System.nanoTime() - start) / 1_000_000L - 200L;
                if (aheadMs > 0) Thread.sleep(aheadMs);
            }
            post(gen, () -> setState(4));
        } catch (InterruptedException e) {
            // A newer load or release stopped this one.
        } catch (S_2 e) {
            postError(gen, e);
        } catch (IOException | RuntimeException e) {
            if (gen == generation) {
                postError(gen, new S_2("Source error", e, S_2.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void postError(int gen, S_2 error) {
        post(gen, () -> {
            generation++;
            l_3.f(10, error);
            setState(1);
        });
    }

    private static int readChunk(InputStream in, byte[] chunk) throws IOException {
        int filled = 0;
        while (filled < chunk.length) {
            int n = in.read(chunk, filled, chunk.length - filled);
            if (n < 0) break;
            filled += n;
        }
        return filled;
    }

    /** RIFF/WAVE with a 16-bit PCM "fmt " chunk, up to the start of "data": {rate, channels}. */
    private static int[] readWavHeader(DataInputStream in) throws IOException, S_2 {
        byte[] id = new byte[4];
        in.readFully(id);
        String riff = new String(id, StandardCharsets.US_ASCII);
        in.readInt();
        in.readFully(id);
        if (!"RIFF".equals(riff) || !"WAVE".equals(new String(id, StandardCharsets.US_ASCII))) {
            throw new S_2("Unsupported container", null, S_2.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
        }
        int format = 0, channels = 0, rate = 0, bits = 0;
        while (true) {
            in.readFully(id);
            String name = new String(id, StandardCharsets.US_ASCII);
            int size = Integer.reverseBytes(in.readInt());
            if ("data".equals(name)) break;
            int skip = size + (size & 1);
            if ("fmt ".equals(name) && size >= 16) {
                format = Short.reverseBytes(in.readShort()) & 0xFFFF;
                channels = Short.reverseBytes(in.readShort());
                rate = Integer.reverseBytes(in.readInt());
                in.readInt();
                in.readShort();
                bits = Short.reverseBytes(in.readShort());
                skip -= 16;
            }
            in.skipNBytes(skip);
        }
        if (format != 1 || bits != 16 || channels < 1 || channels > 2 || rate <= 0) {
            throw new S_2("Unsupported format", null, S_2.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
        }
        return new int[]{rate, channels};
    }

    private void requestFocus() {
        // Below API 26 no focus is requested at all, while media3 falls back to the older
        // AudioManager.requestAudioFocus call.
        if (!handleAudioFocus || focusRequest != null || Build.VERSION.SDK_INT < 26) return;
        AudioFocusRequest.Builder b = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(change -> {
                    // Only a permanent loss pauses here, and transient losses and duck requests
                    // are ignored, while media3 pauses for a transient loss and resumes after it,
                    // and lowers the volume to duck.
                    if (change == AudioManager.AUDIOFOCUS_LOSS) pause();
                }, appHandler);
        if (attributes != null) b.setAudioAttributes(attributes.platform());
        AudioFocusRequest request = b.build();
        focusRequest = request;
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(request);
    }

    private void abandonFocus() {
        Object request = focusRequest;
        focusRequest = null;
        if (request != null && Build.VERSION.SDK_INT >= 26) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest((AudioFocusRequest) request);
        }
    }
}
