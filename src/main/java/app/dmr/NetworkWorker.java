/*
 * Runs one of three loops for an HbpClient on its own thread, picked by mode. Mode 0 drains the
 * client's send queue onto the UDP socket, 1 reads datagrams and hands copies to handlePacket, and
 * any other value drives login, retry, ping, session-statistics and timeout timing. All three
 * share the client's running flag, socket and timestamps. The keep-alive loop ends a connection by
 * clearing running, closing the socket and interrupting the tx and rx threads so their blocking
 * calls return.
 */
package app.dmr;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * HBP 客户端的网络工作任务，按 {@code mode} 执行其中一项：
 *
 * <ol start="0">
 *   <li>发送 — 从 {@code sendQueue} 阻塞取出 UDP 包并写入 socket</li>
 *   <li>接收 — 阻塞读取 socket 数据并交给 {@link HbpClient} 处理</li>
 *   <li>其他值 — 保活：登录、重发登录、PING、会话统计与超时检测</li>
 * </ol>
 *
 * @see HbpClient
 */
public final class NetworkWorker implements Runnable {

    public final int mode;

    public final HbpClient client;

    public NetworkWorker(HbpClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                txLoop();
                return;
            case 1:
                rxLoop();
                return;
            default:
                keepAliveLoop();
        }
    }

    // ================================================================
    //  TX 线程
    // ================================================================

    private void txLoop() {
        while (client.running) {
            byte[] data;
            try {
                // take blocks until a packet is queued; the interrupt sent on keep-alive shutdown
                // lands here and ends the loop.
                data = client.sendQueue.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                // With a missing or closed socket the packet is dropped, so the loop goes back to
                // the queue instead of stalling.
                if (client.socket != null && !client.socket.isClosed()) {
                    // The host is resolved on the first send and cached in serverAddress, so later
                    // sends skip the lookup.
                    if (client.serverAddress == null) {
                        client.serverAddress = InetAddress.getByName(client.host);
                    }
                    DatagramPacket packet =
                            new DatagramPacket(data, data.length, client.serverAddress, client.port);
                    client.socket.send(packet);
                }
            } catch (Exception e) {
                // Once running is false, errors come from the socket being closed on shutdown and
                // are not reported.
                if (client.running) {
                    String msg = e.getMessage();
                    client.notifyStatus("发送失败: " + e.getClass().getSimpleName() +
                            (msg != null ? ": " + msg : ""));
                }
            }
        }
    }

    // ================================================================
    //  RX 线程
    // ================================================================

    private void rxLoop() {
        // One 2048-byte buffer is reused for every receive; a longer datagram is truncated to the
        // buffer length.
        byte[] buf = new byte[2048];
        while (client.running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                client.socket.receive(packet);
            } catch (Exception e) {
                // Receive errors, including the one caused by closing the socket at shutdown, just
                // go back to the running check.
                continue;
            }
            // Any datagram counts as a sign of life for the 25-second silence check in the
            // keep-alive loop.
            client.lastPingTime = System.currentTimeMillis();

            int len = packet.getLength();
            // Copying exactly getLength bytes gives handlePacket a correctly sized array that the
            // next receive into buf cannot overwrite.
            byte[] data = new byte[len];
            System.arraycopy(packet.getData(), 0, data, 0, len);

            try {
                // 将整个包的处理包裹在 try 内，任何异常都不能让 RX 线程退出
                client.handlePacket(data);
            } catch (Exception e) {
                // 兜底：单包处理抛出的任何异常都不得终止接收线程
                client.notifyStatus("接收处理异常: " + e.getClass().getSimpleName() +
                        (e.getMessage() != null ? ": " + e.getMessage() : ""));
            }
        }
    }

    // ================================================================
    //  KeepAlive 线程
    // ================================================================

    private void keepAliveLoop() {
        // Starting the retry clock now puts the first resend about 3 seconds after this initial
        // login.
        long lastLoginRetry = System.currentTimeMillis();
        // 首次发送登录请求
        client.queuePacket(HbpClient.concat2(HbpClient.LOGIN_TAG, HbpClient.intToBytes(client.repeaterId)));
        while (client.running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
            long now = System.currentTimeMillis();

            // 状态 1：登录中
            if (client.state == 1 && now - client.connectTime > 12000) {
                client.setState(3, "连接超时");
                client.running = false;
                try {
                    if (client.socket != null) client.socket.close();
                } catch (Exception ignored) {
                }
                if (client.txThread != null) client.txThread.interrupt();
                if (client.rxThread != null) client.rxThread.interrupt();
                break;
            }

            // While still in state 1, the login is requeued every 3 seconds, clearing loginSent
            // and configSent first.
            if (client.state == 1 &&
                    now - lastLoginRetry > 3000) {
                lastLoginRetry = now;
                client.loginSent = false;
                client.configSent = false;
                client.queuePacket(HbpClient.concat2(HbpClient.LOGIN_TAG, HbpClient.intToBytes(client.repeaterId)));
                client.notifyStatus("重发登录请求");
            }

            // 会话空闲超过 700ms 视为结束，上报统计
            if (client.startTime > 0 && client.lastTime > 0) {
                long elapsed = now - client.lastTime;
                if (elapsed > 700) {
                    int durationSec = (int) ((now - client.startTime) / 1000);
                    // The ids are captured and both times reset before the callback, so the next
                    // pass cannot report the same session again.
                    int srcId = client.srcId;
                    int dstId = client.dstId;
                    client.startTime = 0;
                    client.lastTime = 0;
                    if (client.listener != null)
                        client.listener.onSessionStats(srcId, dstId, durationSec);
                }
            }

            // 状态 2：已激活，定期发送 PING
            if (client.state == 2 &&
                    now - client.lastAckTime > 5000) {
                client.lastAckTime = now;
                client.queuePacket(HbpClient.concat2(HbpClient.PING_TAG, HbpClient.intToBytes(client.repeaterId)));
            }

            // A lastPingTime more than 25000 ms old in state 2 means the server has gone silent
            // and triggers the same shutdown as the login timeout. A value of 0 means nothing has
            // been received yet and is skipped.
            if (client.state == 2 &&
                    client.lastPingTime > 0 &&
                    now - client.lastPingTime > 25000) {
                client.setState(3, "与服务器失去联系，正在重连…");
                client.running = false;
                try {
                    if (client.socket != null) client.socket.close();
                } catch (Exception ignored) {
                }
                if (client.txThread != null) client.txThread.interrupt();
                if (client.rxThread != null) client.rxThread.interrupt();
                break;
            }

        }
    }
}
