/*
 * Draws the home-screen widget as one of two buttons and turns their taps into service start or
 * stop requests. A tap sends a broadcast back to this receiver with the START or FINISH action.
 * onReceive then redraws every instance and sends an intent to BluetoothService, while other
 * broadcasts only redraw. The running state is not queried from the system but read from a boolean
 * in the default shared preferences, stored under Constants.ACTION_SERVICE_RUN.
 */
package zennovio.bluetooth.mono;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class MyAppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Passing false draws the stored state as it is, with no anticipated toggle.
        for (int appWidgetId : appWidgetIds) {//likely there will only be one, but just in case you can have multiple instances...
            drawWidget(context, appWidgetId, false);
        }
    }

    //Redraws the widgets on every broadcast and toggles the service when a widget button was pressed.
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        boolean isMyBluetoothServiceRunning;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        isMyBluetoothServiceRunning = sharedPref.getBoolean(Constants.ACTION_SERVICE_RUN, false);
        // START and FINISH take the same path, so the intent the service gets depends only on the
        // stored flag, not on which button was tapped.
        if (Constants.ACTION_FINISH.equals(action)) {
            redrawWidgets(context, true);//update all the widgets
            startService(context, isMyBluetoothServiceRunning);
        } else if (Constants.ACTION_START.equals(action)) {
            redrawWidgets(context, true);//update all the widgets
            startService(context, isMyBluetoothServiceRunning);
        } else {
            // Other broadcasts, such as the action-less one the settings fragment sends, just
            // redraw from the stored state.
            redrawWidgets(context, false);//update all the widgets
        }
    }

    //Update all widgets on the screen
    private void redrawWidgets(Context context, boolean showToggled) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Looks up every placed instance of this provider; an empty array means nothing is drawn.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidget.class));
        for (int appWidgetId : appWidgetIds) {
            drawWidget(context, appWidgetId, showToggled);
        }
    }

    //Method for drawing the widget out to the screen
    private void drawWidget(Context context, int appWidgetId, boolean showToggled) {
        boolean isMyServiceRunning;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        isMyServiceRunning = sharedPref.getBoolean(Constants.ACTION_SERVICE_RUN, false);
        // showToggled flips the stored state to show what the tap is about to cause. Stored false
        // with showToggled true draws the running look, and stored true with showToggled true
        // draws the stopped look. showToggled false draws the stored state unchanged.
        if (showToggled != isMyServiceRunning) {
            //aggiorna ora
            isMyServiceRunning = true;
        } else {
            isMyServiceRunning = false;
        }
        // Both PendingIntents use request code 0 but differ in action, so the system keeps them
        // apart; FLAG_UPDATE_CURRENT reuses an existing match instead of adding another.
        Intent intentActivate = new Intent(context, MyAppWidget.class).setAction(Constants.ACTION_START);
        PendingIntent pendingIntentActivate = PendingIntent.getBroadcast(context, 0, intentActivate, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentDisable = new Intent(context, MyAppWidget.class).setAction(Constants.ACTION_FINISH);
        PendingIntent pendingIntentDisable = PendingIntent.getBroadcast(context, 0, intentDisable, PendingIntent.FLAG_UPDATE_CURRENT);
        // Get the layout for the App Widget and attach an on-click listener
        // to the button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_app_widget);
        if (isMyServiceRunning) {
            views.setViewVisibility(R.id.widget_activate, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_activate, View.GONE);
        }
        // The button shown while running sends FINISH and the one shown while stopped sends START,
        // and exactly one of the two is visible at a time.
        views.setOnClickPendingIntent(R.id.widget_activate, pendingIntentDisable);
        if (isMyServiceRunning) {
            views.setViewVisibility(R.id.widget_disable, View.GONE);
        } else {
            views.setViewVisibility(R.id.widget_disable, View.VISIBLE);
        }
        views.setOnClickPendingIntent(R.id.widget_disable, pendingIntentActivate);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private void startService(Context context, boolean isMyBluetoothServiceRunning) {
        Intent startIntent = new Intent(context.getApplicationContext(), BluetoothService.class);
        // With the flag set the service gets the FINISH action; otherwise the intent has no
        // action, so stored false sends a plain start.
        if (isMyBluetoothServiceRunning) {
            startIntent.setAction(Constants.ACTION_FINISH);
        }
        // From API 26 this start goes through startForegroundService, which requires the service
        // to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.startService(startIntent);
        }
    }
}
