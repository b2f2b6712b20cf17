// Stand-in for so.dian.wecard.lib.base.utils.StatusBarUtils (a shared utility library of the maker, not served):
// StatusBarLightMode = dark status bar icons for a light bar, StatusBarDarkMode = light icons for a dark bar.
package so.dian.wecard.lib.base.utils;

import android.app.Activity;
import android.view.View;

public class StatusBarUtils {

    private StatusBarUtils() {
    }

    public static void StatusBarLightMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void StatusBarDarkMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
