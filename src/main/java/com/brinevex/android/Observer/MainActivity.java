/*
 * Main screen that starts and stops the StatusHandler service, shows its latest status text, and
 * lets the user restart detection or turn Bluetooth off. It shares static state with
 * StatusHandler: isStartButtonPressed and justRestarted drive the button states, msgMain and
 * msgSpare hold the text, and mustAppTurnOffBt lets a button request Bluetooth off. A
 * LocalReceiver is registered from onStart to onStop, and isReceiverRegistered tells the service
 * whether anyone is listening, so broadcasts go out only while the screen is visible. Every button
 * press also counts toward showing an interstitial ad.
 */
package com.brinevex.android.Observer;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

@SuppressWarnings("ALL")
public class MainActivity extends AppCompatActivity {

    private ActivityRecognitionClient myActivityRecognitionClient;
    /**
     * Set by Connector at process start; false makes onCreate show a dialog whose every outcome
     * exits the process.
     */
    public static boolean isBtAdaptorPresent;
    private TextView mText;
    private LocalReceiver mainReceiver;
    private Button bStart;
    private Button bStop;
    private Button bRst;
    /**
     * Static intent reused by buttonPress and Restart to start the service.
     */
    private static Intent serviceIntent;

    /**
     * Static so the close listener can reload it through the class.
     */
    private static InterstitialAd mInterstitialAd;          // Interstitial banner
    /**
     * Incremented before each ad check, so starting at 1 makes the first, third and fifth presses
     * even: 2, 4, 6.
     */
    private int pressCount=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceIntent = new Intent(this, StatusHandler.class);
        if(!isBtAdaptorPresent) showWarning();
        setContentView(R.layout.activity_main);

        Toolbar myToolbar= findViewById(R.id.my_toolbar);
        myToolbar.setTitle(R.string.app_name);
        setSupportActionBar(myToolbar);
        //noinspection deprecation
        myToolbar.setTitleTextColor(getResources().getColor(R.color.colorGreen));

        // Used only to remove activity updates when stopping or restarting.
        myActivityRecognitionClient = ActivityRecognition.getClient(this);
        mainReceiver = new LocalReceiver();

        mText = findViewById(R.id.textMessage);
        bStart = findViewById(R.id.StartButton);
        bStop = findViewById(R.id.StopButton);
        bRst = findViewById(R.id.restartButton);
        // The flags are static on StatusHandler, so a recreated activity restores the buttons from
        // them.
        setWorkButtons();

        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        mInterstitialAd = new InterstitialAd(this);     // banner interstitials
        mInterstitialAd.setAdUnitId(Constants.InterstitialID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Loads the next ad once this one closes, so a later even press has one
                        // ready.
                        MainActivity.mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        // The text is refreshed from msgMain here because broadcasts sent while the activity was
        // stopped were not received.
        registerReceiver();
        mText.setText(StatusHandler.msgMain);
    }

    @Override
    public void onStop(){
        super.onStop();

        unregisterReceiver();
    }

    private void registerReceiver(){
        IntentFilter toFilter=new IntentFilter(Constants.ActionID);
        LocalBroadcastManager.getInstance(this).registerReceiver(mainReceiver,toFilter);
        // StatusHandler checks this flag before sending its broadcast.
        StatusHandler.isReceiverRegistered=true;
    }

    private void unregisterReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainReceiver);
        StatusHandler.isReceiverRegistered=false;
    }

    private void unregisterDA(){
        // The PendingIntent built here matches the one StatusHandler registers (same service,
        // request code 0), which lets removeActivityUpdates find that registration.
        myActivityRecognitionClient.removeActivityUpdates(constructARPendingIntent());
    }

    private PendingIntent constructARPendingIntent() {
        Intent arIntent = new Intent(this, StatusHandler.class);
        return PendingIntent.getService(this, 0, arIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Start and Stop are always opposite, chosen by isStartButtonPressed; Restart stays disabled
     * while justRestarted is true, until a broadcast or a processed result clears it.
     */
    private void setWorkButtons() {

        if(StatusHandler.isStartButtonPressed){
            bStart.setEnabled(false);
            bStart.setBackgroundColor(getResources().getColor(R.color.darkGreen));
            bStop.setEnabled(true);
            bStop.setBackgroundColor(getResources().getColor(R.color.colorGreen));
        }else{
            bStop.setEnabled(false);
            bStop.setBackgroundColor(getResources().getColor(R.color.darkGreen));
            bStart.setEnabled(true);
            bStart.setBackgroundColor(getResources().getColor(R.color.colorGreen));
        }

        if(StatusHandler.justRestarted){
            bRst.setEnabled(false);
            bRst.setBackgroundColor(getResources().getColor(R.color.darkRed));
        }else{
            bRst.setEnabled(true);
            bRst.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * One handler for both Start and Stop, toggled by isStartButtonPressed.
     */
    public void buttonPress(@SuppressWarnings("UnusedParameters") View v) {
        if(!StatusHandler.isStartButtonPressed){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            }else{
                startService(serviceIntent);
            }
            registerReceiver();

            bStart.setEnabled(false);
            bStart.setBackgroundColor(getResources().getColor(R.color.darkGreen));
            bStop.setEnabled(true);
            bStop.setBackgroundColor(getResources().getColor(R.color.colorGreen));

            mText.setText(StatusHandler.msgMain);
            StatusHandler.isStartButtonPressed = true;
        }else{
            // Updates are removed before the service stops, since the PendingIntent would
            // otherwise keep sending results to StatusHandler.
            unregisterDA();
            unregisterReceiver();
            StatusHandler.isStartButtonPressed = false;
            stopService(new Intent(this, StatusHandler.class));

            bStop.setEnabled(false);
            bStop.setBackgroundColor(getResources().getColor(R.color.darkGreen));
            bStart.setBackgroundColor(getResources().getColor(R.color.colorGreen));
            bStart.setEnabled(true);

            mText.setText(R.string.stopped);
        }

        pressCount++;
        if (MainActivity.mInterstitialAd != null && MainActivity.mInterstitialAd.isLoaded()) {
            // Integer division drops the remainder, so this holds only for even counts: 4/2*2 is
            // 4, while 3/2*2 is 2.
            if(pressCount/2*2==pressCount) {
                MainActivity.mInterstitialAd.show();
            }
        }
    }

    /**
     * Ignored while justRestarted is set. It stops updates and the service, asks for Bluetooth
     * off, resets msgMain and starts the service again; the new plain start resets the last
     * activity to UNKNOWN, so the next result counts as a change.
     */
    public void Restart(@SuppressWarnings("UnusedParameters") View v) {

        if(!StatusHandler.justRestarted){
            StatusHandler.isStartButtonPressed=true;
            unregisterReceiver();
            unregisterDA();
            stopService(new Intent(this, StatusHandler.class));
            // turn_BT_OFF disables the adapter only when this claim is set, so it must be true
            // before the thread starts.
            StatusHandler.mustAppTurnOffBt=true;
            (new Thread(new StatusHandler.btOff())).start();
            StatusHandler.msgMain=getString(R.string.defaultText);
            // Registered again after the unregister above, so the restarted service's first
            // broadcast is received and clears justRestarted.
            registerReceiver();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            }else{
                startService(serviceIntent);
            }
            mText.setText(StatusHandler.msgMain);
            StatusHandler.justRestarted=true;
            setWorkButtons();

            pressCount++;
            if (MainActivity.mInterstitialAd != null && MainActivity.mInterstitialAd.isLoaded()) {
                if(pressCount/2*2==pressCount) {
                    MainActivity.mInterstitialAd.show();
                }
            }
        }
    }

    /**
     * Sets the claim first, so the thread turns Bluetooth off even if the app did not turn it on;
     * the text shown is the last message StatusHandler stored.
     */
    public void stopBT(@SuppressWarnings("UnusedParameters") View v) {

        StatusHandler.mustAppTurnOffBt=true;
        (new Thread(new StatusHandler.btOff())).start();
        mText.setText(StatusHandler.msgSpare);

        pressCount++;
        if (MainActivity.mInterstitialAd != null && MainActivity.mInterstitialAd.isLoaded()) {
            if(pressCount/2*2==pressCount) {
                MainActivity.mInterstitialAd.show();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.set, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if(item.getItemId()==R.id.help){
            startActivity(new Intent(this,HelpScreen.class));
            return true;
        }
        // Other items return false so the framework's default handling runs.
        return false;
    }


    /**
     * Both closing the dialog and pressing OK end the process, so the app never goes on without an
     * adapter.
     */
    private void showWarning(){

        DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                System.exit(0);
            }
        };

        DialogInterface.OnClickListener okListener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                System.exit(0);
            }
        };

        TextView tv=new TextView(this);
        tv.layout(20,20,20,20);
        tv.setPadding(10,40,10,0);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextSize(18);
        tv.setTextColor(getResources().getColor(R.color.colorAccent));
        tv.setText(R.string.warningMessage);

        AlertDialog.Builder bld=new AlertDialog.Builder(this);
        bld.setCustomTitle(tv);
        bld.setCancelable(true);
        bld.setOnCancelListener(cancelListener);
        bld.setPositiveButton(R.string.okButtonText,okListener);
        AlertDialog dlg=bld.create();
        dlg.show();
        // getButton returns the button only after show(), so this styling has to come after it.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorDropdownMenu));
        dlg.getWindow().setBackgroundDrawableResource(R.color.colorPaper);
    }

    /**
     * Any broadcast means the service produced a result, so the Restart button is re-enabled and
     * justRestarted is cleared.
     */
    public class LocalReceiver extends BroadcastReceiver{
        @Override
    public void onReceive(Context context, Intent intent){
            mText.setText(intent.getStringExtra(Constants.ExtraID));
            bRst.setEnabled(true);
            bRst.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            StatusHandler.justRestarted=false;
        }
    }
}
