/*
 * Callback for close and error notifications, with a shared EMPTY constant built once from p_2(5).
 */
package app.task;

import A.p_2;

public interface StateListener {
    p_2 EMPTY = new p_2(5);

    void onClosed();
    void onError();
}
