package j;

/** 替身：media3 VideoFrameProcessingException（混淆名 j.r0_2）。h 为未知时间戳的常量。 */
public final class r0_2 extends Exception {
    public static final int h = 0;

    public r0_2(Throwable cause) {
        super(cause);
    }
}
