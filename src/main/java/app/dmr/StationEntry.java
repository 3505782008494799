/*
 * lastSeen is the only mutable field, so it can be updated in place; the other fields are fixed at
 * construction.
 */
package app.dmr;

/** FMO/TELE 报来的一个在线电台：uid、呼号、频率（MHz）与最后一次收到的时间。 */
public final class StationEntry {
    public final int uid;
    public final String callsign;
    public final float freqMHz;
    public long lastSeen;

    public StationEntry(int uid, String callsign, float freqMHz, long lastSeenMs) {
        this.uid = uid;
        this.callsign = callsign;
        this.freqMHz = freqMHz;
        this.lastSeen = lastSeenMs;
    }
}
