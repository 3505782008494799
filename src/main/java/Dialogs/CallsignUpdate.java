/*
 * Runs one job picked by kind. Kind 21 drains an APRS-IS reader until the stream ends or the
 * client stops. Kinds 28 and 29 show the current talker on the YSF or P25 card. For kind 21, owner
 * is the AprsClient and arg is its reader; for 28 and 29, owner is a RadioCallbacks and arg is the
 * caller's callsign.
 */
package Dialogs;

import android.widget.TextView;

import app.dmr.AprsClient;
import app.dmr.RadioCallbacks;
import cn.pelredex.dmr.MainActivity;

import java.io.BufferedReader;

/**
 * 按 kind 选择的任务：21 为 APRS-IS 接收线程（读到连接关闭为止），28 在 YSF 卡片、29 在 P25 卡片
 * 上显示当前讲话的呼号（其他模式由 RadioTask 0/1 完成同样的事）。
 */
public final class CallsignUpdate implements Runnable {
    /**
     * AprsClient for kind 21, RadioCallbacks for 28 and 29; run casts it to match kind.
     */
    public final Object owner;
    public final Object arg;
    public final int kind;

    public CallsignUpdate(Object owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 21: {
                AprsClient client = (AprsClient) owner;
                BufferedReader reader = (BufferedReader) arg;
                // 服务器下发的行（注释与转发的报文）不做处理；stop 关闭 socket 后读取出错，线程安静结束
                try {
                    // Stops when client.running falls or the server closes the stream and readLine
                    // returns null; the empty body discards each line.
                    while (client.running && reader.readLine() != null) {
                    }
                } catch (Throwable ignored) {
                }
                return;
            }
            case 28:
            case 29: {
                MainActivity activity = ((RadioCallbacks) owner).activity;
                String caller = (String) arg;
                TextView stateView;
                TextView callView;
                if (kind == 28) {
                    // showModeCaller gets mode 5 for YSF and 6 for P25; the card views fetched
                    // after it may be null, hence the checks below.
                    MainActivity.showModeCaller(5, activity, caller);
                    stateView = MainActivity.getPrimaryStateView(activity);
                    callView = MainActivity.getPrimaryCallView(activity);
                } else {
                    MainActivity.showModeCaller(6, activity, caller);
                    stateView = MainActivity.getTertiaryStateView(activity);
                    callView = MainActivity.getTertiaryCallView(activity);
                }
                if (stateView != null) {
                    stateView.setText("接收中");
                    stateView.setTextColor(MainActivity.receivingColor());
                }
                if (callView != null) {
                    callView.setText(caller);
                    callView.setTextColor(MainActivity.callerColor());
                }
                return;
            }
            // Unknown kinds do nothing.
            default:
                return;
        }
    }
}
