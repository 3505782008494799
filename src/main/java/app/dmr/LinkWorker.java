/*
 * Runs one of three FmoClient loops, chosen by mode, until client.running turns false. Mode 0
 * connects, checks the socket each second and, after a failed connect or a null or closed socket,
 * disconnects and retries 5 s later. Mode 1 reads packets and passes type 3 payloads to
 * handleMessage; any other mode sends a keepalive every 20 s. Those two exit on their first error,
 * reporting state 3 and disconnecting if still running.
 */
package app.dmr;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import cn.pelredex.dmr.FmoClient;

public final class LinkWorker implements Runnable {
    public final int kind;
    public final FmoClient client;

    public LinkWorker(FmoClient client, int mode) {
        this.kind = mode;
        this.client = client;
    }

    @Override
    public final void run() {
        FmoClient client = this.client;
        switch (kind) {
            case 0:
                while (client.running) {
                    try {
                        client.connect();
                        while (client.running) {
                            Socket socket = client.socket;
                            // A dropped link shows up as a null or closed socket; leaving this
                            // loop leads to disconnect and the 5 s wait.
                            if (socket == null || socket.isClosed()) {
                                break;
                            }
                            Thread.sleep(1000L);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker at once, skipping the disconnect below.
                        return;
                    } catch (Exception e) {
                        if (client.running) {
                            client.log("FMO 连接失败: " + e.getMessage());
                            client.notifyState(3, "FMO 连接失败");
                        }
                    }
                    client.disconnect();
                    if (!client.running) {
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
                while (client.running) {
                    try {
                        Protocol.MqttPacket packet = client.readPacket();
                        // A null packet while running is turned into an IOException so it takes
                        // the disconnect path below; after shutdown the while check just ends the
                        // loop.
                        if (packet == null) {
                            if (client.running) {
                                throw new IOException("FMO 连接关闭");
                            }
                        } else if (packet.type == 3) {
                            // A payload that handleMessage cannot process is logged and skipped
                            // without dropping the link.
                            try {
                                client.handleMessage((byte[]) packet.payload);
                            } catch (Throwable e) {
                                client.log("忽略一条无法解析的报文: " + e);
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // 读超时：继续等待
                    } catch (Exception e) {
                        if (client.running) {
                            client.log("FMO 接收断开: " + e.getMessage());
                            client.notifyState(3, "FMO 连接已断开，自动重连中…");
                            client.disconnect();
                        }
                        break;
                    }
                }
                break;
            default:
                while (client.running) {
                    try {
                        // Sleeps first, so the first keepalive goes out 20 s after start, and
                        // running is checked again on waking.
                        Thread.sleep(20000L);
                        if (!client.running) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        // A failure in the empty type 12 packet, sendPresence or pruneExpired is
                        // handled as a lost link.
                        client.writePacket(12, new byte[0]);
                        client.sendPresence();
                        client.pruneExpired();
                    } catch (Exception e) {
                        if (client.running) {
                            client.log("FMO 心跳失败: " + e.getMessage());
                            client.notifyState(3, "FMO 连接已断开，自动重连中…");
                            client.disconnect();
                        }
                        break;
                    }
                }
                break;
        }
    }
}
