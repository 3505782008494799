/*
 * Only lastSeen is mutable, so the time can be updated in place without replacing the object.
 */
package app.dmr;

/** ARCH-PRESENCE 报来的一个在线 App 用户：DMR ID、呼号与最后一次收到的时间。 */
public final class UserPresence {
    public final int dmrId;
    public final String callsign;
    public long lastSeen;

    public UserPresence(int dmrId, String callsign, long lastSeenMs) {
        this.dmrId = dmrId;
        this.callsign = callsign;
        this.lastSeen = lastSeenMs;
    }
}
