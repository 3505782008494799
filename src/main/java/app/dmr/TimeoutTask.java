/*
 * Each run makes one check of the client's state and acts only if the awaited event still has not
 * happened.
 */
package app.dmr;

import cn.pelredex.dmr.DuplexCallClient;

/** Timeout checks of DuplexCallClient: PTT acknowledgement (mode 0) or channel join (other modes). */
public final class TimeoutTask implements Runnable {
    public final int mode;
    public final DuplexCallClient client;

    public TimeoutTask(DuplexCallClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // Resends PTT only if the button is still held, no grant has arrived and the
                // session is ready; the task does not schedule itself again.
                if (client.pttHeld && !client.granted && client.isSessionReady()) {
                    client.showToast("PTT acknowledgement timeout, retry once");
                    client.sendPtt(true);
                }
                break;
            default:
                // A connection that never joined is torn down and reported with status 3 and a
                // reason text.
                if (client.connected && !client.joined) {
                    client.showToast("joined timeout, reconnect");
                    client.disconnect();
                    client.postCallStatus(3, "join timeout");
                }
                break;
        }
    }
}
