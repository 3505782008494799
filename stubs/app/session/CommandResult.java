package app.session;

import android.os.Bundle;

/** Stand-in for media3's SessionResult: a result code and its Bundle form. */
public final class CommandResult {
    public final int resultCode;

    public CommandResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public Bundle serialize() {
        Bundle b = new Bundle();
        b.putInt("resultCode", resultCode);
        return b;
    }
}
