/*
 * Implements the player's renderer factory: the constructor makes one C.e_2 from the context, and
 * buildRenderers returns six renderers in a fixed order. The first two share that C.e_2 and the
 * selector x.t_2.i, and the next two are bound to the handler's looper. Each of the first four
 * gets one of the passed listeners, in parameter order.
 */
package app.dmr;

import A.d_2;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/** 构建播放器的渲染器列表: 视频、音频、字幕、元数据等. */
public final class PlayerFactory implements player.RenderersFactory {
  public final C.e_2 bandwidthMeter;
  public final Context context;

  public PlayerFactory(Context context) {
    this.context = context;
    bandwidthMeter = new C.e_2(context);
  }

  public final q.f_2[] buildRenderers(
      Handler handler,
      q.G_2 videoListener,
      q.G_2 audioListener,
      q.G_2 textOutput,
      q.G_2 metadataOutput) {
    ArrayList list = new ArrayList();
    x.t_2 selector = x.t_2.i;
    list.add(new F.p_2(context, bandwidthMeter, selector, 5000L, handler, videoListener));
    // 音频输出的构建器: 先填配置, 再补齐未设置的默认组件
    j.z sinkBuilder = new j.z(0);
    sinkBuilder.d = context;
    sinkBuilder.e = s.f_2.c;
    sinkBuilder.g = s.M_2.a;
    sinkBuilder.a = false;
    sinkBuilder.b = false;
    m.b_2.i(!sinkBuilder.c);
    sinkBuilder.c = true;
    if (sinkBuilder.f == null) {
      sinkBuilder.f = new d_2(new k.d_2[0]);
    }
    if (sinkBuilder.h == null) {
      sinkBuilder.h = new H.l_2((Object) context);
    }
    s.L_2 sink = new s.L_2(sinkBuilder);
    // The built sink is not handed over directly; s.O receives the SpectrumTapAudioSink that wraps
    // it.
    SpectrumTapAudioSink audioSink = new SpectrumTapAudioSink(sink);
    list.add(new s.O(context, bandwidthMeter, selector, handler, audioListener, audioSink));
    list.add(new C.g_2(textOutput, handler.getLooper()));
    list.add(new y.b_2(metadataOutput, handler.getLooper()));
    list.add(new G.a_2());
    list.add(new w.f_2(w.b_2.g));
    return (q.f_2[]) list.toArray(new q.f_2[0]);
  }
}
