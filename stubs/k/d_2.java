package k;

/** 替身：media3 AudioProcessor（混淆名 k.d_2）。处理链为空，调用方没有用到它的方法。 */
public interface d_2 {
}
