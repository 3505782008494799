package session;

/** 替身：media3 MediaSession（混淆名 session.A0_2）。session.PlaybackSession 继承它。 */
public class A0_2 {
}
