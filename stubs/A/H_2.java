/*
 * Only holds a period uid and sequence number.
 */
package A;

/** 替身：media3 MediaSource.MediaPeriodId（混淆名 A.H_2）。 */
public final class H_2 {
    public final Object periodUid;
    public final long windowSequenceNumber;

    public H_2(Object periodUid, long windowSequenceNumber) {
        this.periodUid = periodUid;
        this.windowSequenceNumber = windowSequenceNumber;
    }
}
