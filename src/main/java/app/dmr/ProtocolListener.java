package app.dmr;

/**
 * HBP 协议事件回调接口。
 *
 * @see HbpClient
 */
public interface ProtocolListener {
    
    /**
     * Callbacks can arrive on worker threads; onSessionStats comes straight from the keep-alive
     * thread.
     */
    void onIncomingCall(int callerId, int targetId);
    
    /**
     * 通话会话统计通知。
     *
     * @param srcId       源 ID
     * @param dstId       目标 ID
     * @param durationSec 通话时长，单位：秒
     */
    void onSessionStats(int srcId, int dstId, int durationSec);
    
    /**
     * 消息通知。
     *
     * @param msg 消息文本
     */
    void onMessage(String msg);
    
    void onError(int status, String reason);
    
    /**
     * 原始包数据通知。
     *
     * @param data 原始包数据
     */
    void onPacket(byte[] data);
}
