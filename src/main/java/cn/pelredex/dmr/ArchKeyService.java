/*
 * Receives hardware key events as an accessibility service. It logs presses and releases, and
 * turns bound PTT keys into ACTION_DOWN or ACTION_UP broadcasts to this package. ArchAppState.hwTx
 * carries the transmit state from one event to the next, and toggle keys flip it.
 */
package cn.pelredex.dmr;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import app.dmr.Settings2;

/**
 * 无障碍按键捕获：每个外设按键的按下 / 松开记入外设按键记录（来源 "a11y"），“学习按键”对话框
 * （AccessibilityKeyWatcher、KeyReleaseWatcher）从中读取；外部 PTT 打开时，已绑定的 PTT 键在任何界面都按下 / 松开 PTT。
 */
public class ArchKeyService extends AccessibilityService {

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Settings are read fresh for every event, so a change to external PTT applies from the
        // next key.
        Settings2 cfg = new Settings2(this);
        String type = MainActivity.pttKeyType(this, event.getKeyCode());
        // A bound key is PTT only with external PTT on, and in the background only when that is allowed.
        boolean ptt = type != null && cfg.isExtPttEnabled()
                && ("1".equals(cfg.p.getString("extPttBackground", "1")) || ArchAppState.visible);
        // Held keys repeat their DOWN; only the first one is a press.
        if (event.getRepeatCount() > 0) return ptt;
        ArchAppState.lastKeyAction = event.getAction();
        ArchAppState.lastKeyCode = event.getKeyCode();
        ArchAppState.lastKeyAt = System.currentTimeMillis();
        ArchAppState.lastKeySource = "a11y";
        cfg.appendExtKeyLog(event.getKeyCode(), "a11y", event.getAction());
        if (!ptt) return false;
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if ("T".equals(type)) {
            // Toggle keys act on press only: the first press transmits, the next one stops.
            if (!down) return true;
            // Example: with hwTx false, a press sets down to true and transmits; the next press
            // sets it to false and stops; releases are consumed and ignored.
            down = !ArchAppState.hwTx;
        }
        ArchAppState.hwTx = down;
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(down ? ArchOverlayPttService.ACTION_DOWN : ArchOverlayPttService.ACTION_UP).setPackage(getPackageName()));
        return true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) { }

    @Override
    public void onInterrupt() { }
}
