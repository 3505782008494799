/*
 * A Runnable posted to the UI thread that carries a status change in one of two forms. The first
 * constructor forwards seq, text and code to MainActivity.applyStatus. The second handles a link
 * state event for the RadioCallbacks' activity and drops any event whose id differs from the
 * active link's sessionId. It treats state 1 as connected, state 0 with text "connecting" as
 * connecting, and anything else as a drop, then updates flags, status text, controls and the
 * notification. On state 3 with auto-reconnect enabled, it either stops for credential or room
 * errors or schedules a reconnect after 1200 ms.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

import java.util.Collections;

public final class StatusUpdateTask implements Runnable {
    /**
     * 0 selects the applyStatus form and 1 selects the link-event form. The choice is fixed by
     * which constructor ran.
     */
    public final int kind;
    public final Object owner;
    public final int seq;
    public final String text;
    public final int code;

    public StatusUpdateTask(MainActivity activity, int seq, String text, int code) {
        this.kind = 0;
        this.owner = activity;
        this.seq = seq;
        this.text = text;
        this.code = code;
    }

    /**
     * The parameter order differs from the fields: event goes to seq and state goes to code.
     */
    public StatusUpdateTask(RadioCallbacks callbacks, int event, int state, String text) {
        this.kind = 1;
        this.owner = callbacks;
        this.seq = event;
        this.code = state;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.applyStatus((MainActivity) this.owner, this.seq, this.text, this.code);
                return;
            default:
                RadioCallbacks callbacks = (RadioCallbacks) this.owner;
                int event = this.seq;
                int state = this.code;
                String text = this.text;
                // Only events of the current link are applied.
                if (MainActivity.getActiveLink(callbacks.activity) != null && event == MainActivity.getActiveLink(callbacks.activity).sessionId) {
                    boolean connectedEvent = state == 1;
                    // State 0 without the exact text "connecting" is not a connecting event, so it
                    // takes the disconnect branch below.
                    boolean connectingEvent = state == 0 && "connecting".equals(text);
                    if (connectedEvent) {
                        MainActivity.setConnecting(callbacks.activity, false);
                        // Starts a 2.5 s settle window measured from the moment the connection is
                        // reported.
                        MainActivity.setSettleDeadline(callbacks.activity, System.currentTimeMillis() + 2500L);
                        MainActivity.onLinkConnected(callbacks.activity);
                    } else if (connectingEvent) {
                        MainActivity.setConnecting(callbacks.activity, true);
                        MainActivity.onLinkConnecting(callbacks.activity);
                    } else {
                        MainActivity.setConnecting(callbacks.activity, false);
                        MainActivity.setRetryCount(callbacks.activity, 0);
                        MainActivity.resetAudioState(callbacks.activity);
                        MainActivity.resetCallState(callbacks.activity);
                        // Network state is cleared only when the link source is unset or
                        // "network".
                        if (MainActivity.getLinkSource(callbacks.activity) == null || "network".equals(MainActivity.getLinkSource(callbacks.activity))) {
                            MainActivity.resetNetworkState(callbacks.activity);
                            MainActivity.clearNetworkInfo(callbacks.activity);
                        }

                        MainActivity.clearCurrentTalker(callbacks.activity);
                        // Any duplex call, transmission or pending transmission is stopped, so
                        // nothing keeps sending on a dropped link.
                        if (MainActivity.isDuplexActive(callbacks.activity) || MainActivity.isTransmitting(callbacks.activity) || MainActivity.isTransmitPending(callbacks.activity)) {
                            MainActivity.stopTransmit(callbacks.activity);
                        }

                        MainActivity.onLinkDisconnected(callbacks.activity);
                    }

                    if (MainActivity.getStatusView(callbacks.activity) != null) {
                        String status;
                        if (connectedEvent) {
                            if (MainActivity.isDuplexActive(callbacks.activity)) {
                                status = "状态: 双工通话中 · " + MainActivity.getDuplexPeer(callbacks.activity) + " · 点击结束";
                            } else if (!MainActivity.isPlayerReady(callbacks.activity)) {
                                status = "状态: 已连接 · 播放初始化失败";
                            } else {
                                status = "状态: 已连接 · " + MainActivity.getChannelName(callbacks.activity) + " · 点击断开";
                            }
                        } else if (connectingEvent) {
                            status = "状态: 正在连接 · " + MainActivity.getChannelName(callbacks.activity);
                        } else {
                            // The raw text is shown for drops. A null text gives "状态: null"
                            // through string concatenation.
                            status = "状态: " + text;
                        }

                        MainActivity.setStatusText(callbacks.activity, status);
                    }

                    // The link counts as active while connected or connecting. A drop also empties
                    // the online user list.
                    MainActivity.setLinkActive(callbacks.activity, connectedEvent || connectingEvent);
                    if (!connectedEvent && !connectingEvent) {
                        MainActivity.setOnlineUsers(callbacks.activity, Collections.emptyList());
                    }

                    MainActivity.refreshControls(callbacks.activity);
                    MainActivity.refreshChannelInfo(callbacks.activity);
                    MainActivity.refreshNotification(callbacks.activity);
                    if (!connectedEvent && !connectingEvent && state == 3 && MainActivity.isAutoReconnectEnabled(callbacks.activity)) {
                        // A text containing "account/password" or "room unavailable" cancels
                        // auto-connect, clears the pending channel, shows a message and returns
                        // without scheduling a reconnect.
                        if (text != null && (text.contains("account/password") || text.contains("room unavailable"))) {
                            MainActivity.cancelAutoConnect(callbacks.activity);
                            MainActivity.clearPendingChannel(callbacks.activity);
                            MainActivity.resetReconnectState(callbacks.activity);
                            MainActivity.showMessage(
                                    callbacks.activity,
                                    text.contains("account/password")
                                            ? "账号或密码错误，请到「设置」重新保存"
                                            : "该频道当前不可用，请选择其他频道"
                            );
                            return;
                        }

                        // Removes any earlier reconnect task first, so repeated failures leave
                        // only one pending reconnect.
                        if (MainActivity.getReconnectTask(callbacks.activity) != null) {
                            MainActivity.getHandler(callbacks.activity).removeCallbacks(MainActivity.getReconnectTask(callbacks.activity));
                        }

                        MainActivity.setReconnectTask(callbacks.activity, new StateRunnable(callbacks, 1));
                        // The new StateRunnable replaces the stored task and runs on the
                        // activity's handler after 1200 ms.
                        MainActivity.getHandler(callbacks.activity).postDelayed(MainActivity.getReconnectTask(callbacks.activity), 1200L);
                    }
                }

                return;
        }
    }
}
