/*
 * Process-wide status fields, each volatile so a value written on one thread is seen by readers on
 * any other thread.
 */
package cn.pelredex.dmr;

/** 最微小的进程级运行状态：不在这里做控制、不接 PTT。 */
public class ArchAppState {
  public static volatile int lastKeyAction = -1;
  public static volatile int lastKeyCode = 0;
  public static volatile long lastKeyAt = 0L;
  public static volatile String lastKeySource = "";
  public static volatile long lastBroadcastAt = 0L;
  public static volatile String lastBroadcastAction = "";
  public static volatile boolean hwTx = false;
  public static volatile boolean visible = false;
}
