/*
 * Shared string keys: a link the settings screen opens, the action names the widget and service
 * exchange, a preference key for the service state, and the notification channel id.
 */
package zennovio.bluetooth.mono;

public class Constants {
    public static final String URL_TRANSLATE_VP = "http://osfpqp4.oneskyapp.com/collaboration/project/104786";

    public static final String ACTION_SERVICE_RUN = "zennovio.bluetooth.mono.action.IS_SERVICE_RUN";
    public static final String ACTION_FINISH = "zennovio.bluetooth.mono.action.SERVICE_FINISH";
    public static final String ACTION_START = "zennovio.bluetooth.mono.action.SERVICE_START";

    protected static final String ID_CHANNEL = "zennovio.bluetooth.mono.MY_CHANNEL";
}
