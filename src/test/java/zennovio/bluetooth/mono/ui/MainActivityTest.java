/*
 * Exercises MainActivity under Robolectric through its views, menu and lifecycle, checking the
 * intents it starts, the preferences it writes and how it mirrors the shadow AudioManager and
 * Bluetooth adapter. Where the activity has a fallback, a test first lets any intent start. It
 * then turns on checkActivities(true), so only intents that some activity resolves can start, and
 * registers handlers with handle or a mail filter to steer which branch runs. The switch tests run
 * the real BluetoothService with the intent the activity sent, so the activity reacts to the
 * service's local broadcast.
 */
package zennovio.bluetooth.mono.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import zennovio.bluetooth.mono.BluetoothService;
import zennovio.bluetooth.mono.R;
import zennovio.bluetooth.mono.utils.view.CustomSwitchCompat;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The stored flag the service writes and the activity reads to set the switch at launch.
     */
    private static final String ACTIVE = "zennovio.bluetooth.mono.action.BM_IS_ACTIVE";

    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Lets the settings app answer intents like this one. */
    static void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * getNextStartedActivity pops the oldest started intent, so each call sees the next one, or
     * null when none is left.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertSwitch(MainActivity activity, boolean on) {
        assertEquals(on, ((CustomSwitchCompat) activity.findViewById(R.id.active_switch)).isChecked());
        assertEquals(on ? "On" : "Off", ((TextView) activity.findViewById(R.id.text_switch)).getText().toString());
    }

    @Test
    public void launchPreparesTheScreen() {
        MainActivity activity = launch();

        assertEquals(R.style.AppTheme, activity.getThemeResId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("zennovio.bluetooth.mono.MY_CHANNEL"));
        // With no stored version the activity writes 1.
        assertEquals(1, prefs.getInt("versionApp", 0));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        // No request to enable Bluetooth is made while checkBluetooth is unset.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void launchAppliesTheStoredThemeAndKeepsAHigherVersion() {
        // Theme "2" and a stored versionApp of 5; launch must not lower the version to 1.
        prefs.edit().putString("list_pref_theme", "2").putInt("versionApp", 5).apply();
        MainActivity dark = launch();
        assertEquals(R.style.DarkTheme, dark.getThemeResId());
        assertEquals(app.getColor(R.color.color_background_ThemeDark),
                ((CardView) dark.findViewById(R.id.cardView)).getCardBackgroundColor().getDefaultColor());
        assertEquals(5, prefs.getInt("versionApp", 0));

        prefs.edit().putString("list_pref_theme", "3").apply();
        // Theme "3" picks BlackTheme on a fresh launch using the same preferences.
        assertEquals(R.style.BlackTheme, launch().getThemeResId());
    }

    @Test
    public void launchAsksToEnableBluetoothWhenSetAndOff() {
        prefs.edit().putBoolean("checkBluetooth", true).apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        ShadowActivity.IntentForResult request = shadowOf(launch()).getNextStartedActivityForResult();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(0, request.requestCode);
    }

    @Test
    public void volumeBarFollowsAndSetsTheMusicVolume() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SeekBar bar = controller.get().findViewById(R.id.seekBar);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(4, bar.getProgress());

        // setProgress from code still moves the music volume, so the seek bar listener writes the
        // volume whether or not the user made the change.
        bar.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // A volume change made elsewhere shows up after pause and resume, which read the music
        // volume again.
        controller.pause().resume();
        assertEquals(6, bar.getProgress());
    }

    @Test
    public void volumeIconOpensSoundSettingsOrElseSettings() {
        MainActivity activity = launch();
        activity.findViewById(R.id.icon_volume).performClick();
        // Activity checking is off at this point, so the sound-settings intent starts whether or
        // not anything handles it.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, nextActivity().getAction());

        // From here an intent with no resolving activity fails to start; sound settings has none,
        // so the click is expected to fall back to the general settings intent that handle makes
        // resolvable.
        shadowOf(app).checkActivities(true);
        handle(new Intent(Settings.ACTION_SETTINGS));
        activity.findViewById(R.id.icon_volume).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void feedbackButtonMailsSupportOrShowsTheError() {
        MainActivity activity = launch();
        // With checking on and no mail app, the send fails and a toast shows the error string
        // followed by the support address.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(app.getString(R.string.error_email) + " support@mail.example", ShadowToast.getTextOfLatestToast());

        ComponentName mailApp = new ComponentName("com.example.mail", "Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        // The default category is required because implicit activity starts only match filters
        // that declare it.
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        activity.findViewById(R.id.fab).performClick();
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model : "));
    }

    @Test
    public void menuOpensBluetoothSettings() {
        shadowOf(launch()).clickMenuItem(R.id.menuBth);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void switchStartsTheServiceWhichKeepsItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = launch();

        activity.findViewById(R.id.active_switch).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("zennovio.bluetooth.mono.action.SERVICE_START", start.getAction());
        // The service is built from the exact intent the switch sent and started, and the looper
        // is idled so its broadcast reaches the activity and checks the switch.
        Robolectric.buildService(BluetoothService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(audio.isBluetoothScoOn());
        assertSwitch(activity, true);

        activity.findViewById(R.id.active_switch).performClick();
        // Turning the switch off sends SERVICE_PAUSE and updates the switch at once, without the
        // service running.
        assertEquals("zennovio.bluetooth.mono.action.SERVICE_PAUSE", shadowOf(app).getNextStartedService().getAction());
        assertSwitch(activity, false);
    }

    @Test
    public void switchWithBluetoothOffWarnsAndTurnsBack() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = launch();

        activity.findViewById(R.id.active_switch).performClick();
        // Idled before the snackbar lookup so posted UI work has run.
        shadowOf(Looper.getMainLooper()).idle();

        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.star_failed), snackbar.getText().toString());
        // The switch is turned back off and no start is sent.
        assertSwitch(activity, false);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchFollowsTheStoredStateAndTheBroadcastWhileResumed() {
        prefs.edit().putBoolean(ACTIVE, true).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertSwitch(activity, true);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // sendBroadcastSync delivers at once on this thread, so no looper idling is needed before
        // asserting.
        broadcasts.sendBroadcastSync(new Intent("localBroadcastBMActive").putExtra("actionBooelanIsActive", false));
        assertSwitch(activity, false);

        controller.pause();
        // While paused the activity does not react to the broadcast; the switch keeps the value it
        // had.
        broadcasts.sendBroadcastSync(new Intent("localBroadcastBMActive").putExtra("actionBooelanIsActive", true));
        assertSwitch(activity, false);
        // Neither the stored state at launch nor the broadcasts make the activity start the
        // service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
