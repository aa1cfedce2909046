package utils;

import android.app.Activity;
import android.view.WindowManager;

import com.obrolio.services.KioskService;

/**
 * Window settings of the launcher's screens.
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * In kiosk mode the screen is kept fullscreen (as the activity sets it up on create); outside
     * kiosk mode the fullscreen flag is cleared again.
     */
    public static void applyScreenSettings(Activity activity) {
        if (KioskService.isKioskModeEnabled(activity)) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
