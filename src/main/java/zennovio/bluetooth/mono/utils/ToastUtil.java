/*
 * Declares a static showToast helper taking a context, text and duration.
 */
package zennovio.bluetooth.mono.utils;

import android.content.Context;

public class ToastUtil {

    public static void showToast(final Context context, final CharSequence text, final int duration) {
    }
}
