/*
 * Foreground service that turns Bluetooth on or off based on the detected activity. A plain start
 * registers activity-recognition updates at the normal interval, and each later result arrives
 * through onStartCommand. When the most probable type differs from the last one, handleARIntent
 * picks a refresh interval, asks decideIfToUseBT for an action and runs the Bluetooth change on a
 * background thread. It then updates the status strings, posts a notification and broadcasts to
 * MainActivity. The static fields are shared with MainActivity and between threads:
 * mustAppTurnOffBt records that the app may switch Bluetooth off, and while either Bluetooth
 * thread is alive, results are dropped and polling speeds up.
 */
package com.brinevex.android.Observer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.IOException;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class StatusHandler extends Service {

    private static BluetoothSocket mySocket;
    /**
     * Each Bluetooth thread stores itself here when it starts running; handleARIntent checks
     * isAlive on them to skip results while the adapter is changing.
     */
    private static Thread btOffThread;                 //for tracing threads
    private static Thread btOnThread;
    /**
     * Only compared with detected types. A plain start resets it to UNKNOWN, so a first result of
     * any other type counts as a change.
     */
    private static int previousDetectedActivityType =9;
    /**
     * True from the start and on every service creation; MainActivity reads it to decide whether
     * Start or Stop is enabled.
     */
    public static boolean isStartButtonPressed =true;
    public static boolean isReceiverRegistered;
    /**
     * Claim that the app may disable Bluetooth. It is set after turn_BT_ON enables the adapter or
     * by MainActivity's Restart and stopBT, and cleared once turn_BT_OFF disables the adapter or
     * decideIfToUseBT finds it off.
     */
    public static boolean mustAppTurnOffBt;
    private static Notification userNotification;
    public static String msgMain;
    public static String msgSpare;
    /**
     * True after the 5 s interval was chosen for a fast-check type or a running Bluetooth thread;
     * while set, a changed result does not apply the time-of-day interval. decideIfToUseBT clears
     * it first.
     */
    private static boolean SpecificSpeed;
    public static boolean justRestarted;

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Recognition results come in through the same service PendingIntent, so a result in the
        // intent tells a delivery apart from a plain start.
        if (ActivityRecognitionResult.hasResult(intent)) {
            handleARIntent(intent);
        }else{   // started without a recognition result
            previousDetectedActivityType = DetectedActivity.UNKNOWN;
            registerDA();
        }
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    private void handleARIntent(Intent intent){

        // While a Bluetooth thread runs, results are dropped and polling is set to 5 s, so a new
        // result comes soon after the thread ends. previousDetectedActivityType stays as it was,
        // so that result is compared with the type from before the change.
        if(btOffThread!=null)  if(btOffThread.isAlive()) {
            SpecificSpeed = true;
            setDA_speed(Constants.RefreshIntervalHigh);
            return;
        }
        if(btOnThread!=null)  if(btOnThread.isAlive()){
            SpecificSpeed = true;
            setDA_speed(Constants.RefreshIntervalHigh);
            return;
        }

        justRestarted=false;

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        final int detectedActivityType = result.getMostProbableActivity().getType();
        boolean activityChanged = (detectedActivityType != previousDetectedActivityType);
        final DetectedActivity detectedActivity = result.getMostProbableActivity();

        // An unchanged type does nothing: no interval change, message, notification or broadcast.
        if (activityChanged) { // only if changed something to do
            final int hour =Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // The interval from the previous result holds while SpecificSpeed is set. For example,
            // at hour 14 (below 22, above 6) it is 30 s; at hour 23 or 6 it is 3 min.
            // decideIfToUseBT, called next, may still replace it with 5 s.
            if(!SpecificSpeed) {
                if (hour < Constants.StartNight && hour > Constants.EndNight) {
                    setDA_speed(Constants.RefreshIntervalNormal);
                } else {
                    setDA_speed(Constants.RefreshIntervalLow);
                }
            }

            switch (decideIfToUseBT(detectedActivityType)) {
                case Constants.No_Action: {
                    // No_Action only updates the strings; no notification is posted.
                    composeMessage(detectedActivity, Constants.No_Action);
                    msgSpare = msgMain;
                    break;
                }
                case Constants.TurnBT_ON: {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            // Recorded inside the thread, so handleARIntent sees it alive until
                            // turn_BT_ON, including its wait for the adapter, returns.
                            btOnThread = Thread.currentThread();
                            turn_BT_ON();
                        }
                    })).start();
                    userNotify(detectedActivity, composeMessage(detectedActivity, Constants.TurnBT_ON));
                    msgSpare = msgMain;
                    break;
                }
                case Constants.TurnBT_OFF: {
                    (new Thread(new btOff())).start();
                    userNotify(detectedActivity, composeMessage(detectedActivity, Constants.TurnBT_OFF));
                    msgSpare = msgMain;
                    break;
                }
            }

            // Only MainActivity's LocalReceiver listens, and it is registered only while that
            // activity is started.
            if(isReceiverRegistered) {
                Intent broadcastIntent = new Intent(Constants.ActionID);
                broadcastIntent.putExtra(Constants.ExtraID, msgMain);

                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
            previousDetectedActivityType = detectedActivityType;
        }
    }

    @Override
    public void onCreate(){
        createNotification();
        startForeground(1,userNotification);

        // This covers starts by Connector and system restarts, not just the Start button.
        isStartButtonPressed =true;   // changes no matter what
    }

    /**
     * Maps a detected type to an action code. IN_VEHICLE asks for Bluetooth on; WALKING and
     * ON_FOOT ask for off only when the adapter is on and the app holds the claim. STILL and
     * TILTING, and the fast-check types ON_BICYCLE, UNKNOWN and RUNNING, return before the final
     * check, so the claim never turns Bluetooth off for them; the fast-check types also switch to
     * 5 s polling.
     */
    private int  decideIfToUseBT(int newDetectedActivityType)  {
        int selAction;
        BluetoothAdapter myBA =BluetoothAdapter.getDefaultAdapter();
        SpecificSpeed=false;

        // A claim on an adapter that is already off is dropped, so no later result asks to disable
        // it.
        if (mustAppTurnOffBt&&!myBA.isEnabled()) mustAppTurnOffBt = false;
        switch (newDetectedActivityType){

            case DetectedActivity.IN_VEHICLE        : { selAction= Constants.TurnBT_ON; break;}
            case DetectedActivity.WALKING           :
            case DetectedActivity.ON_FOOT           : {
                if (myBA.isEnabled()){
                    if(mustAppTurnOffBt) selAction= Constants.TurnBT_OFF;
                    else selAction=Constants.No_Action;
                } else selAction=Constants.No_Action;
                break;}
            case DetectedActivity.STILL             :
            case DetectedActivity.TILTING           : { return Constants.No_Action;}
            case DetectedActivity.ON_BICYCLE        :
            case DetectedActivity.UNKNOWN           :
            case DetectedActivity.RUNNING           :{
                setDA_speed(Constants.RefreshIntervalHigh); // 5 second intervals to check for changes
                SpecificSpeed=true;
                return Constants.No_Action;
            }
            default                                 :{
                selAction=Constants.No_Action;
            }
        }
        // For types that reach the default case, a held claim turns No_Action into TurnBT_OFF.
        // IN_VEHICLE keeps TurnBT_ON, since that is not No_Action.
        if (mustAppTurnOffBt && (selAction== Constants.No_Action)) selAction = Constants.TurnBT_OFF;
        return selAction;
    }

    /**
     * Posts or replaces notification 2, titled with the activity and confidence and with usage as
     * its text; tapping it opens MainActivity in a new, cleared task.
     */
    private void userNotify(DetectedActivity detectedActivity, String usage) {

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent that
        // createNotification builds for the same intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification.Builder mNotifyBuilder = new Notification.Builder(this, Constants.CHANNEL_ID);
            mNotifyBuilder.setChannelId(Constants.CHANNEL_ID);
            mNotifyBuilder.setContentText(usage);
            mNotifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mNotifyBuilder.setContentTitle(processResult(detectedActivity));
            mNotifyBuilder.setContentIntent(pendingIntent);
            mNotifyBuilder.setLocalOnly(true);
            mNotifyBuilder.setShowWhen(true);

            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            nm.notify(2, mNotifyBuilder.build());

        } else {
            Notification.Builder mNotifyBuilder = new Notification.Builder(this);
            mNotifyBuilder.setContentText(usage);
            mNotifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mNotifyBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mNotifyBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            mNotifyBuilder.setContentTitle(processResult(detectedActivity));
            mNotifyBuilder.setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                mNotifyBuilder.setLocalOnly(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mNotifyBuilder.setShowWhen(true);
            }

            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            nm.notify(2, mNotifyBuilder.build());
        }
    }

    /**
     * Sets msgMain to the activity text and, for TurnBT_ON or TurnBT_OFF, appends the Bluetooth
     * action after a period and newline. It returns the notification text: the action string alone
     * for those codes, the activity text otherwise.
     */
    private String composeMessage( DetectedActivity detectedActivity, final int action){

        String usage;

        String msgHead = processResult(detectedActivity);
        msgMain=msgHead;
        msgSpare=msgMain;

// appends the Bluetooth action to the main message
        switch (action) {
            case Constants.TurnBT_ON: {
                msgMain = msgMain + ". \n" + getString(R.string.BTon);
                usage = getString(R.string.BTon);
                break;
            }
            case Constants.TurnBT_OFF: {
                msgMain = msgMain + ". \n" + getString(R.string.BToff);
                usage = getString(R.string.BToff);
                break;
            }
            default: {
                usage = msgHead;
            }
        }
        return  usage;
    }

    /**
     * Returns the label, a space, the confidence and a percent sign; a type with no label gives an
     * empty one, so a confidence of 75 yields " 75%".
     */
    private String processResult(DetectedActivity detectedActivity) {
        int activityType = detectedActivity.getType();
        String processed;

        switch (activityType) {
            case DetectedActivity.IN_VEHICLE: {
                processed = getString(R.string.Car);
                break;
            }
            case DetectedActivity.ON_BICYCLE: {
                processed = getString(R.string.Bicycle);
                break;
            }
            case DetectedActivity.ON_FOOT: {
                processed = getString(R.string.Stand);
                break;
            }
            case DetectedActivity.WALKING: {
                processed = getString(R.string.Walk);
                break;
            }
            case DetectedActivity.RUNNING: {
                processed = getString(R.string.Run);
                break;
            }
            case DetectedActivity.STILL: {
                processed = getString(R.string.Still);
                break;
            }
            case DetectedActivity.TILTING: {
                processed = getString(R.string.Tilt);
                break;
            }
            case DetectedActivity.UNKNOWN: {
                processed = getString(R.string.Unknown);
                break;
            }
            default: {
                processed = "";
            }
        }
        return processed + " " + detectedActivity.getConfidence() + "%";
    }

    private void createNotification(){

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification.Builder mNotifyBuilder = new Notification.Builder(this, Constants.CHANNEL_ID);
            mNotifyBuilder.setChannelId(Constants.CHANNEL_ID);
            mNotifyBuilder.setSmallIcon(R.drawable.ic_notice);
            mNotifyBuilder.setColor(ContextCompat.getColor(this,R.color.blueTooth));
            mNotifyBuilder.setContentTitle(getString(R.string.AR_started));
            mNotifyBuilder.setContentIntent(pendingIntent);
            mNotifyBuilder.setLocalOnly(true);
            mNotifyBuilder.setShowWhen(true);

            userNotification = mNotifyBuilder.build();

        } else {
            Notification.Builder mNotifyBuilder = new Notification.Builder(this);
            mNotifyBuilder.setSmallIcon(R.drawable.ic_notice);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mNotifyBuilder.setColor(getResources().getColor(R.color.blueTooth));
            }
            mNotifyBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            mNotifyBuilder.setContentTitle(getString(R.string.AR_started));
            mNotifyBuilder.setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                mNotifyBuilder.setLocalOnly(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mNotifyBuilder.setShowWhen(true);
            }

            userNotification = mNotifyBuilder.build();
        }
    }

    static class btOff implements Runnable{
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            btOffThread = Thread.currentThread();

            turn_BT_OFF();
        }
    }

    /**
     * Closes the stored socket if there is one, then disables the adapter only when it is on and
     * the claim is held, clearing the claim. If closing fails, the same disable check runs and the
     * method returns.
     */
    private static void turn_BT_OFF(){

        BluetoothAdapter myBA =BluetoothAdapter.getDefaultAdapter();
        if (mySocket!=null){
            try {
                mySocket.close();
                mySocket=null;
            } catch (IOException e) {
                if (myBA.isEnabled()&& mustAppTurnOffBt) {
                    myBA.disable();
                    mustAppTurnOffBt =false;
                }
                return;
            }
        }

        if (myBA.isEnabled()&& mustAppTurnOffBt) {
            myBA.disable();
            mustAppTurnOffBt=false;
        }
    }

    /**
     * An adapter that is already on is not claimed, so a later WALKING or ON_FOOT result leaves it
     * on unless a button sets the claim.
     */
    private void turn_BT_ON() {

        BluetoothAdapter myBA = BluetoothAdapter.getDefaultAdapter();
        if (!myBA.isEnabled()) {
            // A refused request turns nothing on, so there is nothing to wait for or claim.
            if (!myBA.enable()) return;

            // enable() returns before the adapter is on. Polling every 5 ms keeps btOnThread alive
            // until STATE_ON, or for 10 s if it fails to come on, so results stay ignored until
            // then. An interrupt or the 10 s limit stops the wait but still sets the claim.
            for (int waited = 0; myBA.getState() != BluetoothAdapter.STATE_ON && waited < 10000; waited += 5) try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
            mustAppTurnOffBt = true;
        }
    }

    /**
     * Requests updates at the given interval through the same service PendingIntent used by
     * registerDA and MainActivity.unregisterDA, so all three refer to one registration.
     */
    private void setDA_speed(int speed){
        Intent arIntent = new Intent(this, StatusHandler.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, arIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.getClient(this).requestActivityUpdates(speed, pendingIntent);
    }

    private PendingIntent constructARPendingIntent() {
        Intent arIntent = new Intent(this, StatusHandler.class);
        return PendingIntent.getService(this, 0, arIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A plain start always asks for the 30 s interval; the time-of-day choice is applied on the
     * first changed result.
     */
    private void registerDA(){
        ActivityRecognition.getClient(this).requestActivityUpdates(Constants.RefreshIntervalNormal, constructARPendingIntent());
    }
}
