package j;

/** 替身：media3 VideoFrameProcessor.Factory（混淆名 j.s0_2）。调用方没有用到它的方法。 */
public interface s0_2 {
}
