/*
 * Main settings screen. It applies the saved theme, makes sure the notification channel exists and
 * hosts UserMyPreferenceFragment. It also offers a music-volume seekbar and shortcuts to sound
 * settings, Bluetooth settings and a feedback email. onCreate does all setup in a fixed order,
 * with the theme set before any layout is inflated. The static sendEmail is also called from the
 * fragment's rating dialog.
 */
package zennovio.bluetooth.mono;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

public class PreferenceMio extends AppCompatActivity {

    //    variabili globali
    private AudioManager am;
    /**
     * Bound to the music stream in onCreate; the listener reads its progress directly.
     */
    private SeekBar seekbar;
    int volume;

    /**
     * Sets the music stream volume from the seekbar
     */
    private SeekBar.OnSeekBarChangeListener VolumeChange = new SeekBar.OnSeekBarChangeListener() {
        // Every progress change, whether from the user or from code, writes the music volume and
        // shows the system volume panel; the value argument equals the progress read below.
        public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
            int progress = seekbar.getProgress();
            am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
        }

        public void onStartTrackingTouch(SeekBar bar){}

        public void onStopTrackingTouch(SeekBar bar){}
    };

    /**
     * Static so the fragment can reuse it with its own context. The body starts with the SDK
     * level, brand and model, followed by a greeting string. NEW_TASK is needed because the
     * floating button passes the application context, which can only start activities with that
     * flag. If no mail app handles the intent, a toast shows the error text instead.
     */
    protected static void sendEmail(Context context) {
        String nuovaRiga = "\n";
        String info = "Version 1.67, " + Build.VERSION.SDK_INT + ". Model : " + Build.BRAND + ", " + Build.MODEL + nuovaRiga + nuovaRiga;
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bluetooth Mono Android");
        String content = info + context.getString(R.string.saluto_email)+ ", Demo Studio " + nuovaRiga;
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getText(R.string.error_email) + " feedback@mail.example", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is stored as a string and parsed here; only 2 switches to the dark theme, and
        // any other number keeps the current one.
        int themeValue = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("list_pref_theme", "1"));
        switch (themeValue) {
            case 2:
                setTheme(R.style.DarkTheme);
                break;
        }
        // setTheme must run before super.onCreate and setContentView, otherwise the views would be
        // inflated with the old theme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference);
        Toolbar toolbar = findViewById(R.id.toolbar_pref);
        setSupportActionBar(toolbar);
        // The dark theme does not recolor the card, so its background is set by hand; a layout
        // without the card is skipped.
        if (themeValue == 2) {
            CardView card = findViewById(R.id.cardView);
            if (card != null) {
                int color = ResourcesCompat.getColor(getResources(), R.color.color_background_ThemeDark, null);
                card.setCardBackgroundColor(color);
            }
        }
        // Called on every launch; re-creating a channel with an existing id does not reset its
        // importance.
        createNotificationChannel(this);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bCheckBluetooth = sp.getBoolean("checkBluetooth", false);
        if (bCheckBluetooth) {
            try {
                // getDefaultAdapter returns null on devices without Bluetooth; the resulting
                // exception is swallowed so the screen still opens.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(i, 0);
                }
            } catch (Exception e) {
            }
        }
        int versione = 0;//versione in seguito agli upgrade
        versione = sp.getInt("versionApp", versione);
        // 0 means the key was never written; it is set to 1 once, on first launch.
        if (versione == 0) {
            //lunch once
            SharedPreferences.Editor prefEditor = sp.edit();
            prefEditor.putInt("versionApp", 1);
            prefEditor.apply();
        }
        seekbar = findViewById(R.id.seekBar);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        volume = getVolume(am);
        // Max and progress are set before the listener is attached, so initializing the bar does
        // not write the volume back or pop up the panel.
        seekbar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekbar.setProgress(volume);
        seekbar.setOnSeekBarChangeListener(VolumeChange);
        // The framework fragment manager is used because the fragment extends the platform
        // PreferenceFragment. replace, not add, keeps a single copy after the theme listener
        // recreates the activity.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new UserMyPreferenceFragment()).commit();
        final ImageButton iconVolume = findViewById(R.id.icon_volume);
        iconVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openSound = new Intent();
                openSound.setAction(android.provider.Settings.ACTION_SOUND_SETTINGS);
                startActivity(openSound);
            }
        });


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail(getApplicationContext());
            }
        });

        // Elevation shadows exist only from Lollipop on, so older versions show a separate shadow
        // view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View shadow = findViewById(R.id.view_shadow_top);
            shadow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Falls back to 3 when no AudioManager is given.
     */
    private int getVolume(@Nullable AudioManager am) {
        int volume = 3;
        if (am != null) {
            volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return volume;
    }

    /**
     * Registers a low-importance channel under Constants.ID_CHANNEL, using the app name and a
     * description string; the manager is null-checked before use.
     */
    private static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(Constants.ID_CHANNEL, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_due, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bOk;
        switch (item.getItemId()) {
            // Opens the system Bluetooth settings; if that fails the exception is ignored and the
            // item still counts as handled.
            case R.id.menuBth:
                try {
                    Intent openBluetooth = new Intent();
                    openBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(openBluetooth);
                } catch (Exception e) {
                }
                bOk = true;
                break;
            default:
                bOk = super.onOptionsItemSelected(item);
                break;
        }
        return bOk;
    }
}
