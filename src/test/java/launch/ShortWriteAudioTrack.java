/*
 * native_write_short copies the written range of each 16-bit write. It files the copy under at48k
 * when the track runs at 48000 Hz, under at8k for any other rate, and under byTrack for the track
 * itself. The collections are concurrent, so tests can read them while other threads add to them.
 */
package launch;

import android.media.AudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack shadow, plus the 16-bit writes it leaves out: they are kept, by sample
 * rate and by track, so that tests can hear what the app plays. Set for every test in robolectric.properties,
 * so that all test classes share one sandbox (and the stand-in native codec loads once).
 */
@Implements(AudioTrack.class)
public class ShortWriteAudioTrack extends ShadowAudioTrack {
    public static final List<short[]> at8k = new CopyOnWriteArrayList<>();
    public static final List<short[]> at48k = new CopyOnWriteArrayList<>();
    public static final Map<AudioTrack, List<short[]>> byTrack = new ConcurrentHashMap<>();
    @RealObject AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // Copying only offset to offset+size keeps a snapshot, even if the caller reuses its
        // buffer for the next write.
        short[] pcm = Arrays.copyOfRange(data, offset, offset + size);
        (track.getSampleRate() == 48000 ? at48k : at8k).add(pcm);
        byTrack.computeIfAbsent(track, t -> new CopyOnWriteArrayList<>()).add(pcm);
        // Reports the whole size as written and never blocks, whatever the blocking flag says.
        return size;
    }
}
