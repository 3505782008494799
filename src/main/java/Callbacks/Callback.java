package Callbacks;

/** DispatchTask 交给 MainActivity 各回调步骤的回调。 */
public interface Callback extends Runnable {
}
