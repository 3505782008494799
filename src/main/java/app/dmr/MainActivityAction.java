/*
 * Runnable that carries a MainActivity and a fixed action number and, when run, calls exactly one
 * static MainActivity method with that activity. The numbers 0 to 28 each select their own method;
 * every other value, negative ones included, falls through to n0. The task does nothing else, so
 * its effect and the thread it runs on depend entirely on the chosen method and on whoever posts
 * it.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

/** 按 action 编号分发到 MainActivity 的各个任务. */
public final class MainActivityAction implements Runnable {
  /**
   * Fixed at construction; keep it in step with the case labels in run, since a number with no
   * case silently runs the default branch.
   */
  public final int action;
  public final MainActivity activity;

  public MainActivityAction(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0:
        MainActivity.b3(activity);
        return;
      case 1:
        MainActivity.H3(activity);
        return;
      case 2:
        MainActivity.S3(activity);
        return;
      case 3:
        MainActivity.q3(activity);
        return;
      case 4:
        MainActivity.c4(activity);
        return;
      case 5:
        MainActivity.l(activity);
        return;
      case 6:
        MainActivity.q2(activity);
        return;
      case 7:
        MainActivity.X1(activity);
        return;
      case 8:
        MainActivity.H1(activity);
        return;
      case 9:
        MainActivity.F1(activity);
        return;
      case 10:
        MainActivity.q1(activity);
        return;
      case 11:
        MainActivity.X0(activity);
        return;
      case 12:
        MainActivity.G2(activity);
        return;
      case 13:
        MainActivity.I(activity);
        return;
      case 14:
        MainActivity.K(activity);
        return;
      case 15:
        MainActivity.disconnectYsf(activity);
        return;
      case 16:
        MainActivity.disconnectP25(activity);
        return;
      case 17:
        MainActivity.disconnectNxdn(activity);
        return;
      case 18:
        MainActivity.Z(activity);
        return;
      case 19:
        MainActivity.E2(activity);
        return;
      case 20:
        MainActivity.x3(activity);
        return;
      case 21:
        MainActivity.I0(activity);
        return;
      case 22:
        MainActivity.P1(activity);
        return;
      case 23:
        MainActivity.o3(activity);
        return;
      case 24:
        MainActivity.g2(activity);
        return;
      case 25:
        MainActivity.v(activity);
        return;
      case 26:
        MainActivity.V3(activity);
        return;
      case 27:
        MainActivity.g4(activity);
        return;
      case 28:
        MainActivity.n(activity);
        return;
      // Not an error path: any unmatched action, such as 29 or -1, reaches n0 rather than being
      // rejected.
      default:
        MainActivity.n0(activity);
        return;
    }
  }
}
