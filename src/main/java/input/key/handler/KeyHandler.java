package input.key.handler;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import lib.core.settings.TimingSettings;

/**
 * Turns raw key downs and ups into taps and long presses. A key released before
 * TimingSettings.longInterval is a tap; one held longer is a long press, reported once while it
 * is held, and its release is no tap.
 */
public class KeyHandler {

    public interface KeyListener {
        boolean onKeyLongPress(int keyCode, KeyEvent event);

        boolean onKeyTap(int keyCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private KeyListener listener;
    private int downKey = KeyEvent.KEYCODE_UNKNOWN;
    private boolean longPressed;
    private Runnable longPressCheck;

    public void register(KeyListener listener) {
        this.listener = listener;
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeated downs of a held key are not new presses.
        if (event != null && event.getRepeatCount() > 0 && keyCode == downKey) {
            return;
        }
        handler.removeCallbacks(longPressCheck);
        downKey = keyCode;
        longPressed = false;
        longPressCheck = () -> {
            longPressed = true;
            if (listener != null) {
                listener.onKeyLongPress(keyCode, event);
            }
        };
        handler.postDelayed(longPressCheck, TimingSettings.longInterval);
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != downKey) {
            return;
        }
        handler.removeCallbacks(longPressCheck);
        downKey = KeyEvent.KEYCODE_UNKNOWN;
        if (!longPressed && listener != null) {
            listener.onKeyTap(keyCode);
        }
    }
}
