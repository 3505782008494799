/*
 * Sends one queued datagram for DStarClient to address:port while holding the client's sendLock,
 * so it cannot overlap any other send that takes the same lock.
 */
package transport;

import app.dmr.DStarClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * DStarClient 发送线程上的一次发送：在 sendLock 下把 data 发往 address:port。
 * kind 2 为断开包，发完后关闭 socket（stop 只在没排队发送时自己关）。
 */
public final class SocketTask implements Runnable {
    public final DStarClient client;
    public final DatagramSocket socket;
    public final byte[] data;
    public final InetAddress address;
    public final int port;
    public final int kind;

    public SocketTask(DStarClient client, DatagramSocket socket, byte[] data, InetAddress address, int port, int kind) {
        this.client = client;
        this.socket = socket;
        this.data = data;
        this.address = address;
        this.port = port;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            synchronized (client.sendLock) {
                socket.send(new DatagramPacket(data, data.length, address, port));
            }
        } catch (Throwable e) {
            // Any error, Throwable included, becomes a status message, so the worker thread
            // survives and the close step below still runs.
            client.notifyStatus("D-Star 发送失败: " + e);
        }
        // Kind 2 closes the socket after the send attempt, whether that attempt succeeded or not.
        if (kind == 2) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
