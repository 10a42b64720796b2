/*
 * Drives BluetoothService under Robolectric and checks what it leaves behind: the shadow
 * AudioManager, the stored flags, the posted notification, the widget views and the local
 * broadcasts. Each test builds the service, then sends start commands whose actions are the shared
 * prefix plus a suffix. One default preferences store both seeds settings such as list_pref_mode
 * and keepNotification and carries the service's output flags. setUp turns the shadow Bluetooth
 * adapter on and registers a local receiver before any service exists, so every broadcast the
 * service sends is recorded in order. Most tests send several commands to one controller, so each
 * step sees the state the previous one left.
 */
package zennovio.bluetooth.mono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import zennovio.bluetooth.mono.widget.MyAppWidget;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * Prefix shared by the service's command actions and its stored flag keys; send and active
     * append the suffix, so "SERVICE_START" becomes the full start action.
     */
    static final String ACTION = "zennovio.bluetooth.mono.action.";

    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;
    /**
     * One entry per local broadcast received, holding its actionBooelanIsActive extra; JUnit
     * builds a new test instance per test, so the list starts empty each time.
     */
    private final List<Boolean> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Bluetooth is on by default so starts succeed; startWithBluetoothOffStaysOff turns it off
        // again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra defaults to false, so a broadcast without it is recorded as off.
                broadcasts.add(intent.getBooleanExtra("actionBooelanIsActive", false));
            }
        }, new IntentFilter("localBroadcastBMActive"));
    }

    private ServiceController<BluetoothService> service() {
        // create() runs onCreate only; no start command is delivered until send is called.
        return Robolectric.buildService(BluetoothService.class).create();
    }

    private void send(ServiceController<BluetoothService> service, String action) {
        Intent intent = new Intent(app, BluetoothService.class);
        // A null action leaves the intent with no action, which the service treats as a toggle
        // (see noActionTogglesAndNullIntentChangesNothing).
        if (action != null) {
            intent.setAction(ACTION + action);
        }
        // Every call passes flags 0 and start id 1; idling the main looper afterwards runs
        // anything the service posted there before the test asserts.
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean active() {
        return prefs.getBoolean(ACTION + "BM_IS_ACTIVE", false);
    }

    private Notification posted() {
        // Reads the notification posted under id 1234, the id the service also uses for
        // foreground; null once it has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
    }

    private String text(Notification notification, int id) {
        // Inflates the notification's RemoteViews with a null parent and reads the text of one
        // view by id.
        return ((TextView) notification.contentView.apply(app, null).findViewById(id)).getText().toString();
    }

    @Test
    public void createGoesToForegroundWithTheOnNotification() {
        BluetoothService service = service().get();

        assertEquals(1234, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("zennovio.bluetooth.mono.MY_CHANNEL", notification.getChannelId());
        assertEquals("Bluetooth Mono", text(notification, R.id.notification_title));
        assertEquals("On", text(notification, R.id.notification_descr));
        assertTrue(prefs.getBoolean(ACTION + "IS_SERVICE_RUN", false));
    }

    @Test
    public void startTurnsScoOnInTheStoredModeAndTellsEveryone() {
        // Mode "2" is expected to map to MODE_IN_CALL, whereas with no stored mode the service
        // picks MODE_IN_COMMUNICATION (see restartAppliesTheNewModeAndFinishStops).
        prefs.edit().putString("list_pref_mode", "2").apply();
        // The widget exists before the start so the service's update of it can be checked;
        // widget_activate is the view shown while active.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppWidget.class, R.layout.my_app_widget);
        ServiceController<BluetoothService> service = service();

        send(service, "SERVICE_START");

        assertTrue(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(active());
        assertEquals("On", text(posted(), R.id.notification_descr));
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_activate).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.widget_disable).getVisibility());
        assertEquals(List.of(true), broadcasts);
    }

    @Test
    public void startWithBluetoothOffStaysOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ServiceController<BluetoothService> service = service();

        send(service, "SERVICE_START");

        assertFalse(audio.isBluetoothScoOn());
        assertFalse(active());
        assertEquals(List.of(false), broadcasts);
    }

    @Test
    public void pauseKeepsTheNotificationOnlyWhenAsked() {
        // With keepNotification true, pausing must leave the service running and its notification
        // updated to "Off" rather than stopping it.
        prefs.edit().putBoolean("keepNotification", true).apply();
        ServiceController<BluetoothService> kept = service();
        send(kept, "SERVICE_START");
        send(kept, "SERVICE_PAUSE");

        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(active());
        assertFalse(shadowOf(kept.get()).isStoppedBySelf());
        assertEquals("Off", text(posted(), R.id.notification_descr));

        prefs.edit().putBoolean("keepNotification", false).apply();
        // A second controller on the same preferences and audio manager shows the stop path with
        // keepNotification false.
        ServiceController<BluetoothService> stopped = service();
        send(stopped, "SERVICE_START");
        send(stopped, "SERVICE_PAUSE");
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf());
    }

    @Test
    public void restartAppliesTheNewModeAndFinishStops() {
        ServiceController<BluetoothService> service = service();
        send(service, "SERVICE_START");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        prefs.edit().putString("list_pref_mode", "2").apply();
        // Restart re-reads list_pref_mode, so MODE_IN_COMMUNICATION becomes MODE_IN_CALL without a
        // pause in between, and SCO stays on.
        send(service, "SERVICE_RESTART");
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isBluetoothScoOn());

        send(service, "SERVICE_FINISH");
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void checkStateActsOnlyOnAMismatch() {
        prefs.edit().putBoolean("keepNotification", true).apply();
        // MODE_RINGTONE serves as a marker: if it survives, the first CHECK_STATE changed nothing
        // while the stored flag and SCO both read off.
        audio.setMode(AudioManager.MODE_RINGTONE);
        ServiceController<BluetoothService> service = service();

        send(service, "CHECK_STATE");
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());

        // Storing the flag as true creates a mismatch with SCO still off, which CHECK_STATE
        // resolves by turning SCO on in the default mode.
        prefs.edit().putBoolean(ACTION + "BM_IS_ACTIVE", true).apply();
        send(service, "CHECK_STATE");
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void noActionTogglesAndNullIntentChangesNothing() {
        ServiceController<BluetoothService> service = service();
        // Called directly so the service sees a null intent; it must neither broadcast nor stop
        // itself.
        service.get().onStartCommand(null, 0, 1);
        assertTrue(broadcasts.isEmpty());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        send(service, null);
        assertTrue(active());
        send(service, null);
        assertFalse(active());
        assertEquals(List.of(true, false), broadcasts);
    }

    @Test
    public void destroyTurnsEverythingOff() {
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppWidget.class, R.layout.my_app_widget);
        ServiceController<BluetoothService> service = service();
        send(service, "SERVICE_START");
        assertNotNull(posted());

        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(audio.isBluetoothScoOn());
        assertFalse(active());
        // The default of true makes this pass only if false was actually stored, not if the key
        // were removed.
        assertFalse(prefs.getBoolean(ACTION + "IS_SERVICE_RUN", true));
        assertNull(posted());
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        // After destroy the widget shows widget_disable, the view used while inactive.
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_disable).getVisibility());
    }
}
