/*
 * Plain mutable holder of a level, a label and a ratio.
 */
package app.dmr;

public final class TrackState {
  public int level;
  public String label;
  public float ratio;
}
