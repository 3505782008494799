package session;

import android.os.Bundle;
import android.os.Parcel;

/**
 * 替身：R8 合并的 media3 会话辅助方法（混淆名 session.t1）：
 * c = AIDL 的 writeTypedObject，j = setMediaItemsWithStartIndexAndPosition。
 */
public final class t1 {
    private t1() {
    }

    public static void c(Parcel parcel, Bundle bundle) {
        if (bundle == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            bundle.writeToParcel(parcel, 0);
        }
    }

    /** The stand-in player holds one item: the start item of the list. */
    public static void j(A1 player, z0_2 items) {
        if (items.a == null || items.a.isEmpty()) return;
        int index = Math.max(0, Math.min(items.a.size() - 1, items.b));
        // The start position items.c is dropped; media3 applies it as well.
        player.setMediaItem(items.a.get(index));
    }
}
