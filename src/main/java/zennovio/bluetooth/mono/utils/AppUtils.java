/*
 * Static helpers used across the app: creating the notification channel, broadcasting the active
 * state inside the app, seeding a version preference, asking the user to turn Bluetooth on,
 * opening a feedback email and triggering a widget redraw. The methods share no fields and need no
 * call order. Their only common state is SharedPreferences keys: two read-only checks go through
 * PrefsHelper, and the other methods use whatever preferences the caller passes in.
 */
package zennovio.bluetooth.mono.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import zennovio.bluetooth.mono.R;
import zennovio.bluetooth.mono.widget.MyAppWidget;

public class AppUtils {

    /**
     * Android 8.0 (API 26) and later need a channel before notifications show; on older versions
     * the method does nothing. The fixed id string must match whatever notifications post to this
     * channel.
     */
    public static void createNotificationChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("zennovio.bluetooth.mono.MY_CHANNEL",
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.channel_description));
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered inside this app
     * process. Any exception is caught and ignored, so the caller gets no signal if the broadcast
     * is not sent.
     */
    public static void sendActiveBroadcast(final Context context, final boolean isActive) {
        try {
            Intent intent = new Intent("localBroadcastBMActive");
            intent.putExtra("actionBooelanIsActive", isActive);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Writes 1 only when the key is unset or holds 0; any other stored value is left as it is, so
     * calls after the first change nothing. apply() saves in the background.
     */
    public static void setInitialVersion(final SharedPreferences sharedPreferences) {
        if (sharedPreferences.getInt("versionApp", 0) == 0) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            ed.putInt("versionApp", 1);
            ed.apply();
        }
    }

    /**
     * Prompts only when the checkBluetooth preference is true and the adapter is off. The result
     * comes back to the activity's onActivityResult with request code 0.
     */
    public static void requestBluetoothEnable(final SharedPreferences sharedPreferences, final Activity activity) {
        boolean checkBluetooth = sharedPreferences.getBoolean("checkBluetooth", false);
        if (checkBluetooth) {
            try {
                // On a device without Bluetooth this returns null, and the catch block then ends
                // the method without a prompt.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!mBluetoothAdapter.isEnabled()) {

                    // Skips the launch when there is no activity or it is closing, since a dialog
                    // started from a finishing activity would not be shown to the user.
                    if (activity != null && !activity.isFinishing()) {
                        activity.startActivityForResult(
                                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void sendFeedbackEmail(final Context context) {
        // The body starts with the SDK level, brand and model, followed by a localized greeting.
        String phoneStr = "Version 1.82, " + Build.VERSION.SDK_INT
                + ". Model : " + Build.BRAND + ", "
                + Build.MODEL + "\n\n";

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bluetooth Mono Android");
        emailIntent.putExtra(Intent.EXTRA_TEXT, phoneStr + context.getString(R.string.saluto_email)
                + ", Example Studio \n");
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
        emailIntent.setData(Uri.parse("mailto:support@mail.example"));
        // Needed because the context may not be an Activity.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            // With no email app installed, a short toast shows the error text and the address.
            Toast.makeText(context, context.getText(R.string.error_email) + " support@mail.example",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The intent has no action, so MyAppWidget.onReceive takes its non-toggle branch and redraws
     * every widget from the stored flag. Exceptions are swallowed.
     */
    public static void sendWidgetUpdate(final Context context) {
        try {
            Intent intent = new Intent(context, MyAppWidget.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
        } catch (Exception e) {
        }
    }

    /**
     * Both checks return false when the key has never been written.
     */
    public static boolean isServiceRunning(final Context context) {
        final SharedPreferences sharedPreferences = PrefsHelper.getPrefs(context);
        return sharedPreferences.getBoolean("zennovio.bluetooth.mono.action.IS_SERVICE_RUN", false);
    }

    public static boolean isBluetoothActive(final Context context) {
        final SharedPreferences sharedPreferences = PrefsHelper.getPrefs(context);
        return sharedPreferences.getBoolean("zennovio.bluetooth.mono.action.BM_IS_ACTIVE", false);
    }

}
