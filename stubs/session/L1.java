package session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * 替身：media3 SessionToken（混淆名 session.L1），指向一个会话服务。
 * a.k() = isLegacySession：服务只声明了旧的 MediaBrowserService 接口时为 true。
 */
public final class L1 {
    public static final class Impl {
        public final boolean legacy;

        Impl(boolean legacy) {
            this.legacy = legacy;
        }

        public boolean k() {
            return legacy;
        }
    }

    public final ComponentName component;
    public final Impl a;

    public L1(Context context, ComponentName component) {
        this.component = component;
        // A component declaring neither interface gives a non-legacy token here, where media3
        // throws IllegalArgumentException.
        this.a = new Impl(!declares(context, component, PlaybackSessionService.SERVICE_INTERFACE)
                && declares(context, component, "android.media.browse.MediaBrowserService"));
    }

    private static boolean declares(Context context, ComponentName component, String action) {
        List<ResolveInfo> found = context.getPackageManager()
                .queryIntentServices(new Intent(action).setPackage(component.getPackageName()), 0);
        for (ResolveInfo info : found) {
            if (info.serviceInfo != null && component.getClassName().equals(info.serviceInfo.name)) return true;
        }
        return false;
    }
}
