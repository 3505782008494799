package j;

/** 替身：media3 PlaybackException（混淆名 j.S_2），errorCode 沿用 media3 的错误码。 */
public class S_2 extends Exception {
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;
    public static final int ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003;

    public final int errorCode;

    /**
     * Unlike media3, no timestampMs is recorded when this exception is built.
     */
    public S_2(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
