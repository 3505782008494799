package session;

/** 替身：media3 MediaSession.ControllerInfo（混淆名 session.y0_2）：来访控制器的包名。 */
public class y0_2 {
    public final String packageName;

    public y0_2(String packageName) {
        this.packageName = packageName;
    }
}
