/*
 * Runs a started foreground service that turns Bluetooth SCO audio routing on and off in response
 * to action intents. The static helpers build an intent carrying one action string and pass it to
 * startService. onStartCommand dispatches on that action to setScoActive, which drives
 * AudioManager and records the outcome in the active field and the BM_IS_ACTIVE preference. It
 * then refreshes the custom notification and the widget and sends the active broadcast. onCreate
 * puts the service in the foreground and reads the SCO mode before any command is handled;
 * onDestroy turns SCO off if it was on and clears the running and active flags.
 */
package zennovio.bluetooth.mono;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import zennovio.bluetooth.mono.ui.MainActivity;
import zennovio.bluetooth.mono.utils.AppUtils;
import zennovio.bluetooth.mono.utils.PrefsHelper;
import zennovio.bluetooth.mono.utils.ToastUtil;

public class BluetoothService extends Service {
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private NotificationCompat.Builder builder;
    /**
     * Mirrors whether SCO is on. setScoActive sets it true only after all of its start calls
     * returned without throwing, and CHECK_STATE may also overwrite it from
     * AppUtils.isBluetoothActive.
     */
    private boolean active = false;
    /**
     * Audio mode applied when SCO starts; loadMode refreshes it from the list_pref_mode
     * preference.
     */
    private int scoMode = AudioManager.MODE_IN_COMMUNICATION;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // showNotification calls startForeground, so the service is in the foreground and builder
        // and remoteViews exist before the first command arrives.
        showNotification();
        loadMode();
        PrefsHelper.getPrefs(this).edit().putBoolean("zennovio.bluetooth.mono.action.IS_SERVICE_RUN", true).apply();
    }

    private void loadMode() {
        String mode = PrefsHelper.getPrefs(this).getString("list_pref_mode", AudioManager.MODE_IN_COMMUNICATION + "");
        // The preference holds the mode as a decimal string, and the default is the same constant
        // turned into a string, so an absent key round-trips to MODE_IN_COMMUNICATION. A
        // non-numeric string makes parseInt throw NumberFormatException.
        scoMode = mode != null ? Integer.parseInt(mode) : AudioManager.MODE_IN_COMMUNICATION;
    }

    @Override
    public void onDestroy() {
        // Audio is routed back only if SCO was on, so destroying an idle service leaves the audio
        // mode untouched.
        if (active) {
            setScoActive(false);
            active = false;
        }
        PrefsHelper.getPrefs(this).edit().putBoolean("zennovio.bluetooth.mono.action.BM_IS_ACTIVE", false).apply();
        PrefsHelper.getPrefs(this).edit().putBoolean("zennovio.bluetooth.mono.action.IS_SERVICE_RUN", false).apply();
        AppUtils.sendWidgetUpdate(this);
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nManager != null) {
            nManager.cancelAll();
        }
        // Passing true also removes the foreground notification with id 1234.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to dispatch; START_NOT_STICKY asks the system not to
        // recreate the service after it is killed.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        //notification and view re-check
        if (builder == null || remoteViews == null) {
            // updateNotification below writes into remoteViews and builder, so both must exist
            // before any action is handled.
            showNotification();
        }

        String action = (intent.getAction() != null) ? intent.getAction() : "";
        switch (action) {

            case "zennovio.bluetooth.mono.action.SERVICE_START":
                setScoActive(true);
                break;

            case "zennovio.bluetooth.mono.action.SERVICE_PAUSE":
                setScoActive(false);
                break;

            case "zennovio.bluetooth.mono.action.SERVICE_RESTART":
                loadMode();
                // Re-applies the current state with the freshly read mode. When the state is off,
                // this runs the shutdown steps again, and updateNotification may then stop the
                // service.
                setScoActive(active);
                break;

            case "zennovio.bluetooth.mono.action.SERVICE_FINISH":
                setScoActive(false);
                stopSelf();
                // Returns early so updateNotification and the broadcasts are skipped; onDestroy
                // then clears the preferences and refreshes the widget.
                return START_NOT_STICKY;

            case "zennovio.bluetooth.mono.action.CHECK_STATE":
                boolean isActive = AppUtils.isBluetoothActive(this);
                // setScoActive runs only when the two states differ. For example, if active is
                // false but the reported state is true, the start calls run again with the current
                // mode.
                if (active != isActive) {
                    active = isActive;
                    setScoActive(active);
                }
                break;

            default:
                // Any other action, including the action-less intent behind the notification,
                // toggles SCO.
                setScoActive(!active);
                break;
        }
        // When the new state is off and keepNotification is false, this calls stopSelf, which
        // leads to onDestroy.
        updateNotification(active);
        AppUtils.sendWidgetUpdate(this);
        AppUtils.sendActiveBroadcast(this, active);
        return START_NOT_STICKY;
    }

    /**
     * The parameter shadows the field, so the field is written only through this.active. Turning
     * on succeeds only when an adapter exists and is enabled, and that path returns after storing
     * true. A missing or disabled adapter, or an exception from any start call, falls through to
     * the same steps as a request to turn off, so both the field and BM_IS_ACTIVE end false.
     */
    private void setScoActive(boolean active) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        if (active) {
            try {
                BluetoothAdapter bAdapt = BluetoothAdapter.getDefaultAdapter();
                if (bAdapt == null || !bAdapt.isEnabled()) {
                    Toast.makeText(this, R.string.star_failed, Toast.LENGTH_SHORT).show();
                } else {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    audioManager.setMode(scoMode);
                    ToastUtil.showToast(this, this.getText(R.string.star_correct), Toast.LENGTH_SHORT);
                    PrefsHelper.getPrefs(this).edit().putBoolean("zennovio.bluetooth.mono.action.BM_IS_ACTIVE", true).apply();
                    this.active = true;
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.star_failed, Toast.LENGTH_SHORT).show();
            }
        }
        ToastUtil.showToast(this, "disattivato", Toast.LENGTH_SHORT);
        // The mode is reset to normal before SCO is stopped, reversing the order of the start
        // calls.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        this.active = false;
        PrefsHelper.getPrefs(this).edit().putBoolean("zennovio.bluetooth.mono.action.BM_IS_ACTIVE", false).apply();
    }

    private void showNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent notificationIntent = new Intent(this, BluetoothService.class);
        // This intent carries no action, so tapping the notification reaches the default branch of
        // onStartCommand and toggles SCO.
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);


        remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
        //set title and text description
        remoteViews.setTextViewText(R.id.notification_title, getResources().getString(R.string.app_name));
        remoteViews.setTextViewText(R.id.notification_descr, this.getString(R.string.on));
        //onclick
        remoteViews.setOnClickPendingIntent(R.id.notification_button, activityPendingIntent);

        //builder
        builder = new NotificationCompat.Builder(this, "zennovio.bluetooth.mono.MY_CHANNEL");
        builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(false)
                .setOngoing(true)
                .setContent(remoteViews)
                .setContentIntent(servicePendingIntent);

        Notification notification = builder.build();

        // This id must match the one used in updateNotification, so that later notify calls
        // replace this foreground notification instead of adding a second one.
        startForeground(1234, notification);
    }

    /**
     * Reuses the builder and remoteViews made by showNotification and changes only the state icon,
     * the text and the small icon.
     */
    private void updateNotification(boolean isOn) {
        String text = this.getString(isOn ? R.string.on : R.string.off);
        int stateIcon = isOn ? R.drawable.icon_widget_activate : R.drawable.icon_widget_disable;
        int smallIcon = isOn ? R.drawable.ic_notification : R.drawable.ic_notification_disabled;

        remoteViews.setImageViewResource(R.id.icon, stateIcon);
        remoteViews.setTextViewText(R.id.notification_descr, text);
        builder.setSmallIcon(smallIcon);
        SharedPreferences sharedPref = PrefsHelper.getPrefs(this);
        boolean keepNotWhenDisable = sharedPref.getBoolean("keepNotification", false);
        //check to see if we have to stop/keep the notification
        if (isOn || keepNotWhenDisable) {
            notificationManager.notify(1234, builder.build());
        } else {
            this.stopSelf();
        }
    }

    public static void restart(Activity activity) {
        sendAction(activity, "zennovio.bluetooth.mono.action.SERVICE_RESTART");
    }

    public static void pause(Activity activity) {
        sendAction(activity, "zennovio.bluetooth.mono.action.SERVICE_PAUSE");
    }

    public static void start(Activity activity) {
        sendAction(activity, "zennovio.bluetooth.mono.action.SERVICE_START");
    }

    public static void checkState(Activity activity) {
        sendAction(activity, "zennovio.bluetooth.mono.action.CHECK_STATE");
    }

    /**
     * Does nothing for a null or finishing activity. Otherwise startService creates the service if
     * needed and delivers the action to onStartCommand.
     */
    private static void sendAction(Activity activity, String action) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, BluetoothService.class).setAction(action);
        activity.startService(intent);
    }
}
