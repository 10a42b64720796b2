/*
 * Hosts the main screen: a switch that starts or pauses the SCO service, a music volume seek bar,
 * the settings fragment and a menu entry for the system Bluetooth settings. The theme is chosen
 * from the list_pref_theme preference before any view is built. The switch follows the service
 * along three paths. A user toggle sends BluetoothService.start or pause, onResume re-reads
 * AppUtils.isBluetoothActive, and a local broadcast receiver registered between onResume and
 * onPause applies state pushed while the screen is visible. The seek bar writes the STREAM_MUSIC
 * volume and is re-synced from AudioManager on create and on resume.
 */
package zennovio.bluetooth.mono.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import zennovio.bluetooth.mono.BluetoothService;
import zennovio.bluetooth.mono.R;
import zennovio.bluetooth.mono.utils.AppUtils;
import zennovio.bluetooth.mono.utils.PrefsHelper;
import zennovio.bluetooth.mono.utils.view.CustomSwitchCompat;

public class MainActivity extends AppCompatActivity {

    private SeekBar volumeSeekBar;
    private CoordinatorLayout coordinatorLayout;
    private CustomSwitchCompat activeSwitch;
    private TextView statusText;

    private AudioManager audioManager;
    /**
     * Theme choice parsed in applyTheme: 1 keeps the current theme, 2 selects dark and 3 selects
     * black. onCreate also tints the card when the value is 2.
     */
    private int themeMode;
    private SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress maps directly to a volume index because syncVolume sets the bar's maximum
            // to the stream maximum. FLAG_SHOW_UI shows the system volume panel while the value
            // changes.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra reads as false and unchecks the switch.
            boolean state = intent.getBooleanExtra("actionBooelanIsActive", false);
            activeSwitch.setCheckedQuietly(state, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //theme
        SharedPreferences sharedPref = PrefsHelper.getPrefs(this);
        // setTheme only takes effect before views are created, which is why it runs before
        // super.onCreate and setContentView.
        applyTheme(sharedPref);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference);

        //find view by id
        Toolbar toolbar = findViewById(R.id.toolbar_pref);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        //view modify by theme
        if (themeMode == 2) {
            CardView card = findViewById(R.id.cardView);
            if (card != null) {
                card.setCardBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_background_ThemeDark, null));
            }
        }

        //Create the channel
        AppUtils.createNotificationChannel(this);

        //check if bluetooth is enable
        AppUtils.requestBluetoothEnable(PrefsHelper.getPrefs(this), this);

        //check actual version
        AppUtils.setInitialVersion(PrefsHelper.getPrefs(this));

        //seekbar
        volumeSeekBar = findViewById(R.id.seekBar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        //audio
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // audioManager must be set just above, because syncVolume does nothing while it is null.
        syncVolume();

        //PreferenceFragment that add the preferences into this view
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();

        //listeners
        ImageButton iconVolumeButton = findViewById(R.id.icon_volume);
        iconVolumeButton.setOnClickListener(this::openSoundSettings);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this::onFabClick);

        statusText = findViewById(R.id.text_switch);
        activeSwitch = findViewById(R.id.active_switch);
        activeSwitch.setOnCheckedInterface(this::setStatusText);
        activeSwitch.setOnCheckedChangeListener(this::onSwitchChanged);

        //view init
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View shadTop = findViewById(R.id.view_shadow_top);
            shadTop.setVisibility(View.VISIBLE);
        }
    }

    private void applyTheme(SharedPreferences sharedPref) {
        //theme
        themeMode = Integer.parseInt(sharedPref.getString("list_pref_theme", "1"));
        int theme;
        switch (themeMode) {
            case 1:
                return;
            case 2:
                theme = R.style.DarkTheme;
                break;
            case 3:
                theme = R.style.BlackTheme;
                break;
            default:
                return;
        }
        setTheme(theme);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_due, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuBth:
                // Any failure to open the Bluetooth settings, such as no activity handling the
                // action, is swallowed, and the item still counts as handled.
                try {
                    Intent bluetoothIntent = new Intent();
                    bluetoothIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(bluetoothIntent);
                } catch (Exception ignored) {
                }
                break;
            //all option
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void onFabClick(View view) {
        AppUtils.sendFeedbackEmail(getApplicationContext());
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // The adapter is checked before the service starts, so a disabled radio is reported in a
        // Snackbar and the switch is turned back off.
        if (isChecked) {
            try {
                // getDefaultAdapter returns null on a device without Bluetooth. The resulting
                // NullPointerException lands in the catch below, which also resets the switch.
                BluetoothAdapter bAdapt = BluetoothAdapter.getDefaultAdapter();
                if (!bAdapt.isEnabled()) {
                    Snackbar.make(coordinatorLayout, getText(R.string.star_failed), Snackbar.LENGTH_LONG).show();
                    activeSwitch.setCheckedQuietly(false, true);
                } else {
                    BluetoothService.start(this);
                }
            } catch (Exception e) {
                activeSwitch.setCheckedQuietly(false, true);
            }
        } else {
            // Unchecking always sends pause. If the service is not running, startService creates
            // it first, and the pause then goes through the usual turn-off path.
            BluetoothService.pause(this);
        }
    }

    private void setStatusText(boolean state) {
        statusText.setText(state ? R.string.on : R.string.off);
    }

    private void openSoundSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // Falls back to the general settings screen when no sound settings screen exists.
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    @Override
    protected void onPause() {
        //stop broadcast
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Volume and switch state are re-read here because either may have changed while the
        // activity was paused and the receiver was unregistered.
        if (audioManager == null) {
            //init volume
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        syncVolume();
        //verify the switch state
        activeSwitch.setCheckedQuietly(AppUtils.isBluetoothActive(this), true);
        //start broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, new IntentFilter("localBroadcastBMActive"));
    }

    private void syncVolume() {
        if (audioManager != null) {
            volumeSeekBar.setOnSeekBarChangeListener(null);
            volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            // The listener is detached during the sync and attached after setProgress, so no sync
            // writes the volume back.
            volumeSeekBar.setOnSeekBarChangeListener(volumeListener);
        }
    }
}
