package A;

/**
 * 替身：R8 混淆后的库类型 A.M_2，ActivityClickListener 带着它。原库认不出来，
 * 这里只保留调用方用到的部分——它是一个 Runnable。
 */
public interface M_2 extends Runnable {
}
