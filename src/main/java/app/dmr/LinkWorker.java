package app.dmr;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import cn.pelredex.dmr.FmoClient;

/**
 * One runnable per FMO client job, picked by kind: 0 keeps the connection up, 1 reads packets, any
 * other value sends heartbeats. Every loop ends once client.running turns false.
 */
public final class LinkWorker implements Runnable {
    public final int kind;
    public final FmoClient client;

    public LinkWorker(FmoClient client, int mode) {
        this.kind = mode;
        this.client = client;
    }

    @Override
    public final void run() {
        FmoClient outer = this.client;
        switch (kind) {
            case 0:
                while (outer.running) {
                    try {
                        outer.connect();
                        // Checks the socket once a second. Leaving this loop means the socket is
                        // null or closed, so the outer loop disconnects and retries after 5 s.
                        while (outer.running) {
                            Socket socket = outer.socket;
                            if (socket == null || socket.isClosed()) {
                                break;
                            }
                            Thread.sleep(1000L);
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        if (outer.running) {
                            outer.log("FMO 连接失败: " + e.getMessage());
                            outer.notifyState(3, "FMO 连接失败");
                        }
                    }
                    // Runs after both a normal exit and a failed connect, so the old connection is
                    // torn down before the next attempt.
                    outer.disconnect();
                    if (!outer.running) {
                        break;
                    }
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                break;
            case 1:
                while (outer.running) {
                    try {
                        Protocol.MqttPacket packet = outer.readPacket();
                        // A null packet counts as a closed link only while running. During
                        // shutdown the loop just re-tests running and exits.
                        if (packet == null) {
                            if (outer.running) {
                                throw new IOException("FMO 连接关闭");
                            }
                        } else if (packet.type == 3) {
                            // A PUBLISH (MQTT type 3) that fails to parse is logged and skipped,
                            // so one bad message does not drop the link.
                            try {
                                outer.handleMessage((byte[]) packet.payload);
                            } catch (Throwable e) {
                                outer.log("忽略一条无法解析的报文: " + e);
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // 读超时：继续等待
                    } catch (Exception e) {
                        if (outer.running) {
                            outer.log("FMO 接收断开: " + e.getMessage());
                            outer.notifyState(3, "FMO 连接已断开，自动重连中…");
                            outer.disconnect();
                        }
                        // Any other error ends this reader. Reconnecting is left to the kind-0
                        // loop, which polls the socket.
                        break;
                    }
                }
                break;
            default:
                while (outer.running) {
                    try {
                        Thread.sleep(20000L);
                        if (!outer.running) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        // MQTT PINGREQ (type 12) with an empty body, sent every 20 s before
                        // presence and expiry pruning. Any failure here disconnects and ends this
                        // loop.
                        outer.writePacket(12, new byte[0]);
                        outer.sendPresence();
                        outer.pruneExpired();
                    } catch (Exception e) {
                        if (outer.running) {
                            outer.log("FMO 心跳失败: " + e.getMessage());
                            outer.notifyState(3, "FMO 连接已断开，自动重连中…");
                            outer.disconnect();
                        }
                        break;
                    }
                }
                break;
        }
    }
}
