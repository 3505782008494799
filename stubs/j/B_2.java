package j;

/** 替身：media3 MediaItem.LiveConfiguration.Builder（混淆名 j.B_2）：全部取“未设置”。 */
public final class B_2 {
    /**
     * Media3's builder also holds minimum and maximum offset and playback speed, all unset.
     */
    public long targetOffsetMs = -9223372036854775807L;
}
