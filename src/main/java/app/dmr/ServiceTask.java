package app.dmr;

import cn.pelredex.dmr.MainActivity;

import org.json.JSONArray;

/** 转发到 MainActivity 的两类异步任务, 由 mode 区分. */
public final class ServiceTask implements Runnable {
  /**
   * Fields are shared across modes. In mode 1, position holds the call state, size the peer id,
   * payload the callsign and callback the reason.
   */
  public final Object callback;
  public final Object owner;
  public final Object payload;
  public final int position;
  public final int mode;
  public final int size;

  public ServiceTask(MainActivity activity, JSONArray data, int index, int count, Runnable callback) {
    mode = 0;
    owner = activity;
    payload = data;
    position = index;
    size = count;
    this.callback = callback;
  }

  public ServiceTask(
      RadioCallbacks callbacks, int state, int peerId, String callsign, String reason) {
    mode = 1;
    owner = callbacks;
    position = state;
    size = peerId;
    payload = callsign;
    callback = reason;
  }

  @Override
  public final void run() {
    // Only the constructors set mode, to 0 or 1. Every non-zero mode takes the RadioCallbacks
    // path.
    switch (mode) {
      case 0:
        MainActivity.w0(
            (MainActivity) owner,
            (JSONArray) payload,
            position,
            size,
            (Runnable) callback);
        return;
      default:
        // Passes the activity held by RadioCallbacks, not owner itself.
        MainActivity.onDuplexCallState(
            ((RadioCallbacks) owner).activity,
            position,
            size,
            (String) payload,
            (String) callback);
    }
  }
}
