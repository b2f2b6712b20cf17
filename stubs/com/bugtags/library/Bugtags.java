// Stand-in for com.bugtags.library.Bugtags (Bugtags bug-reporting service SDK): a plain stand-in that reports
// nothing anywhere; the calls only keep the activity hooks in place.
package com.bugtags.library;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

public class Bugtags {

    private Bugtags() {
    }

    public static void start(Application application) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }
}
