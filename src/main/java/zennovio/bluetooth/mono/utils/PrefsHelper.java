/*
 * Hands callers the context's default SharedPreferences, the same store the tests in this module
 * seed and read through PreferenceManager directly.
 */
package zennovio.bluetooth.mono.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    /**
     * The one store for the app's state and settings: the default shared preferences, which the
     * preference screen and the widget use too.
     */
    public static SharedPreferences getPrefs(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
