/*
 * Holds one decoded MQTT packet as a type and a payload.
 */
package Protocol;

/** 读到的一个 MQTT 报文：类型（固定头高 4 位）与报文体（byte[]）。 */
public final class MqttPacket {
    public int type;
    public Object payload;
}
