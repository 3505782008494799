/*
 * Maps player callbacks onto PlaybackController.notifyStatus as a code and a message: 1 for
 * playing, paused or ready, 2 for buffering or retrying, 3 when retries run out, and 0 at the end.
 * Errors post a WorkerTask to the controller's main handler after 1.5 s, and state 3 in i clears
 * the retry counter that f increments.
 */
package app.dmr;

import j.S_2;

/** 播放器状态监听: 播放/暂停、缓冲、就绪以及出错后的重试. */
public final class PlayerListener implements j.X_2 {
  public final PlaybackController playback;

  public PlayerListener(PlaybackController playback) {
    this.playback = playback;
  }

  @Override
  public final void V(boolean playing) {
    PlaybackController pc = playback;
    if (playing) pc.notifyStatus(1, "播放中");
    else {
      session.A_2 controller = pc.controller;
      // Stopping reports a pause only when the controller exists and its k() returns 3; otherwise
      // nothing is sent.
      if (controller != null && controller.k() == 3) pc.notifyStatus(1, "已暂停");
    }
  }

  @Override
  public final void f(S_2 error) {
    PlaybackController pc = playback;
    // Allows at most two retries, each posted 1.5 s later. retryCount counts them and is reset
    // to 0 once state 3 arrives.
    if (pc.retryCount < 2) {
      pc.retryCount = pc.retryCount + 1;
      pc.mainHandler.postDelayed(new app.task.WorkerTask(19, this), 1500L);
      pc.notifyStatus(2, "线路不稳定，正在重试");
    } else {
      pc.notifyStatus(3, "线路不可用");
    }
  }

  @Override
  public final void i(int state) {
    PlaybackController pc = playback;
    String message;
    int status;
    if (state == 2) {
      status = 2;
      message = "缓冲中";
    } else if (state == 3) {
      pc.retryCount = 0;
      status = 1;
      message = pc.isPlaying() ? "播放中" : "已就绪";
    } else if (state == 4) {
      status = 0;
      message = "播放结束";
    } else return;
    pc.notifyStatus(status, message);
  }
}
