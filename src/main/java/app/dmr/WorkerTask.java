/*
 * Runnable for an HqAudio worker. Kind 0 stops the microphone and playback while holding the
 * worker's monitor, so code synchronized on the same worker sees both stopped together. Any other
 * kind calls MainActivity.restartAudio.
 */
package app.dmr;

import cn.pelredex.dmr.MainActivity;

public final class WorkerTask implements Runnable {
    public final HqAudio worker;
    public final int kind;

    public WorkerTask(HqAudio worker, int kind) {
        this.kind = kind;
        this.worker = worker;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                HqAudio worker = this.worker;
                synchronized (worker) {
                    worker.stopMic();
                    worker.stopPlayback();
                }
            }
            default -> MainActivity.restartAudio(worker);
        }
    }
}
