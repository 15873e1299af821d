/*
 * Checks how the service turns activity results into messages, notifications, Bluetooth changes
 * and polling rates. Each test starts the service through AppRun, and sometimes gives it a mock
 * client or puts the shared static flags into a known state. It then delivers results and waits
 * for any Bluetooth thread with await. What the code leaves behind is read from msgMain, the
 * notification with ID 2, the adapter, the mock's recorded requests or a live main screen.
 */
package com.brinevex.android.Observer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.google.android.gms.location.DetectedActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

public class ServiceJobsTest extends AppRun {

    /**
     * The status update uses notification ID 2, apart from the foreground one with ID 1; this
     * returns null when no update was posted.
     */
    private Notification update() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
    }

    /**
     * Sets up the state the app is in after it turned Bluetooth on itself: the adapter is on and
     * the app holds the claim to turn it off again.
     */
    private void holdClaimWithBluetoothOn() {
        adapter.enable();
        StatusHandler.mustAppTurnOffBt = true;
    }

    @Test
    public void serviceStartPostsForegroundNotificationAndAsksForUpdatesEvery30s() {
        recordRequests();
        StatusHandler handler = startService();

        assertEquals(1, shadowOf(handler).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.AR_started),
                shadowOf(shadowOf(handler).getLastForegroundNotification()).getContentTitle());
        assertPolled(1, Constants.RefreshIntervalNormal);
    }

    /**
     * Counts requestActivityUpdates calls with exactly this interval, whatever PendingIntent they
     * carry.
     */
    private void assertPolled(int times, long millis) {
        verify(client, times(times)).requestActivityUpdates(eq(millis), any(PendingIntent.class));
    }

    @Test
    public void vehicleTurnsBluetoothOnAndClaimsIt() throws Exception {
        startService();
        deliver(IN_VEHICLE, 80);
        // Waits for the claim flag, which the Bluetooth thread sets, then joins the thread before
        // checking.
        await(() -> StatusHandler.mustAppTurnOffBt);

        assertTrue(adapter.isEnabled());
        String label = app.getString(R.string.Car) + " 80%";
        // The stored message is the label, ". \n" and the Bluetooth text. The notification splits
        // these into its title and its text.
        assertEquals(label + ". \n" + app.getString(R.string.BTon), StatusHandler.msgMain);
        assertEquals(label, shadowOf(update()).getContentTitle());
        assertEquals(app.getString(R.string.BTon), shadowOf(update()).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(update().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Refuses the first request to turn on, and takes the next one but never comes on. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterThatStaysOff extends ShadowBluetoothAdapter {
        /**
         * volatile because the Bluetooth thread calls enable while the test thread reads the
         * count.
         */
        static volatile int asked;

        @Implementation
        protected boolean enable() {
            // First call: 0 > 0 is false, so the request is refused. Second call: 1 > 0 is true,
            // but super is never called, so the adapter stays off.
            return asked++ > 0;
        }
    }

    @Test
    @Config(shadows = AdapterThatStaysOff.class)
    public void bluetoothThatNeverComesOnStopsHoldingUpResults() throws Exception {
        // Static, so it is reset here; otherwise a count from an earlier test would carry over.
        AdapterThatStaysOff.asked = 0;
        startService();
        deliver(IN_VEHICLE, 80);
        await(() -> AdapterThatStaysOff.asked == 1);
        deliver(WALKING, 70);
        // After the refused request the next result is handled as usual, and no claim is held.
        assertEquals(app.getString(R.string.Walk) + " 70%", StatusHandler.msgMain);
        assertFalse(StatusHandler.mustAppTurnOffBt);

        deliver(IN_VEHICLE, 80);
        await(() -> AdapterThatStaysOff.asked == 2);
        ((Thread) privateField("btOnThread").get(null)).join(15000);
        deliver(WALKING, 70);
        assertEquals(app.getString(R.string.Walk) + " 70%", StatusHandler.msgMain);
    }

    @Test
    public void walkingAfterVehicleTurnsBluetoothOffAndEndsClaim() throws Exception {
        startService();
        deliver(IN_VEHICLE, 80);
        await(() -> StatusHandler.mustAppTurnOffBt);
        deliver(WALKING, 70);
        await(() -> !adapter.isEnabled());

        assertFalse(adapter.isEnabled());
        assertFalse(StatusHandler.mustAppTurnOffBt);
        assertEquals(app.getString(R.string.Walk) + " 70%. \n" + app.getString(R.string.BToff), StatusHandler.msgMain);
        assertEquals(app.getString(R.string.BToff), shadowOf(update()).getContentText());
    }

    @Test
    public void visibleScreenShowsEachChangeAndComingBackShowsLastMessage() {
        startService();
        // justRestarted keeps Restart disabled until the first result is broadcast to the open
        // screen.
        StatusHandler.justRestarted = true;
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TextView text = screen.get().findViewById(R.id.textMessage);
        TextView restart = screen.get().findViewById(R.id.restartButton);
        assertFalse(restart.isEnabled());

        deliver(STILL, 90);
        assertEquals(app.getString(R.string.Still) + " 90%", text.getText().toString());
        assertTrue(restart.isEnabled());

        screen.pause().stop();
        deliver(TILTING, 60);
        // While the screen is stopped, new results do not reach its text; starting it again shows
        // the latest stored message.
        assertEquals(app.getString(R.string.Still) + " 90%", text.getText().toString());
        screen.start();
        assertEquals(app.getString(R.string.Tilt) + " 60%", text.getText().toString());
    }

    @Test
    public void walkingLeavesBluetoothThatTheUserTurnedOn() {
        adapter.enable();
        startService();
        deliver(WALKING, 70);

        assertTrue(adapter.isEnabled());
        assertEquals(app.getString(R.string.Walk) + " 70%", StatusHandler.msgMain);
        // Bluetooth was on before the service claimed it, so walking leaves it alone and posts no
        // update.
        assertNull(update());
    }

    @Test
    public void stillAndTiltingSkipTheOverride() {
        startService();
        holdClaimWithBluetoothOn();
        deliver(STILL, 90);
        deliver(TILTING, 90);

        assertTrue(adapter.isEnabled());
        assertTrue(StatusHandler.mustAppTurnOffBt);
        // Neither result touches the adapter or the claim; msgMain holds the later of the two.
        assertEquals(app.getString(R.string.Tilt) + " 90%", StatusHandler.msgMain);
    }

    @Test
    public void bicycleUnknownAndRunningLeaveBluetoothAndPollEvery5s() {
        recordRequests();
        startService();
        holdClaimWithBluetoothOn();
        deliver(ON_BICYCLE, 50);
        deliver(UNKNOWN, 50);
        deliver(RUNNING, 50);

        assertTrue(adapter.isEnabled());
        assertEquals(app.getString(R.string.Run) + " 50%", StatusHandler.msgMain);
        // Each of the three results asks for updates again at the high rate, giving three calls.
        assertPolled(3, Constants.RefreshIntervalHigh);
    }

    @Test
    public void claimTurnsNoActionIntoOff() throws Exception {
        startService();
        holdClaimWithBluetoothOn();
        // Type 6 has no label in these tests. With the claim held, it still turns Bluetooth off,
        // so the message starts with the bare confidence.
        deliver(6, 40);
        await(() -> !adapter.isEnabled());

        assertFalse(adapter.isEnabled());
        assertEquals(" 40%. \n" + app.getString(R.string.BToff), StatusHandler.msgMain);
    }

    @Test
    public void unchangedActivityDoesNothingNotEvenABroadcast() {
        startService();
        StatusHandler.justRestarted = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An UNKNOWN result straight after start counts as no change, so no message is stored and
        // no broadcast enables Restart.
        deliver(UNKNOWN, 75);

        assertNull(StatusHandler.msgMain);
        assertFalse(activity.findViewById(R.id.restartButton).isEnabled());
    }

    @Test
    public void resultIsDroppedWhileBluetoothThreadRuns() throws Exception {
        startService();
        // Stores the live test thread as the Bluetooth-off thread, so the service sees a job
        // running and drops the result. await is not called, so nothing joins this thread.
        privateField("btOffThread").set(null, Thread.currentThread());
        deliver(IN_VEHICLE, 80);

        assertFalse(adapter.isEnabled());
        assertNull(StatusHandler.msgMain);
    }

    @Test
    public void pollingIs30sByDayAnd3MinAtNight() {
        recordRequests();
        startService();
        TimeZone zone = TimeZone.getDefault();
        try {
            atHour(12);
            deliver(STILL, 90);
            // Two calls at the normal rate: one from the service start and one from this result at
            // noon.
            assertPolled(2, Constants.RefreshIntervalNormal);
            atHour(23);
            deliver(WALKING, 90);
            assertPolled(1, Constants.RefreshIntervalLow);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void atHour(int hour) {
        // Gets the UTC hour from epoch millis and picks an offset that makes local time that hour.
        // For example, UTC 20 and hour 12 give (12 - 20 + 24) % 24 = 16 hours, and 20 + 16 = 36 ≡
        // 12.
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000 % 24);
        TimeZone.setDefault(new SimpleTimeZone((hour - utcHour + 24) % 24 * 3_600_000, "test"));
    }

    @Test
    public void unlistedTypeShowsConfidenceAlone() {
        startService();
        deliver(6, 75);
        assertEquals(" 75%", StatusHandler.msgMain);
    }
}
