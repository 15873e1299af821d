/*
 * Shared constants: the action codes returned by StatusHandler.decideIfToUseBT, the local
 * broadcast action and extra key, the notification channel id, recognition intervals, night hours
 * and ad unit ids.
 */
package com.brinevex.android.Observer;

@SuppressWarnings("SameParameterValue")
final class Constants {

    final static int No_Action=1;
    final static int TurnBT_OFF= -1;
    final static int TurnBT_ON= 0;
    private static final String Package="com.brinevex.android.Observer";
    final static String ActionID =Package+".BROADCAST_ACTION";
    final static String ExtraID = Package+".ACTIVITY_EXTRA";
    final static String CHANNEL_ID = "ConnectorChannel";
    /**
     * Milliseconds passed to requestActivityUpdates: 5 s, 30 s and 3 min.
     */
    final static int RefreshIntervalHigh = 5000;
    final static int RefreshIntervalNormal = 30000;
    final static int RefreshIntervalLow = 180000;
    /**
     * With the test in handleARIntent, hours 22 to 23 and 0 to 6 count as night.
     */
    final static int StartNight=22;
    final static int EndNight=6;

    final static String AppAdID = "ca-app-pub-0000000000000000~0000000000";           // global App ID
    final static String InterstitialID = "ca-app-pub-0000000000000000/0000000000";
    final static String HelpInterstitialID= "ca-app-pub-0000000000000000/0000000001";
}
