/*
 * Preference list shown inside PreferenceMio that starts and stops BluetoothService and links out
 * to rating, FAQ, licenses and translation. onCreate loads the preference XML, looks up each
 * preference by key and attaches listeners. The activity must already have its layout set, since
 * the coordinator layout for snackbars is taken from it. The on/off switch, the mode list and the
 * theme list react to value changes, while the four link items share one click listener that
 * branches on the key. After starting or stopping the service it broadcasts to MyAppWidget so the
 * widget redraws, and onResume resyncs the switch with the real service state.
 */
package zennovio.bluetooth.mono;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import com.lb.material_preferences_library.custom_preferences.ListPreference;
import com.lb.material_preferences_library.custom_preferences.SwitchPreference;

public class UserMyPreferenceFragment extends PreferenceFragment {
    ListPreference listPref_theme;
    SwitchPreference switchPreference_active;
    com.lb.material_preferences_library.custom_preferences.Preference pref_rate_us;
    com.lb.material_preferences_library.custom_preferences.Preference pref_traslate;
    com.lb.material_preferences_library.custom_preferences.Preference pref_faq;
    com.lb.material_preferences_library.custom_preferences.Preference pref_license;
    ListPreference list_pref_mode;

    private CoordinatorLayout coordinatorLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.activity_preference_mio);
        // Snackbars shown by the switch listener are anchored to this view of the host activity.
        coordinatorLayout = getActivity().findViewById(R.id.coordinatorLayout);
        // attiva
        switchPreference_active =
                (SwitchPreference) getPreferenceScreen().findPreference("switchPref_attiva");

        // Each lookup relies on the key and preference type declared in the XML loaded above.
        listPref_theme =
                (ListPreference) getPreferenceScreen().findPreference("list_pref_theme");

        pref_rate_us =
                (com.lb.material_preferences_library.custom_preferences.Preference) getPreferenceScreen().findPreference("pref_rate_us");
        pref_traslate =
                (com.lb.material_preferences_library.custom_preferences.Preference) getPreferenceScreen().findPreference("pref_traslate");
        pref_faq =
                (com.lb.material_preferences_library.custom_preferences.Preference) getPreferenceScreen().findPreference("pref_faq");
        pref_license =
                (com.lb.material_preferences_library.custom_preferences.Preference) getPreferenceScreen().findPreference("pref_license");

        list_pref_mode =
                (ListPreference) getPreferenceScreen().findPreference("list_pref_mode");

        // Turning on is only accepted when the adapter is enabled and a Bluetooth SCO audio link
        // can be requested. Any failure, including a null adapter, shows a snackbar and returns
        // false so the switch stays off.
        switchPreference_active.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (Boolean.parseBoolean(newValue.toString())) {
                    boolean canLaunch = true;
                    try {
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            throw new Exception();
                        }
                        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                        audioManager.startBluetoothSco();
                    } catch (Exception e) {
                        canLaunch = false;
                    }
                    if (!canLaunch) {
                        Snackbar.make(coordinatorLayout, getText(R.string.star_failed), Snackbar.LENGTH_LONG)
                                .setAction(getText(android.R.string.cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                })
                                .show();
                        return false;
                    }
                    // Started with a plain startService, unlike the widget, which uses
                    // startForegroundService on API 26 and later.
                    Intent i = new Intent(getActivity(), BluetoothService.class);
                    getActivity().startService(i);
                    sendIntentWidget(true);
                } else {
                    // Turning off needs no checks: the service is stopped and the widget
                    // refreshed.
                    getActivity().stopService(new Intent(getActivity(), BluetoothService.class));
                    sendIntentWidget(false);
                }
                // Returning true lets the preference store the new checked value.
                return true;
            }
        });

        list_pref_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Changing the mode while the service runs stops it and unchecks the switch, so
                // the user has to turn it on again for the new mode to apply. Returning true
                // stores the new mode either way.
                if (isMyServiceRunning(BluetoothService.class)) {
                    getActivity().stopService(new Intent(getActivity(), BluetoothService.class));
                    switchPreference_active.setChecked(false);
                    Toast.makeText(getActivity(), getText(R.string.mode_reactive), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        listPref_theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Recreating reruns PreferenceMio.onCreate, which reads the theme value; the value
                // is kept because this returns true.
                getActivity().recreate();
                return true;
            }
        });
        pref_rate_us.setOnPreferenceClickListener(onPreferenceClickListener);
        pref_traslate.setOnPreferenceClickListener(onPreferenceClickListener);
        pref_faq.setOnPreferenceClickListener(onPreferenceClickListener);
        pref_license.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The widget can start or stop the service while this screen is hidden, so the switch is
        // reset from the running-service list each time the screen returns.
        switchPreference_active.setChecked(isMyServiceRunning(BluetoothService.class));
    }

    /**
     * Shared by the four link items. The key decides the action, unknown keys do nothing, and
     * false is returned in every case.
     */
    private android.preference.Preference.OnPreferenceClickListener onPreferenceClickListener = new android.preference.Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case "pref_rate_us":
                    showDialogRating();
                    break;
                case "pref_faq":
                    dialogInformation();
                    break;
                case "pref_license":
                    displayLicensesAlertDialog();
                    break;
                case "pref_traslate":
                    try {
                        // Opens the translation project page in a browser; without a browser, a
                        // toast is shown and the stack trace printed.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.URL_TRANSLATE_VP));
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "Please install a webbrowser", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Star rating dialog. OK does nothing at 0 stars and leaves the dialog open, opens the
     * feedback email below 3 (e.g. 2.5), and opens the app's store listing from 3 up. Cancel and
     * back just close it.
     */
    private void showDialogRating() {
        final Dialog rankDialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        rankDialog.setContentView(R.layout.rank_dialog);
        rankDialog.setCancelable(true);
        final RatingBar ratingBar = rankDialog.findViewById(R.id.dialog_ratingbar);

        Button okButton = rankDialog.findViewById(R.id.rank_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float voto =ratingBar.getRating();
                if (voto != 0) {
                    if (voto < 3) {
                        PreferenceMio.sendEmail(getActivity());
                    } else {
                        try {
                            // The market scheme needs a store app; if none handles it, the web
                            // listing is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zennovio.bluetooth.mono")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=zennovio.bluetooth.mono")));
                        }
                    }
                    rankDialog.dismiss();
                }
            }
        });

        Button cancelButton = rankDialog.findViewById(R.id.rank_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rankDialog.dismiss();
            }
        });
        rankDialog.show();
    }
    
    /**
     * Sends an action-less broadcast to MyAppWidget through a PendingIntent, so its onReceive
     * takes the plain-redraw path and draws from the stored flag. Any exception, such as a
     * canceled PendingIntent, is swallowed.
     */
    private void sendIntentWidget(boolean isMyServiceRunning) {
        try {
            Context context = getActivity();
            if (isMyServiceRunning) {
                Intent intentActivate = new Intent(context, MyAppWidget.class);
                PendingIntent pendingIntentActivate = PendingIntent.getBroadcast(context, 0, intentActivate, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntentActivate.send();
            } else {
                Intent intentDisable = new Intent(context, MyAppWidget.class);
                PendingIntent pendingIntentDisable = PendingIntent.getBroadcast(context, 0, intentDisable, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntentDisable.send();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scans the running services for one whose class name matches; if the lookup throws, the
     * service is treated as running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private void displayLicensesAlertDialog() {
        // The dialog_web layout's root must be a WebView for this cast; it shows the bundled
        // licenses page with zoom turned off.
        WebView webViewMessage = (WebView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_web,null);
        webViewMessage.getSettings().setLoadWithOverviewMode(true);
        webViewMessage.getSettings().setSupportZoom(false);
        webViewMessage.loadUrl("file:///android_asset/licenses_source.html");
        new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
                .setTitle(getText(R.string.pref_dialogTitle_license))
                .setView(webViewMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the FAQ text; both buttons only close the dialog, which AlertDialog does by default
     * after a click.
     */
    private void dialogInformation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setTitle(getText(R.string.pref_title_faq));
        builder.setMessage(getText(R.string.faq_dialog));
        // Add the buttons
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        builder.create().show();
    }
}
