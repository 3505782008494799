/*
 * Plays a TrackInfo through a controller bound to RadioPlaybackService and reports status codes to
 * an ActivityDispatcher. connect() builds the controller and uses the connecting flag to refuse a
 * second attempt. play() calls connect(), then either acts on an existing controller or, when
 * there is none, calls prepareTrack. prepareTrack turns trackInfo into a media item with title,
 * subtitle and URL and hands it to the controller. notifyStatus posts every status onto the main
 * looper, using 2 for connecting and 3 for failures.
 */
package app.dmr;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.pelredex.dmr.RadioPlaybackService;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import session.L1;

/**
 * 封装 MediaController 与播放控制（播放/音量）。
 */
public final class PlaybackController {
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public session.A_2 controller;
    /**
     * Set by connect() to block a second concurrent attempt; the catch in connect() clears it on
     * failure.
     */
    public boolean connecting;

    public TrackInfo trackInfo;
    
    public ActivityDispatcher statusListener;

    public int retryCount;

    /**
     * Kept within 0..1 by setVolume.
     */
    public float volume = 1.0f;

    public final PlayerListener playerListener = new PlayerListener(this);

    public PlaybackController(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Always false while no controller exists.
     */
    public boolean isPlaying() { return controller != null && controller.j0(); }

    public void play() {
        connect();
        
        if (controller != null) {
            
            try {
                controller.e();
            } catch (Throwable ignored) {}
            return;
        }
        // prepareTrack itself returns at once while controller is null.
        if (trackInfo != null) prepareTrack();
    }

    public void setVolume(float v) {
        // Clamps into 0..1; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        volume = Math.max(0f, Math.min(1f, v));
        if (controller != null) {
            try { controller.m(volume); } catch (Throwable ignored) {}
        }
    }

    public void prepareTrack() {
        if (trackInfo == null || controller == null) return;
        try {
            // 1) 元数据：标题 + 副标题
            j.K_2 metadataBuilder = new j.K_2();
            metadataBuilder.a = trackInfo.title;
            metadataBuilder.b = trackInfo.subtitle();
            j.L_2 metadata = new j.L_2(metadataBuilder);

            // 2) 媒体项的各项配置（均为默认值）
            j.w_2 clippingBuilder = new j.w_2();
            j.z drmBuilder = new j.z();
            List streamKeys = Collections.emptyList();
            ImmutableList subtitles = ImmutableList.of();
            j.B_2 liveBuilder = new j.B_2();
            j.E_2 requestMetadata = j.E_2.d;

            String url = trackInfo.url;
            Uri uri;
            // A null url leaves uri null, which makes localConfig null, so the item carries
            // metadata but no URI.
            if (url == null) {
                uri = null;
            } else {
                uri = Uri.parse(url);
            }
            m.b_2.i(drmBuilder.e == null || drmBuilder.d != null);
            j.D_2 localConfig;
            if (uri != null) {
                localConfig = new j.D_2(uri, null, drmBuilder.d != null ? new j.A_2(drmBuilder) : null, null,
                        streamKeys, null, subtitles, null, -9223372036854775807L);
            } else {
                localConfig = null;
            }

            j.I_2 item = new j.I_2("", new j.y_2(clippingBuilder), localConfig, new j.C_2(liveBuilder), metadata,
                    requestMetadata);

            // 3) 设置媒体项，未连接时仅记录警告
            session.A_2 mediaController = controller;
            mediaController.T0();
            q0.z impl = mediaController.c;
            // When not connected the item is not set, but the calls after this still run and
            // status 2 is still reported.
            if (!impl.L0()) {
                m.b_2.B("MediaController", "The controller is not connected. Ignoring setMediaItem().");
            } else {
                impl.w0(item);
            }
            controller.d();
            controller.e();

            notifyStatus(2, "正在连接");
        } catch (Throwable t) {
            // Any Throwable from building the item or from the controller calls is reported as
            // status 3.
            notifyStatus(3, "无法播放");
        }
    }

    // ----------------------------------------------------------------
    // 绑定
    // ----------------------------------------------------------------
    public void connect() {
        // Returning here when a controller exists or an attempt is in progress keeps repeated
        // play() calls from starting parallel connections.
        if (controller != null || connecting) return;
        connecting = true;
        try {
            ComponentName component = new ComponentName(context, RadioPlaybackService.class);

            L1 token = new L1(context, component);

            Bundle args = Bundle.EMPTY;

            A.p_2 listener = new A.p_2(20);

            Looper looper = m.z.u();

            session.C_2 controllerCb = new session.C_2(looper);

            H.l_2 prompt = token.a.k() ? new H.l_2(new o.j_2(context)) : null;

            session.A_2 mediaController = new session.A_2(context, token, args, listener, looper, controllerCb, prompt);
            m.z.P(new Handler(looper), new q0.w_2(controllerCb, mediaController, 0));

            controllerCb.a(new RadioTask(this, controllerCb, 3), new app.task.DirectExecutor(1));

        } catch (Throwable t) {
            connecting = false;
            notifyStatus(3, "播放器启动失败");
        }
    }

    public void notifyStatus(final int status, final String msg) {
        // Reading the listener once means a change to statusListener after the null check cannot
        // affect the posted call.
        final ActivityDispatcher listener = statusListener;
        if (listener == null) return;
        // Posting runs onStatus on the main thread whatever thread the caller is on.
        mainHandler.post(() -> listener.onStatus(status, msg));
    }
}
