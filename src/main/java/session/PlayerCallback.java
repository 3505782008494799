package session;

import session.A1;
import session.y0_2;

/**
 * Single-method callback that is handed an A1 and a y0_2.
 */
public interface PlayerCallback {
    void onCallback(A1 controller, y0_2 info);
}
