/*
 * Checks both widget providers under Robolectric: createWidget runs the provider's update, and the
 * tests compare which of widget_activate and widget_disable is shown against the stored flags.
 * Clicks go through the rendered view, with the main looper idled so work the click posts runs
 * before asserting. Each click is expected to flip the view at once and start BluetoothService
 * with SERVICE_START or SERVICE_PAUSE.
 */
package zennovio.bluetooth.mono.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import zennovio.bluetooth.mono.BluetoothService;
import zennovio.bluetooth.mono.Constants;
import zennovio.bluetooth.mono.R;

@RunWith(RobolectricTestRunner.class)
public class MyAppWidgetTest {
    private static final String ACTIVE = "zennovio.bluetooth.mono.action.BM_IS_ACTIVE";

    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * shown must be VISIBLE and hidden GONE; widget_activate is the one shown while the stored
     * flag is on.
     */
    private void assertShows(int widget, int shown, int hidden) {
        View view = widgets.getViewFor(widget);
        assertEquals(View.VISIBLE, view.findViewById(shown).getVisibility());
        assertEquals(View.GONE, view.findViewById(hidden).getVisibility());
    }

    private void click(int widget, int button) {
        widgets.getViewFor(widget).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateShowsTheStoredStateAndItsButtonTogglesTheService() {
        prefs.edit().putBoolean(ACTIVE, true).apply();
        int widget = widgets.createWidget(MyAppWidget.class, R.layout.my_app_widget);
        assertShows(widget, R.id.widget_activate, R.id.widget_disable);

        // The activate view is the one shown while on, so clicking it turns the service off.
        click(widget, R.id.widget_activate);

        assertShows(widget, R.id.widget_disable, R.id.widget_activate);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
        assertEquals("zennovio.bluetooth.mono.action.SERVICE_PAUSE", started.getAction());
    }

    @Test
    public void clickWhileOffStartsTheService() {
        int widget = widgets.createWidget(MyAppWidget.class, R.layout.my_app_widget);
        assertShows(widget, R.id.widget_disable, R.id.widget_activate);

        click(widget, R.id.widget_disable);

        assertShows(widget, R.id.widget_activate, R.id.widget_disable);
        assertEquals("zennovio.bluetooth.mono.action.SERVICE_START", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void otherBroadcastsRedrawFromTheStoredState() {
        int widget = widgets.createWidget(MyAppWidget.class, R.layout.my_app_widget);
        prefs.edit().putBoolean(ACTIVE, true).apply();

        // An explicit broadcast with no action only redraws from the stored state and starts no
        // service.
        app.sendBroadcast(new Intent(app, MyAppWidget.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertShows(widget, R.id.widget_activate, R.id.widget_disable);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void olderWidgetShowsTheRunningServiceAndTellsItToFinish() {
        // The provider in the root package picks its view from IS_SERVICE_RUN; BM_IS_ACTIVE is
        // left unset here.
        prefs.edit().putBoolean("zennovio.bluetooth.mono.action.IS_SERVICE_RUN", true).apply();
        int widget = widgets.createWidget(zennovio.bluetooth.mono.MyAppWidget.class, R.layout.my_app_widget);
        assertShows(widget, R.id.widget_activate, R.id.widget_disable);

        // onReceive is called directly with Constants.ACTION_FINISH, and the provider passes that
        // same action on to the service.
        new zennovio.bluetooth.mono.MyAppWidget().onReceive(app, new Intent(Constants.ACTION_FINISH));

        assertEquals(Constants.ACTION_FINISH, shadowOf(app).getNextStartedService().getAction());
    }
}
