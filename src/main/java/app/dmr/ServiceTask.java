package app.dmr;

import cn.pelredex.dmr.MainActivity;

import org.json.JSONArray;

/** 转发到 MainActivity 的两类异步任务, 由 mode 区分. */
public final class ServiceTask implements Runnable {
  /**
   * Fields are shared across modes. In mode 1, payload holds the device string and callback holds
   * the message.
   */
  public final Object callback;
  public final Object owner;
  public final Object payload;
  public final int position;
  public final int mode;
  public final int size;

  public ServiceTask(MainActivity a, JSONArray data, int index, int count, Runnable callback) {
    mode = 0;
    owner = a;
    payload = data;
    position = index;
    size = count;
    this.callback = callback;
  }

  public ServiceTask(
      RadioCallbacks a, int index, int count, String device, String message) {
    mode = 1;
    owner = a;
    position = index;
    size = count;
    payload = device;
    callback = message;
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
        MainActivity.m6(
            ((RadioCallbacks) owner).activity,
            position,
            size,
            (String) payload,
            (String) callback);
    }
  }
}
