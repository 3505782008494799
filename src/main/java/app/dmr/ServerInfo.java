/*
 * Mutable holder; its fields keep the Java defaults (0 or null) until set.
 */
package app.dmr;

/** FMO 注册服务 ping 的应答：服务器 uid、呼号、证书指纹，以及 MQTT 地址与端口。 */
public final class ServerInfo {
    public int uid;
    public String callsign;
    public String certFingerprint;
    public String mqttHost;
    public int mqttPort;
}
