/*
 * An app widget that shows one of two buttons based on the BM_IS_ACTIVE flag in the default shared
 * preferences. Each button's click sends a broadcast back to this provider with a START or PAUSE
 * action. onReceive then redraws every widget showing the flipped state and starts
 * BluetoothService with the opposite action. Any other broadcast, such as the system's periodic
 * update or the action-less one from AppUtils.sendWidgetUpdate, redraws from the stored flag
 * without flipping it.
 */
package zennovio.bluetooth.mono.widget;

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

import zennovio.bluetooth.mono.BluetoothService;
import zennovio.bluetooth.mono.R;

public class MyAppWidget extends AppWidgetProvider {

    private void updateWidget(final Context context,
                              final int appWidgetId,
                              final boolean showToggled) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Inverts the stored flag when showToggled is true, to show the state after a toggle.
        // Stored true: showToggled false gives true (widget_activate shown); showToggled true gives
        // false (widget_disable shown).
        boolean isSetVisibilityActiveButton = showToggled != sharedPreferences
                .getBoolean("zennovio.bluetooth.mono.action.BM_IS_ACTIVE", false);

        Intent intentServiceStart = new Intent(context, MyAppWidget.class).setAction("zennovio.bluetooth.mono.action.SERVICE_START");
        // Both PendingIntents use request code 0, but their actions differ, so Android keeps them
        // as two separate intents instead of replacing one with the other.
        PendingIntent pendingIntentServiceStart = PendingIntent.getBroadcast(context, 0, intentServiceStart, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentServicePause = new Intent(context, MyAppWidget.class).setAction("zennovio.bluetooth.mono.action.SERVICE_PAUSE");
        PendingIntent pendingIntentServicePause = PendingIntent.getBroadcast(context, 0, intentServicePause, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_app_widget);

        views.setViewVisibility(R.id.widget_activate, isSetVisibilityActiveButton ? View.VISIBLE : View.GONE);
        // The visible "active" button sends PAUSE and the "disabled" button sends START, so a tap
        // always asks for the opposite of the drawn state.
        views.setOnClickPendingIntent(R.id.widget_activate, pendingIntentServicePause);

        views.setViewVisibility(R.id.widget_disable, !isSetVisibilityActiveButton ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.widget_disable, pendingIntentServiceStart);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private void updateAllWidgets(final Context context, final boolean showToggled) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MyAppWidget.class));
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId, showToggled);
        }
    }

    private void startOrPauseService(final Context context, final boolean isActive) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), BluetoothService.class);

        // The action is taken from the stored flag, not from which button was tapped. A stored
        // true sends SERVICE_PAUSE.
        serviceIntent.setAction(isActive ? "zennovio.bluetooth.mono.action.SERVICE_PAUSE" : "zennovio.bluetooth.mono.action.SERVICE_START");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the service is started in the foreground, and Android requires it to call
            // startForeground soon after.
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // For the system update broadcast, super calls onUpdate, so those widgets are drawn once
        // there and then again by updateAllWidgets below.
        super.onReceive(context, intent);

        final String action = intent.getAction();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean isActive = sharedPreferences.getBoolean("zennovio.bluetooth.mono.action.BM_IS_ACTIVE", false);

        if ("zennovio.bluetooth.mono.action.SERVICE_PAUSE".equals(action) ||
                "zennovio.bluetooth.mono.action.SERVICE_START".equals(action)) {
            // Redraws at once with the flipped state, before the service has changed the stored
            // flag, so the widget reflects the tap straight away.
            updateAllWidgets(context, true);
            startOrPauseService(context, isActive);
        } else {
            updateAllWidgets(context, false);
        }
    }

    @Override
    public void onUpdate(final Context context,
                         final AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetId, false);
        }
    }
}
