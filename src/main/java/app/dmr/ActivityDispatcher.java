/*
 * One object serves three callback interfaces, and the int fixed at construction picks which
 * static MainActivity handler each call reaches, with the stored activity passed along. Value
 * modes (0, 2, 5, 7) and sample modes (1, 3, 4, 6, 8) share no numbers. So an instance built for a
 * sample mode sends every onValue to the default value handler, and one built for a value mode
 * sends every onSamples to the default sample handler.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

/** Forwards sample and value callbacks to the activity handler chosen by mode. */
public final class ActivityDispatcher implements ValueCallback, AudioSink, FrameSink {
    public final int mode;
    public final MainActivity activity;

    public ActivityDispatcher(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onValue(int value) {
        // Any mode not listed, including every sample mode, falls through to onValueDefault.
        switch (mode) {
            case 0:
                MainActivity.onValueMode0(activity, value);
                break;
            case 2:
                MainActivity.onValueMode2(activity, value);
                break;
            case 5:
                MainActivity.onValueMode5(activity, value);
                break;
            case 7:
                MainActivity.onValueMode7(activity, value);
                break;
            default:
                MainActivity.onValueDefault(activity, value);
                break;
        }
    }

    /** PlaybackController reports the player state here on the main thread. */
    public void onStatus(int status, String msg) {
        // Status ignores mode, so every instance reports to the same handler.
        MainActivity.onPlayerStatus(activity, status, msg);
    }

    @Override
    public void onSamples(short[] samples) {
        // Mode 0 has no case here, so a dispatcher built for value mode 0 sends samples to
        // onSamplesDefault.
        switch (mode) {
            case 1:
                MainActivity.onSamplesMode1(activity, samples);
                break;
            case 3:
                MainActivity.onSamplesMode3(activity, samples);
                break;
            case 4:
                MainActivity.onSamplesMode4(activity, samples);
                break;
            case 6:
                MainActivity.onSamplesMode6(activity, samples);
                break;
            case 8:
                MainActivity.onSamplesMode8(activity, samples);
                break;
            default:
                MainActivity.onSamplesDefault(activity, samples);
                break;
        }
    }
}
