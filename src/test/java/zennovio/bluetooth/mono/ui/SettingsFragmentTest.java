/*
 * Exercises SettingsFragment inside a real MainActivity by clicking its platform preferences and
 * list dialogs, then reading the stored values, the service intents it sends and the dialogs and
 * activities it opens. Service-facing tests hand the sent intent to a real BluetoothService
 * controller to check the end effect, such as the audio mode. Tests with a fallback first let any
 * activity start, then turn on activity checking and register or leave out a handler to pick the
 * branch.
 */
package zennovio.bluetooth.mono.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zennovio.bluetooth.mono.BluetoothService;
import zennovio.bluetooth.mono.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The action the fragment sends so the service applies changed settings, as
     * restartAppliesTheNewModeAndFinishStops shows for the mode.
     */
    private static final String RESTART = "zennovio.bluetooth.mono.action.SERVICE_RESTART";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Held so themeChangeRecreatesTheActivityInTheNewTheme can read the activity after the change.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private SettingsFragment open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return (SettingsFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void click(SettingsFragment fragment, String key) {
        // Preference.performClick takes the screen that holds the preference; idling runs any
        // dialog or intent work posted to the main looper.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a list preference and picks one of its entries, as the user does. */
    private void choose(SettingsFragment fragment, String key, int entry) {
        click(fragment, key);
        // entry is the index of the item in the dialog's list, not the stored value: for
        // list_pref_theme, index 1 stores "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void modeChangeRestartsARunningServiceInTheNewMode() {
        SettingsFragment fragment = open();
        choose(fragment, "list_pref_mode", 1);
        assertEquals("1", prefs.getString("list_pref_mode", null));
        // With no service created yet, changing the mode sends nothing.
        assertNull(nextService());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Once a service has been created and started, the same change sends SERVICE_RESTART.
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class,
                new Intent("zennovio.bluetooth.mono.action.SERVICE_START")).create().startCommand(0, 1);
        choose(fragment, "list_pref_mode", 2);
        Intent restart = nextService();
        assertEquals(RESTART, restart.getAction());
        assertEquals("2", prefs.getString("list_pref_mode", null));

        // The restart goes to the same controller with start id 2 and switches the audio to
        // MODE_IN_CALL, the mode stored as "2".
        service.withIntent(restart).startCommand(0, 2);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
    }

    @Test
    public void keepNotificationRestartsTheServiceWhichKeepsOrStops() {
        SettingsFragment fragment = open();
        // Unlike the mode, this toggle sends SERVICE_RESTART even though no service was created
        // beforehand.
        click(fragment, "keepNotification");
        assertTrue(prefs.getBoolean("keepNotification", false));
        Intent restart = nextService();
        assertEquals(RESTART, restart.getAction());
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class, restart).create();
        service.startCommand(0, 1);
        // With keepNotification now true, the service stays alive after the restart.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        click(fragment, "keepNotification");
        // The second click stores false, and the resulting restart makes the service stop itself.
        service.withIntent(nextService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void openingWithKeepNotificationChecksTheState() {
        prefs.edit().putBoolean("keepNotification", true).apply();
        open();
        // Opening the screen with keepNotification set sends CHECK_STATE at once.
        assertEquals("zennovio.bluetooth.mono.action.CHECK_STATE", nextService().getAction());
    }

    @Test
    public void themeChangeRecreatesTheActivityInTheNewTheme() {
        choose(open(), "list_pref_theme", 1);
        assertEquals("2", prefs.getString("list_pref_theme", null));
        // DarkTheme here matches MainActivityTest, where a stored "2" also gives DarkTheme.
        assertEquals(R.style.DarkTheme, controller.get().getThemeResId());
    }

    @Test
    public void rateDialogMailsOrOpensTheStore() {
        SettingsFragment fragment = open();
        click(fragment, "pref_rate_us");
        Dialog dialog = ShadowDialog.getLatestDialog();
        RatingBar stars = dialog.findViewById(R.id.dialog_ratingbar);
        // Pressing OK with no stars leaves the dialog open and starts nothing.
        dialog.findViewById(R.id.rank_dialog_ok).performClick();
        assertTrue(dialog.isShowing());
        assertNull(nextActivity());

        // Two stars close the dialog and start mail with ACTION_SENDTO, while the three- and
        // four-star cases below go to the store.
        stars.setRating(2);
        dialog.findViewById(R.id.rank_dialog_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Intent.ACTION_SENDTO, nextActivity().getAction());

        click(fragment, "pref_rate_us");
        dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_ratingbar)).setRating(4);
        dialog.findViewById(R.id.rank_dialog_ok).performClick();
        // With checking off, the market link starts without any handler.
        assertEquals(Uri.parse("market://details?id=zennovio.bluetooth.mono"), nextActivity().getData());

        // With checking on and only the web page made resolvable by handle, the market link cannot
        // start, and three stars are expected to open the web page instead.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=zennovio.bluetooth.mono"));
        MainActivityTest.handle(web);
        click(fragment, "pref_rate_us");
        dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_ratingbar)).setRating(3);
        dialog.findViewById(R.id.rank_dialog_ok).performClick();
        assertEquals(web.getData(), nextActivity().getData());

        click(fragment, "pref_rate_us");
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rank_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void translateOpensABrowserOrShowsTheToast() {
        SettingsFragment fragment = open();
        click(fragment, "pref_traslate");
        // Checking is off, so the VIEW intent starts without any browser installed.
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());

        shadowOf(app).checkActivities(true);
        click(fragment, "pref_traslate");
        // With checking on and no browser, the start fails and this toast appears.
        assertEquals("Please install a webbrowser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void faqShowsItsDialog() {
        click(open(), "pref_faq");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pref_title_faq), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.faq_dialog), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(android.R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(android.R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void licenceShowsTheBundledPage() throws Exception {
        click(open(), "pref_license");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pref_dialogTitle_license), shadowOf(dialog).getTitle().toString());
        WebView page = (WebView) shadowOf(dialog).getView();
        assertEquals("file:///android_asset/licenses_source.html", shadowOf(page).getLastLoadedUrl());
        // open throws an IOException if the asset is not packaged, so this also checks that the
        // page the WebView loads exists.
        assertNotNull(app.getAssets().open("licenses_source.html"));
    }
}
