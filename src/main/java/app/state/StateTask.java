/*
 * Maps a connection state to a label and a colour on the mode's state view, then reports the state
 * to MainActivity.onModeState whether or not that view exists.
 */
package app.state;

import android.widget.TextView;

import app.dmr.RadioCallbacks;
import cn.pelredex.dmr.MainActivity;

/**
 * 在主线程显示一个模式的连接状态。protocol：2 YSF，3 P25，4 D-Star，5 NXDN；
 * state：0 连接中，1 已连接，2 已断开，3 连接失败。
 */
public final class StateTask implements Runnable {
    public final int state;
    public final int protocol;
    public final RadioCallbacks callbacks;

    public StateTask(int state, int protocol, RadioCallbacks callbacks) {
        this.state = state;
        this.protocol = protocol;
        this.callbacks = callbacks;
    }

    @Override
    public final void run() {
        MainActivity activity = callbacks.activity;
        String text;
        switch (state) {
            case 0:
                text = "连接中…";
                break;
            case 1:
                text = "已连接";
                break;
            case 2:
                text = "已断开";
                break;
            // Any state other than 0 to 2, including a negative one, shows the failure text.
            default:
                text = "连接失败";
        }
        // 卡片未建时没有状态行，只记下状态
        TextView view = MainActivity.modeStateView(activity, protocol);
        if (view != null) {
            view.setText(text);
            // The colour is chosen from the raw state, so a state such as 7 shows the failure text
            // with modeStateColor(7).
            view.setTextColor(MainActivity.modeStateColor(state));
        }
        MainActivity.onModeState(activity, protocol, state);
    }
}
