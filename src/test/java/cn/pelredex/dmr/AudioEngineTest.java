/*
 * Tests the audio card and the audio engine through a live MainActivity. Seek-bar drags go through
 * the real change listener, speaker output is read from the frames ShortWriteAudioTrack records
 * per track, and microphone input is scripted through ShadowAudioRecord. Each test rebuilds the
 * activity after zeroing the shared level timestamps. Native graphics mode lets the level meter be
 * drawn to bitmaps and compared.
 */
package cn.pelredex.dmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import launch.ShortWriteAudioTrack;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToneGenerator;

import app.dmr.P25Util;
import app.dmr.WorkerPool;

/** The audio card and engine as MainActivity joins them: speaker, microphone, gains, TOT, meter, PTT tones. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioEngineTest {

    MainActivity a;

    @Before
    public void start() {
        // The level times are static, so zeroing them keeps one test's readings from leaking into
        // the next.
        P25Util.txLevelTime = P25Util.rxLevelTime = 0L;
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // The listener is called directly with fromUser true, as a finger drag would report it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /** The value label: the last view of the row above the bar. */
    static String label(SeekBar bar) {
        ViewGroup card = (ViewGroup) bar.getParent();
        // If the bar were the card's first child, getChildAt(-1) would return null and the next
        // call would fail.
        ViewGroup row = (ViewGroup) card.getChildAt(card.indexOfChild(bar) - 1);
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    static short[] filled(int n, int value) {
        short[] s = new short[n];
        Arrays.fill(s, (short) value);
        return s;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 5 s without idling the looper, for conditions set by
        // background threads.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(5);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void receivedVoicePlaysAtTheReceiveGainSetOnTheCard() {
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Progress 36 shows +6 dB, is saved as rxDb 6, and sets the play gain to 10^(6/20) ≈
        // 1.995, so samples of 1000 are played as 1995.
        drag(a.rxGainBar, 36);
        assertEquals("+6 dB", label(a.rxGainBar));
        assertEquals("6", a.prefs.p.getString("rxDb", ""));
        assertEquals(1.995f, a.hqAudio.playGain, 0.001f);
        MainActivity.getAudioPlayer(a).writeProcessed(filled(160, 1000));
        List<short[]> played = ShortWriteAudioTrack.byTrack.get(MainActivity.getAudioPlayer(a).speakerTrack);
        assertArrayEquals(filled(160, 1995), played.get(played.size() - 1));
    }

    @Test
    public void microphoneGivesFramesOf160AtTheTransmitGainClamped() throws Exception {
        drag(a.txGainBar, 36);
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // After four data reads the source returns nothing, sleeping 5 ms each time so the
                // reading thread does not spin.
                if (reads.incrementAndGet() > 4) {
                    try { Thread.sleep(5); } catch (InterruptedException ignored) { }
                    return 0;
                }
                // four reads of 100 samples: two frames and 80 samples left over
                for (int i = 0; i < 100; i++) data[offset + i] = (short) (i % 2 == 0 ? 20000 : 1000);
                return 100;
            }
        });
        List<short[]> frames = new CopyOnWriteArrayList<>();
        a.audioEngine.startMic(f -> frames.add(f.clone()), MediaRecorder.AudioSource.VOICE_COMMUNICATION, 0, false);
        // Once reads passes 5, the engine has already consumed all four data reads.
        await(() -> reads.get() > 5);
        a.audioEngine.stopMic();
        // Frame 1 starts at sample 160, which is index 60 of a read and so 20000. Times the +6 dB
        // gain that is 39900, clamped to 32767. Sample 161 is 1000 and becomes 1995.
        assertEquals(2, frames.size());
        short[] f = frames.get(1);
        assertEquals(160, f.length);
        assertEquals(32767, f[0]);
        assertEquals(1995, f[1]);
        assertTrue(P25Util.txLevelDb > -3f);
    }

    @Test
    public void microphoneAt48kHzGoesThroughTheFrontEndInto160SampleFrames() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // 10 ms blocks of a 500 Hz tone at 48 kHz, paced like a real microphone
                try { Thread.sleep(10); } catch (InterruptedException ignored) { }
                reads.incrementAndGet();
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * i / 48000.0));
                return size;
            }
        });
        List<short[]> frames = new CopyOnWriteArrayList<>();
        a.audioEngine.startMic(frames::add, MediaRecorder.AudioSource.VOICE_COMMUNICATION, 2, false);
        await(() -> frames.size() >= 2);
        a.audioEngine.stopMic();
        // every 20 ms of 48 kHz input comes out as one 160-sample 8 kHz frame
        assertTrue(frames.size() <= reads.get() / 2 + 1);
        assertEquals(160, frames.get(0).length);
    }

    @Test
    public void lockKeepsTheGainsWhileTheTotBarStillSaves() {
        // With the lock on, a drag still updates the label to +20 dB, but it neither saves txDb
        // nor moves micGain from 1.
        a.lockSwitch.setChecked(true);
        drag(a.txGainBar, 50);
        assertEquals("+20 dB", label(a.txGainBar));
        assertEquals("", a.prefs.p.getString("txDb", ""));
        assertEquals(1f, a.audioEngine.micGain, 0f);
        // The lock does not cover the TOT bar: progress 90 saves a 120 s timeout, and a fresh
        // activity restores both the lock and the bar.
        drag(a.totBar, 90);
        assertEquals(120, a.prefs.getPttTimeout());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.lockSwitch.isChecked());
        assertEquals(90, again.totBar.getProgress());
        assertEquals("发射超时 TOT：120 秒", label(again.totBar));
    }

    static Bitmap draw(View v) {
        // A fixed 300×40 measure and layout make successive drawings comparable pixel for pixel.
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 300, 40);
        Bitmap b = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void meterRisesForLoudRxAndTxFramesAndFallsBack() throws Exception {
        Bitmap idle = draw(a.levelMeter);
        a.audioEngine.writeProcessed(filled(160, 12000));
        // A loud received frame raises the meter and schedules its decay. After 200 ms of both
        // real time and looper time, the meter must match the idle drawing again.
        assertTrue(a.levelMeter.scheduled);
        assertFalse(draw(a.levelMeter).sameAs(idle));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(draw(a.levelMeter).sameAs(idle));
        // The same check through AudioEngine.deliver covers transmitted frames; here the decay is
        // seen after a real 200 ms sleep alone.
        app.dmr.AudioEngine.deliver(null, filled(160, 12000), 8000);
        assertFalse(draw(a.levelMeter).sameAs(idle));
        Thread.sleep(200);
        assertTrue(draw(a.levelMeter).sameAs(idle));
    }

    @Test
    public void pttTonesPlayOneAfterAnother() throws Exception {
        MainActivity.pttTone(a);
        MainActivity.refusalTone(a);
        // Waiting on an empty task submitted after the tones lets the queued tone work finish
        // before the recorded tones are read.
        WorkerPool.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // pttTone and refusalTone together record three tones: an ACK, a NACK, then one lasting
        // 110 ms.
        assertEquals(3, tones.size());
        assertEquals(ToneGenerator.TONE_PROP_ACK, tones.get(0).type());
        assertEquals(ToneGenerator.TONE_PROP_NACK, tones.get(1).type());
        assertEquals(110, tones.get(2).duration().toMillis());
    }
}
