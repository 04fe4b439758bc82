/*
 * Application subclass that, at process start, creates one GambleServerConnector and one
 * VpnStatusController and hands them out through getters, with getInstance returning the
 * application itself. When more than a day has passed since the last stored successful login, it
 * starts an asynchronous server login and stores that time only when the login succeeds.
 */
package com.zenratra.vpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class App extends Application
{
    private static App mInstance;
    public static boolean IS_DEBUG = false;
    /**
     * Equals 86,400,000 ms and is compared with the gap between now and the stored login time.
     */
    private static final long MSEC_IN_DAY = (1000 * 60 * 60 * 24);
    private final static String SERVER_LIST_TIME = "serverlisttime";
    private final static String PREF_NAME = "ZenratraApp";
    private final static String LOGIN_TIME = "logintime";
    private GambleServerConnector mServerConnector;
    private VpnStatusController mVpnStatusController;
    private SharedPreferences mPrefs;

    public static App getInstance()
    {
        return mInstance;
    }

    @Override
    public void onCreate()
    {
        log("onCreate");
        super.onCreate();
        // Set before the connector is built, because the connector gets mInstance as its context;
        // getInstance returns null until this runs.
        mInstance = this;
        mServerConnector = new GambleServerConnector(mInstance);
        mVpnStatusController = new VpnStatusController(this);
        // log in to the server again once more than a day has passed since the last successful login
        mPrefs = mInstance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long msecPrev = mPrefs.getLong(LOGIN_TIME, 0);
        // Captured before the request, so the stored time is when the login began. On first run
        // the stored 0 makes the gap larger than a day; a clock set back gives a negative gap and
        // skips the login.
        final long msec = System.currentTimeMillis();
        if ((msec - msecPrev) > MSEC_IN_DAY) {
            log("onCreate start login");
            mServerConnector.loginToServer(new GambleServerConnector.ResultCallback() {
                @Override
                public void onFinish(int status)
                {
                    log("onCreate start login status " + status);
                    if (status == GambleServerConnector.STATUS_SUCCESS) {
                        mPrefs.edit().putLong(LOGIN_TIME, msec).commit();
                    }
                }
            });
        }
    }

    public GambleServerConnector getServerConnector()
    {
        return mServerConnector;
    }

    public VpnStatusController getVpnStatusController()
    {
        return mVpnStatusController;
    }

    private void log(String msg)
    {
        if (IS_DEBUG) {
            Log.d(getClass().getSimpleName(), msg);
        }
    }

}
