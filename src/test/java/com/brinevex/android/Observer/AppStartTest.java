/*
 * Follows start-up as the device would run it. The application's own setup must already have made
 * the notification channel and logged ad initialisation with the app's ad ID. The service it asked
 * for then goes to the foreground, and the main activity opens with its toolbar title, message
 * view and start and stop labels.
 */
package com.brinevex.android.Observer;

import android.app.NotificationManager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppRun {

    @Test
    public void appStartsServiceAndOpensMainScreen() {
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(Constants.CHANNEL_ID));
        // This checks the first "Ads" log entry only, so initialisation must be the first ad call
        // the app logs.
        assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.endsWith(Constants.AppAdID));

        // startService builds the service from the next intent the application started, so this
        // fails if start-up started none.
        StatusHandler handler = startService();
        assertEquals(1, shadowOf(handler).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.AR_started),
                shadowOf(shadowOf(handler).getLastForegroundNotification()).getContentTitle());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.my_toolbar)).getTitle());
        assertNotNull(activity.findViewById(R.id.textMessage));
        assertEquals(app.getString(R.string.start), ((TextView) activity.findViewById(R.id.StartButton)).getText());
        assertEquals(app.getString(R.string.stop), ((TextView) activity.findViewById(R.id.StopButton)).getText());
    }
}
