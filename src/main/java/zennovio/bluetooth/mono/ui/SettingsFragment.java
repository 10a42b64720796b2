/*
 * Builds the settings screen from an XML resource and reacts to its preferences. Changes to the
 * audio mode and to the keep-notification option send a restart to BluetoothService, which reads
 * those same preference keys. A theme change recreates the activity, so that MainActivity applies
 * the new theme before its views exist. The rate, translate, FAQ and license entries share one
 * click listener that dispatches on the preference key to a dialog or to an external view intent.
 * When keep-notification is checked at creation, a state check is sent so the service can realign
 * with the real SCO state.
 */
package zennovio.bluetooth.mono.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import com.lb.material_preferences_library.custom_preferences.CheckBoxPreference;
import com.lb.material_preferences_library.custom_preferences.ListPreference;
import com.lb.material_preferences_library.custom_preferences.Preference;

import zennovio.bluetooth.mono.BluetoothService;
import zennovio.bluetooth.mono.R;
import zennovio.bluetooth.mono.utils.AppUtils;

/**
 * The fragment with the setting preferences.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * The keys of these preferences must match the ones BluetoothService and MainActivity read:
     * keepNotification, list_pref_mode and list_pref_theme.
     */
    CheckBoxPreference keepNotificationPref;
    ListPreference themePref;
    Preference rateUsPref;
    Preference translatePref;
    Preference faqPref;
    Preference licensePref;
    ListPreference modePref;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.activity_preference_mio);

        //find preference
        keepNotificationPref = (CheckBoxPreference) getPreferenceScreen().findPreference("keepNotification");
        themePref = (ListPreference) getPreferenceScreen().findPreference("list_pref_theme");
        rateUsPref = (Preference) getPreferenceScreen().findPreference("pref_rate_us");
        translatePref = (Preference) getPreferenceScreen().findPreference("pref_traslate");
        faqPref = (Preference) getPreferenceScreen().findPreference("pref_faq");
        licensePref = (Preference) getPreferenceScreen().findPreference("pref_license");
        // Every key looked up here must exist in activity_preference_mio with the cast type,
        // because the results are dereferenced below without checks.
        modePref = (ListPreference) getPreferenceScreen().findPreference("list_pref_mode");

        //methods
        modePref.setOnPreferenceChangeListener(this::onModeChanged);
        keepNotificationPref.setOnPreferenceChangeListener(this::onKeepNotificationChanged);
        themePref.setOnPreferenceChangeListener(this::onThemeChanged);

        // With keepNotification on, a CHECK_STATE asks the service to realign its flag with
        // AppUtils.isBluetoothActive.
        if (keepNotificationPref.isChecked()) {
            BluetoothService.checkState(getActivity());
        }

        //set
        rateUsPref.setOnPreferenceClickListener(clickListener);
        translatePref.setOnPreferenceClickListener(clickListener);
        faqPref.setOnPreferenceClickListener(clickListener);
        licensePref.setOnPreferenceClickListener(clickListener);
    }

    /**
     * Change listeners run before the new value is stored, and returning true lets it be saved. A
     * restart is sent only when the service is already running, so that it re-reads the mode and
     * re-applies its current state.
     */
    private boolean onModeChanged(android.preference.Preference preference, Object value) {
        if (AppUtils.isServiceRunning(getActivity())) {
            BluetoothService.restart(getActivity());
        }
        return true;
    }

    private boolean onKeepNotificationChanged(android.preference.Preference preference, Object value) {
        // The restart is sent whether or not the service runs. startService creates it if needed,
        // and the restart then re-runs updateNotification, which keeps or stops the service
        // according to the state and this option.
        BluetoothService.restart(getActivity());
        return true;
    }

    private boolean onThemeChanged(android.preference.Preference preference, Object value) {
        // Recreating the activity makes MainActivity.onCreate run applyTheme again before its
        // views are built.
        getActivity().recreate();
        return true;
    }

    /**
     * One listener serves all four clickable entries and dispatches by key, so a key outside the
     * switch does nothing.
     */
    private android.preference.Preference.OnPreferenceClickListener clickListener = this::onPreferenceClick;

    private boolean onPreferenceClick(android.preference.Preference preference) {

        switch (preference.getKey()) {
            case "pref_rate_us":
                showRateDialog();
                break;

            case "pref_traslate":
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://translate.example/collaboration/project/PROJECT_ID"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Please install a webbrowser", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;

            case "pref_faq":
                showFaq();
                break;

            case "pref_license":
                showLicense();
                break;
        }
        // Returning false reports the click as not consumed.
        return false;
    }

    private void showRateDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        dialog.setContentView(R.layout.rank_dialog);
        dialog.setCancelable(true);
        final RatingBar ratingBar = dialog.findViewById(R.id.dialog_ratingbar);
        Button updateButton = dialog.findViewById(R.id.rank_dialog_ok);
        updateButton.setOnClickListener(v -> submitRating(ratingBar, dialog, v));

        Button cancelButton = dialog.findViewById(R.id.rank_dialog_cancel);
        cancelButton.setOnClickListener(v -> closeDialog(dialog, v));
        dialog.show();
    }

    private void submitRating(RatingBar ratingBar, Dialog dialog, View v) {
        float rateValue = ratingBar.getRating();
        // A rating of 0 returns without dismissing, so the dialog stays open until a star is set
        // or cancel is pressed. For example, 2.5 sends feedback mail, while 3.0 opens the store
        // listing.
        if (rateValue == 0) {
            return;
        } else if (rateValue < 3) {
            AppUtils.sendFeedbackEmail(getActivity());
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zennovio.bluetooth.mono")));
            } catch (ActivityNotFoundException anfe) {
                // no store app: open the store page in a browser
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=zennovio.bluetooth.mono")));
            }
        }
        dialog.dismiss();
    }

    private void showLicense() {
        WebView wView = (WebView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_web, null);
        wView.getSettings().setLoadWithOverviewMode(true);
        wView.getSettings().setSupportZoom(false);
        // Loads an HTML page bundled in the app's assets.
        wView.loadUrl("file:///android_asset/licenses_source.html");//load license

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        // A null listener on the positive button means OK only closes the dialog.
        builder.setTitle(getText(R.string.pref_dialogTitle_license))
                .setView(wView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showFaq() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setTitle(getText(R.string.pref_title_faq));
        builder.setMessage(getText(R.string.faq_dialog));
        builder.setPositiveButton(getString(android.R.string.ok), SettingsFragment::onFaqOk);
        builder.setNegativeButton(getString(android.R.string.cancel), SettingsFragment::onFaqCancel);
        builder.create().show();
    }

    /**
     * Used by the cancel button: dismisses the rating dialog without acting on the rating.
     */
    private static void closeDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void onFaqOk(DialogInterface dialog, int which) {
        // nothing to do, the dialog closes itself
    }

    private static void onFaqCancel(DialogInterface dialog, int which) {
        // nothing to do, the dialog closes itself
    }
}
