package app.dmr;

/** FMO 在线的 ARCH 用户：DMR ID、呼号与最后一次在线时间（毫秒）。 */
public final class UserPresence {
    public final int dmrId;
    public final String callsign;
    public final long lastSeen;

    public UserPresence(int dmrId, String callsign, long lastSeenMs) {
        this.dmrId = dmrId;
        this.callsign = callsign;
        this.lastSeen = lastSeenMs;
    }
}
