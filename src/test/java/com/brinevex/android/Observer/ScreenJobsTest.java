/*
 * Drives the main screen through Robolectric and checks what its buttons and menu do. The service
 * runs with the AppRun helpers, results go in through deliver, and a Bluetooth job is followed
 * with await. Each test opens the screen with openScreen, after any state it needs, and reads
 * views, colours, logs and recorded service starts and stops. The service's static flags, set
 * directly, choose which buttons the screen enables.
 */
package com.brinevex.android.Observer;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static com.google.android.gms.location.DetectedActivity.STILL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class ScreenJobsTest extends AppRun {

    /**
     * Set by openScreen; every helper below reads from it, so openScreen must run first.
     */
    private MainActivity screen;

    private void openScreen() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text() {
        return ((TextView) view(R.id.textMessage)).getText().toString();
    }

    /**
     * Casts the background to ColorDrawable, so it only suits views the app gives a plain colour;
     * any other background throws ClassCastException.
     */
    private int colour(int id) {
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    /**
     * Throws NullPointerException when no stop was recorded, because the shadow then returns null.
     */
    private String nextServiceStopped() {
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    private String nextServiceStarted() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void mainScreenShowsMessageButtonsInTheirColoursAndHelpMenu() {
        startService();
        // The result is delivered before the screen exists, so the text checked below is the
        // stored message the screen picks up when it is created.
        deliver(STILL, 90);
        openScreen();
        // Runs tasks posted to the main looper so the screen has applied them before the checks.
        idleMainLooper();

        assertEquals(app.getString(R.string.app_name), ((Toolbar) view(R.id.my_toolbar)).getTitle());
        assertEquals(app.getString(R.string.Still) + " 90%", text());
        // The reset leaves isStartButtonPressed true, so Start is off in dark green and Stop is on
        // in plain green.
        assertFalse(view(R.id.StartButton).isEnabled());
        assertEquals(app.getColor(R.color.darkGreen), colour(R.id.StartButton));
        assertTrue(view(R.id.StopButton).isEnabled());
        assertEquals(app.getColor(R.color.colorGreen), colour(R.id.StopButton));
        assertTrue(view(R.id.restartButton).isEnabled());
        assertEquals(app.getColor(R.color.colorAccent), colour(R.id.restartButton));
        assertEquals(app.getString(R.string.help),
                ((Toolbar) view(R.id.my_toolbar)).getMenu().findItem(R.id.help).getTitle());
    }

    @Test
    public void stopEndsTheServiceAndStartStartsItAgain() {
        // Must precede startService so that the service gets the mock client when it asks for one.
        recordRequests();
        startService();
        openScreen();

        view(R.id.StopButton).performClick();
        verify(client).removeActivityUpdates(any(PendingIntent.class));
        assertEquals(StatusHandler.class.getName(), nextServiceStopped());
        assertEquals(app.getString(R.string.stopped), text());
        assertTrue(view(R.id.StartButton).isEnabled());
        assertFalse(view(R.id.StopButton).isEnabled());

        view(R.id.StartButton).performClick();
        assertEquals(StatusHandler.class.getName(), nextServiceStarted());
        assertFalse(view(R.id.StartButton).isEnabled());
        assertTrue(view(R.id.StopButton).isEnabled());
    }

    @Test
    public void restartForcesBluetoothOffAndStartsTheServiceAgain() throws Exception {
        startService();
        // Bluetooth is on before the screen opens, so the restart below has something to turn off.
        adapter.enable();
        openScreen();

        view(R.id.restartButton).performClick();
        // Waits for the adapter to go off and then joins the Bluetooth threads, so the checks
        // below do not race them.
        await(() -> !adapter.isEnabled());
        assertFalse(adapter.isEnabled());
        assertEquals(app.getString(R.string.defaultText), text());
        assertEquals(StatusHandler.class.getName(), nextServiceStopped());
        assertEquals(StatusHandler.class.getName(), nextServiceStarted());
        // Restart stays disabled after a restart until the next result arrives, as the delivery
        // below shows.
        assertFalse(view(R.id.restartButton).isEnabled());

        deliver(STILL, 90);
        assertTrue(view(R.id.restartButton).isEnabled());
    }

    @Test
    public void bluetoothOffForcesAdapterOffAndShowsLastStoredMessage() throws Exception {
        startService();
        deliver(STILL, 90);
        adapter.enable();
        openScreen();
        // Stop comes first, so the screen shows the stopped text until the Bluetooth button puts
        // back the last stored message.
        view(R.id.StopButton).performClick();

        view(R.id.stopBTButton).performClick();
        await(() -> !adapter.isEnabled());
        assertFalse(adapter.isEnabled());
        assertEquals(app.getString(R.string.Still) + " 90%", text());
    }

    @Test
    public void everySecondPressShowsTheInterstitialAndAClosedOneLoadsTheNext() {
        startService();
        openScreen();

        view(R.id.StopButton).performClick();
        view(R.id.StartButton).performClick();
        view(R.id.StopButton).performClick();

        StringBuilder ads = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            // Only entries that start with "interstitial" count, which drops the initialisation
            // and banner entries. split(":")[0] cuts off the unit ID, so only the event names are
            // compared.
            if (item.msg.startsWith("interstitial")) ads.append(item.msg.split(":")[0]).append(", ");
        }
        // Opening the screen loads one interstitial. The three presses then give two shows, each
        // followed by a load that the closed callback starts.
        assertEquals("interstitial loaded, interstitial shown, interstitial loaded, "
                + "interstitial shown, interstitial loaded, ", ads.toString());
    }

    @Test
    public void helpOpensHelpScreenWithTextAndInterstitial() {
        openScreen();
        shadowOf(screen).clickMenuItem(R.id.help);
        Intent help = shadowOf(screen).getNextStartedActivity();
        // The help screen is built from the intent the menu click started, as Android would start
        // it.
        HelpScreen helpScreen = Robolectric.buildActivity(HelpScreen.class, help).setup().get();

        assertEquals(app.getString(R.string.helpText),
                ((TextView) helpScreen.findViewById(R.id.helpText)).getText().toString());
        List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Ads");
        // The last ad log entry is the help screen's show, so its interstitial was shown during
        // setup with its own unit ID.
        assertEquals("interstitial shown: " + Constants.HelpInterstitialID, ads.get(ads.size() - 1).msg);
    }

    @Test
    public void withoutBluetoothAdapterNoServiceStartsAndWarningShows() {
        // Bluetooth is made unsupported before start-up runs again. Clearing the services first
        // means the start from the first start-up is not counted.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(app).clearStartedServices();
        app.onCreate();     // Connector's start again, now on a device without Bluetooth
        assertNull(shadowOf(app).getNextStartedService());

        openScreen();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(app.getString(R.string.okButtonText),
                warning.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void buttonsWhenStoppedAndJustRestarted() {
        // Stopped and just restarted: Start is on, Stop is off, and Restart is off in dark red.
        StatusHandler.isStartButtonPressed = false;
        StatusHandler.justRestarted = true;
        openScreen();

        assertTrue(view(R.id.StartButton).isEnabled());
        assertFalse(view(R.id.StopButton).isEnabled());
        assertFalse(view(R.id.restartButton).isEnabled());
        assertEquals(app.getColor(R.color.darkRed), colour(R.id.restartButton));
    }

    @Test
    public void restartDoesNothingWhileJustRestarted() {
        startService();
        adapter.enable();
        StatusHandler.justRestarted = true;
        openScreen();

        // Calls the click handler directly with no view; justRestarted makes it return before
        // stopping anything, turning Bluetooth off or setting text.
        screen.Restart(null);
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(adapter.isEnabled());
        assertEquals("", text());
    }
}
