package app.widget;

/** 开关变化时要执行的动作，经 CheckChangeListener 交给 MainActivity.onToggleChecked。 */
public interface ToggleListener extends Runnable {
}
