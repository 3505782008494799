package app.dmr;

import cn.pelredex.dmr.MainActivity;

import java.util.Collections;

/**
 * UI task. kind 0 applies a status to the activity; kind 1 applies a link state event. seq and
 * code hold the event id and the state.
 */
public final class StatusUpdateTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int seq;
    public final String text;
    public final int code;

    public StatusUpdateTask(MainActivity activity, int seq, String warning, int code) {
        this.kind = 0;
        this.owner = activity;
        this.seq = seq;
        this.text = warning;
        this.code = code;
    }

    /**
     * The event goes into seq and the state into code, matching the first constructor's slots.
     */
    public StatusUpdateTask(RadioCallbacks session, int event, int state, String text) {
        this.kind = 1;
        this.owner = session;
        this.seq = event;
        this.code = state;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                String warning = this.text;
                int code = this.code;
                MainActivity.applyStatus((MainActivity) this.owner, this.seq, warning, code);
                return;
            default:
                RadioCallbacks session = (RadioCallbacks) this.owner;
                int event = this.seq;
                int state = this.code;
                String text = this.text;
                // Only events of the current link are applied.
                if (MainActivity.getActiveLink(session.activity) != null && event == MainActivity.getActiveLink(session.activity).sessionId) {
                    // State 1 is connected; state 0 with text "connecting" is connecting; every
                    // other combination, including 0 with other text, is handled as disconnected.
                    boolean connectedEvent = state == 1;
                    boolean connectingEvent = state == 0 && "connecting".equals(text);
                    if (connectedEvent) {
                        MainActivity.setConnecting(session.activity, false);
                        // Sets the settle deadline to 2.5 s after connecting.
                        MainActivity.setSettleDeadline(session.activity, System.currentTimeMillis() + 2500L);
                        MainActivity.onLinkConnected(session.activity);
                    } else if (connectingEvent) {
                        MainActivity.setConnecting(session.activity, true);
                        MainActivity.onLinkConnecting(session.activity);
                    } else {
                        MainActivity.setConnecting(session.activity, false);
                        MainActivity.setRetryCount(session.activity, 0);
                        MainActivity.resetAudioState(session.activity);
                        MainActivity.resetCallState(session.activity);
                        // Network state is cleared only when the link source is unset or
                        // "network".
                        if (MainActivity.getLinkSource(session.activity) == null || "network".equals(MainActivity.getLinkSource(session.activity))) {
                            MainActivity.resetNetworkState(session.activity);
                            MainActivity.clearNetworkInfo(session.activity);
                        }

                        MainActivity.clearCurrentTalker(session.activity);
                        // Any duplex, active or pending transmit is stopped because the link is
                        // gone.
                        if (MainActivity.isDuplexActive(session.activity) || MainActivity.isTransmitting(session.activity) || MainActivity.isTransmitPending(session.activity)) {
                            MainActivity.stopTransmit(session.activity);
                        }

                        MainActivity.onLinkDisconnected(session.activity);
                    }

                    if (MainActivity.getStatusView(session.activity) != null) {
                        String status;
                        if (connectedEvent) {
                            if (MainActivity.isDuplexActive(session.activity)) {
                                status = "状态: 双工通话中 · " + MainActivity.getDuplexPeer(session.activity) + " · 点击结束";
                            } else if (!MainActivity.isPlayerReady(session.activity)) {
                                status = "状态: 已连接 · 播放初始化失败";
                            } else {
                                status = "状态: 已连接 · " + MainActivity.getChannelName(session.activity) + " · 点击断开";
                            }
                        } else if (connectingEvent) {
                            status = "状态: 正在连接 · " + MainActivity.getChannelName(session.activity);
                        } else {
                            status = "状态: " + text;
                        }

                        MainActivity.setStatusText(session.activity, status);
                    }

                    // The link counts as active while connected or connecting; the online user
                    // list is emptied otherwise.
                    MainActivity.setLinkActive(session.activity, connectedEvent || connectingEvent);
                    if (!connectedEvent && !connectingEvent) {
                        MainActivity.setOnlineUsers(session.activity, Collections.emptyList());
                    }

                    MainActivity.refreshControls(session.activity);
                    MainActivity.refreshChannelInfo(session.activity);
                    MainActivity.refreshNotification(session.activity);
                    // Auto-reconnect applies only to state 3 and only when enabled.
                    if (!connectedEvent && !connectingEvent && state == 3 && MainActivity.isAutoReconnectEnabled(session.activity)) {
                        // Account and room errors will not clear on retry, so auto-connect and the
                        // pending channel are dropped. The user is told, and return skips the
                        // retry.
                        if (text != null && (text.contains("account/password") || text.contains("room unavailable"))) {
                            MainActivity.cancelAutoConnect(session.activity);
                            MainActivity.clearPendingChannel(session.activity);
                            MainActivity.resetReconnectState(session.activity);
                            MainActivity.showMessage(
                                    session.activity,
                                    text.contains("account/password")
                                            ? "账号或密码错误，请到「设置」重新保存"
                                            : "该频道当前不可用，请选择其他频道"
                            );
                            return;
                        }

                        // Any earlier reconnect task is removed so at most one is pending.
                        if (MainActivity.getReconnectTask(session.activity) != null) {
                            MainActivity.getHandler(session.activity).removeCallbacks(MainActivity.getReconnectTask(session.activity));
                        }

                        MainActivity.setReconnectTask(session.activity, new StateRunnable(session, 1));
                        // The retry runs 1.2 s later.
                        MainActivity.getHandler(session.activity).postDelayed(MainActivity.getReconnectTask(session.activity), 1200L);
                    }
                }

                return;
        }
    }
}
