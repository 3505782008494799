package session;

import java.util.List;

import session.A1;
import session.y0_2;

/**
 * Single-method callback that is handed an A1, a y0_2 and a raw List.
 */
public interface PlayerListCallback {
    void onResult(A1 player, y0_2 info, List list);
}
