/*
 * Talks to a VPN backend over HTTP POST and turns its replies into a saved OpenVPN profile. Each
 * public request method (login, server list, connect) runs on a new thread, sends a form-style
 * body through sendRequestToServer, and posts STATUS_SUCCESS or STATUS_FAIL back through mHandler
 * to the thread that built the object. The server list is parsed into mVpnServerListDataArray,
 * cached in preferences and reloaded by the constructor, and the index-based getters and
 * setPreferredServerIndex all read that one array. Connecting needs the connect reply decoded and
 * written to the cache directory before prepareProfile reads those files into the profile named
 * PROFILE_NAME.
 */
package com.zenratra.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class GambleServerConnector
{
    public static String PROFILE_NAME = "Gambler";
    /**
     * Passed to ResultCallback.onFinish; the request methods shown send only STATUS_SUCCESS or
     * STATUS_FAIL.
     */
    public static int STATUS_SUCCESS = 0;
    public static int STATUS_DO_NOTHING = 1;
    public static int STATUS_FAIL = -1;
    public static String BRAND = "Samplebrand";
    /**
     * Receives the outcome of an asynchronous request on mHandler's thread.
     */
    interface ResultCallback {
        void onFinish(int status);
    }

    private static final String VpnListServerUrl = "https://api.vpnbackend.example/v2/servers/list";
    private static final String VpnConnectServerUrl="https://api.vpnbackend.example/v2/server/connect";
    private static final String LoginServerUrl = "https://api.vpnbackend.example/v2/client/login";
    private static final String BACKEND = "https://api.vpnbackend.example";
    /** System property that, when set, takes the place of BACKEND in each request's URL. */
    public static final String BACKEND_PROPERTY = "zenratra.backend";
    private static String PREF_NAME = "GambleServerConnector";
    private static String UUID_NAME = "uuid";
    private static String APP_VERSION = "version";
    private static String CONFIG_FILE_NAME = "casino.ovpn";
    private static String CA_FILE_NAME = "ca.crt";
    private static String AUTH_FILE_NAME = "client.auth";
    private static String SERVER_LIST_JSON = "server_list";
    private static String PREFERRED_SERVER_ID = "preffered_server_id";
    private static String[] methods = {"install", "update", "periodicalCheck", "uninstall"};
    private String mGuid;
    /**
     * Fallback that getVersion returns when the package lookup fails; the request threads
     * overwrite it with getVersion's result.
     */
    private String version = "1.0.0.123";
    private String method = methods[0];
    private Map<String, String> vpnServerMap = new HashMap<String, String>();
    private Context mContext;
    private ProfileManager mProfileMan;
    private VpnProfile mProfile;
    private String appVersion;
    private SharedPreferences mPrefs;
    /**
     * Server id sent as vpnSrvId with connect requests and matched by getPreferredServerIndex;
     * when it is empty the connect request leaves vpnSrvId out.
     */
    private String mPreferredServerId;
    private Handler mHandler;

    public GambleServerConnector(Context context)
    {
        mContext = context;
        mProfileMan = ProfileManager.getInstance(mContext);
        mPrefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mGuid = getPrefString(UUID_NAME);
        appVersion = getPrefString(APP_VERSION);
        // With no stored version the installed one is used, so a device that has an id but never
        // finished a login is treated as periodical, not upgrade.
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = getVersion();
        }
        // No stored id means a first run: a random UUID is stored and method stays install.
        // Otherwise, a stored version equal to the installed one gives periodical, and a different
        // one (stored 1.2, installed 1.3) gives upgrade.
        if (TextUtils.isEmpty(mGuid)) {
            mGuid = UUID.randomUUID().toString();
            setPrefString(UUID_NAME, mGuid);
        } else if (TextUtils.equals(appVersion, getVersion())) {
            method = "periodical";
        } else {
            method = "upgrade";
        }
        String serverListJson = getPrefString(SERVER_LIST_JSON);
        // Restores the last saved list without saving it again, so the list getters work before
        // any network call; a cached list that fails to parse leaves the array null.
        if (!TextUtils.isEmpty(serverListJson)) {
            processServerListResponse(serverListJson, false);
        }
        mPreferredServerId =getPrefString(PREFERRED_SERVER_ID);
        // Binds to the looper of the constructing thread. onResult posts every callback there, so
        // the object must be built on a thread that has a looper.
        mHandler = new Handler();
   }

    public void loginToServer(final ResultCallback callback) {
        final ArrayList<String> responseArray = new ArrayList<String>();
        new Thread(new Runnable() {
            @Override
        public void run()
        {
                log("loginToServer thread guid: " + mGuid);
                version = getVersion();
                String reqStr = String.format("userId=%s&version=%s&brand=%s&method=%s&platform=%s&osVersion=%s&osLocale=%s", mGuid, version, BRAND, method, "android", Build.VERSION.SDK_INT, getLocale());
                int status = sendRequestToServer(LoginServerUrl, reqStr, responseArray);
                // Only a 2xx reply counts as success. Storing the version here makes the next
                // construction pick periodical instead of upgrade for this build.
                if ((status >= 200) && (status < 300)) {
                    setPrefString(APP_VERSION, version);
                    onResult(callback, STATUS_SUCCESS);
                } else {
                    onResult(callback, STATUS_FAIL);
                }
            }
        }).start();

    }

    /**
     * Read vpn server list information
     * 
     * @param callback
     *             notified on the main thread with the result status
     */
    public void readVpnServerList(final ResultCallback callback)
    {
        final ArrayList<String> responseArray = new ArrayList<String>();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                log("readVpnServerList thread guid: " + mGuid);
                version = getVersion();
                String reqStr = String.format("userId=%s&platform=%s", mGuid, "android");
                int status = sendRequestToServer(VpnListServerUrl, reqStr, responseArray);
                // Needs a 2xx status and at least one body line. Only the first line is parsed, so
                // the list must arrive as JSON on a single line.
                if ((status >= 200) && (status < 300) && (responseArray.size() > 0)) {
                    String response = responseArray.get(0);
                    log("readVpnServerList thread response: " + response);
                    // Saving also clears the stored preferred id. mPreferredServerId in memory
                    // keeps its value until the next construction.
                    onResult(callback, processServerListResponse(response, true) ? STATUS_SUCCESS : STATUS_FAIL);
                } else {
                    onResult(callback, STATUS_FAIL);
                }
            }
        }).start();
    }

    public void startVpnConnection(final ResultCallback callback)
    {
        final ArrayList<String> responseArray = new ArrayList<String>();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                log("startVpnConnection thread guid: " + mGuid + " serverId:" + mPreferredServerId);
                version = getVersion();
                String reqStr = String.format("userId=%s&platform=%s", mGuid, "android");
                // With a preferred server set, its id is added as vpnSrvId; otherwise the request
                // carries only the user id and the platform.
                if (!TextUtils.isEmpty(mPreferredServerId)) {
                    reqStr = String.format("userId=%s&platform=%s&vpnSrvId=%s", mGuid, "android", mPreferredServerId);
                }
                int status = sendRequestToServer(VpnConnectServerUrl, reqStr, responseArray);
                if ((status >= 200) && (status < 300) && (responseArray.size() > 0)) {
                    String response = responseArray.get(0);
                    // The && short-circuits, so prepareProfile runs only after
                    // processConnectResponse has parsed the reply and written the config and auth
                    // files that prepareProfile reads.
                    onResult(callback, processConnectResponse(response) && prepareProfile() ? STATUS_SUCCESS : STATUS_FAIL);
                } else {
                    onResult(callback, STATUS_FAIL);
                }
            }
        }).start();
    }

    /**
     * Returns the installed package's versionName, or the current version field if the package
     * lookup fails.
     */
    public String getVersion()
    {
        String verStr = version;
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            verStr = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return verStr;
    }
    /**
     * Returns only the region code of the default locale (US for en_US), which can be empty.
     */
    public String getLocale()
    {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    /**
     * Ignores calls made before any list is loaded and indexes outside the list. A valid index
     * stores that entry's id both in memory and in preferences.
     */
    public void setPreferredServerIndex(int ind)
    {
        if (mVpnServerListDataArray != null && ind >= 0 && ind < mVpnServerListDataArray.length) {
            mPreferredServerId = mVpnServerListDataArray[ind].id;
            setPrefString(PREFERRED_SERVER_ID, mPreferredServerId);
        }
    }

    /**
     * Linear search for the entry whose id equals mPreferredServerId. Returns -1 when no list is
     * loaded or the id is absent, for example after a refreshed list no longer contains that
     * server.
     */
    public int getPreferredServerIndex()
    {
        if (mVpnServerListDataArray != null) {
            for (int ind = 0; ind < mVpnServerListDataArray.length; ind++) {
                if (TextUtils.equals(mPreferredServerId, mVpnServerListDataArray[ind].id)) {
                    return ind;
                }
            }
        }
        
        return -1;
    }

    /**
     * Skips a null callback; otherwise onFinish is deferred to mHandler, so callers get the result
     * on the constructing thread, not the worker.
     */
    private void onResult(final ResultCallback callback, final int status)
    {
        if (callback != null) {

            mHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    callback.onFinish(status);
                }

            });
        }
    }

    /**
     * Returns null when no list is loaded. Index i matches index i of getCountryList and
     * getFlagUrlList. Each load is 100 × utilized / capacity in long arithmetic, then narrowed to
     * int: 250 of 1000 gives 25, and a zero capacity leaves 0.
     */
    public int[] getServerListLoad()
    {
        int[] loads = null;
        if (mVpnServerListDataArray == null) {
            return loads;
        }
        loads = new int[mVpnServerListDataArray.length];
        for (int i = 0; i < mVpnServerListDataArray.length; i++) {
            if (mVpnServerListDataArray[i].bandwidthCapacity != 0) {
                loads[i] = (int) (100 * mVpnServerListDataArray[i].bandwidthUtilized / mVpnServerListDataArray[i].bandwidthCapacity);
            }
        }

        return loads;
    }

    /**
     * Same order as getServerListLoad; returns null when no list is loaded.
     */
    public String[] getCountryList()
    {
        String[] countryList = null;
        if (mVpnServerListDataArray == null) {
            return countryList;
        }
        countryList = new String[mVpnServerListDataArray.length];
        for (int i = 0; i < mVpnServerListDataArray.length; i++) {
            countryList[i] = mVpnServerListDataArray[i].vpnSrvName;
        }

        return countryList;
    }

    /**
     * Icon URLs in the same index order as the other list getters; returns null when no list is
     * loaded.
     */
    public String[] getFlagUrlList()
    {
        String[] urlList = null;
        if (mVpnServerListDataArray == null) {
            return urlList;
        }
        urlList = new String[mVpnServerListDataArray.length];
        for (int i = 0; i < mVpnServerListDataArray.length; i++) {
            urlList[i] = mVpnServerListDataArray[i].vpnSrvIcon;
        }

        return urlList;
    }

    /**
     * Send the request to the server, return the status code and collect the response lines
     * 
     * @param serverUrl
     * @param requestStr
     * @param responseArray
     * @return the HTTP status code, or -1 if no response code was received
     */
    private int sendRequestToServer(String serverUrl, String requestStr, ArrayList<String> responseArray)
    {
        int statusCode = -1;
        try {
            // When the zenratra.backend system property is set, its value replaces the BACKEND
            // prefix and the endpoint path is kept, so every request can be sent to another host.
            URL url = new URL(serverUrl.replace(BACKEND, System.getProperty(BACKEND_PROPERTY, BACKEND)));
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();

            // Allow input and output from HTTP connections
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);

            // Set the http method, it can be GET or POST
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setConnectTimeout(60 * 1000);
            httpUrlConnection.setReadTimeout(30 * 1000);
            log("sendRequestToServer server: " + serverUrl + "  request: " + requestStr);

            // Write data to the server
            OutputStream outputStream = httpUrlConnection.getOutputStream();
            outputStream.write(requestStr.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();

            // A failure before this point returns -1. For a status of 400 or more, getInputStream
            // throws; the catch keeps that status and leaves responseArray empty, which every
            // caller treats as a failure.
            statusCode = httpUrlConnection.getResponseCode();
            log("sendRequestToServer httpUrlConnection.ResponseCode: " + statusCode);
            // Read data from the server
            InputStream responseStream = new BufferedInputStream(httpUrlConnection.getInputStream());
            BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
            String line = "";
            StringBuilder stringBuilder = new StringBuilder();

            while (true) {
                line = responseStreamReader.readLine();
                if (line == null)
                    break;
                // Cache the result
                responseArray.add(line);
                stringBuilder.append(line);
            }
            responseStreamReader.close();

            // Disconnect the HTTP connection
            httpUrlConnection.disconnect();
            String responseStr = stringBuilder.toString();
            log("sendRequestToServer response: " + responseStr);
        } catch (Exception e) {
            log("sendRequestToServer Exception " + e);
        }

        return statusCode;
    }

    private String getPrefString(String name)
    {
        // A missing key reads as an empty string, which the constructor's TextUtils.isEmpty checks
        // treat as unset.
        return mPrefs.getString(name, "");
    }

    private void setPrefString(String name, String value)
    {
        // commit writes synchronously; this is called both from the constructor and from worker
        // threads.
        mPrefs.edit().putString(name, value).commit();
    }

    /**
     * Malformed JSON, a missing auth or config field, or invalid base64 throws and returns false.
     * A failed file write is only printed inside saveToConfigFile, so it still returns true.
     */
    private boolean processConnectResponse(String gsonResponse)
    {
        boolean ret;
        log("processConnectResponse " + gsonResponse);
        try {
            Gson gson = new Gson();
            VpnConnectionData data = gson.fromJson(gsonResponse, VpnConnectionData.class);
            log("processConnectResponse data before decoding: " + data);
            // Both fields arrive base64 encoded; dec turns them into text using the platform
            // charset.
            data.auth = dec(data.auth);
            data.config = dec(data.config);
            log("processConnectResponse data after decoding: " + data);
            data.config = insertAbsolutePath(data.config, CA_FILE_NAME);
            saveToConfigFile(CONFIG_FILE_NAME, data.config);
            saveToConfigFile(AUTH_FILE_NAME, data.auth);
            ret = true;
        } catch (Exception e) {
            log("processConnectResponse exception:" + e);
            ret = false;
        }

        return ret;
    }

    /**
     * shouldSave is false when the constructor restores the cached list and true for a fresh
     * download, which stores the raw JSON for the next start. A parse exception leaves the
     * previous array in place.
     */
    private boolean processServerListResponse(String gsonResponse, boolean shouldSave)
    {
        boolean ret;
        Gson gson = new Gson();
        try {
            mVpnServerListDataArray = gson.fromJson(gsonResponse, VpnServerListData[].class);
            log("processServerListResponse decoding: " + Arrays.toString(mVpnServerListDataArray));
            if (shouldSave) {
                setPrefString(SERVER_LIST_JSON, gsonResponse);
                setPrefString(PREFERRED_SERVER_ID,"");
            }
            ret = true;
        } catch (Exception e) {
            log("processServerListResponse exception e:" + e);
            ret = false;
        }

        return ret;
    }
    private String dec(String data)
    {
        return new String(Base64.decode(data.getBytes(), Base64.DEFAULT));
    }

    /**
     * Replaces every occurrence of fname in data with its path under the cache directory, so
     * ca.crt becomes <cache dir>/ca.crt and the config names the file by absolute path.
     */
    private String insertAbsolutePath(String data, String fname)
    {
        String dir = mContext.getCacheDir().getAbsolutePath();
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        dir += fname;
        return data.replace(fname, dir);
    }

    /**
     * Overwrites fname in the cache directory. An IOException is printed and is not reported to
     * the caller.
     */
    private void saveToConfigFile(String fname, String dataStr)
    {
        log("saveToConfigFile data:" + dataStr);
        FileOutputStream fos;
        try {
            File f = new File(mContext.getCacheDir(), fname);
            fos = new FileOutputStream(f);
            log("saveToConfigFile file:" + f.getAbsolutePath());
            fos.write(dataStr.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reuses the profile named PROFILE_NAME, or creates one keyed by mGuid, which parses as a UUID
     * when the constructor generated it. The parsed config fills the profile. If it leaves the
     * user name or password empty, the first two lines of client.auth supply them. Any failure,
     * such as a missing config file, returns false without saving.
     */
    private boolean prepareProfile()
    {
        log("prepareProfile");
        File f = new File(mContext.getCacheDir(), CONFIG_FILE_NAME);
        boolean ret = true;
        try {
            mProfile = mProfileMan.getProfileByName(PROFILE_NAME);
            if (mProfile == null) {
                mProfile = new VpnProfile(PROFILE_NAME, UUID.fromString(mGuid));
            }
            InputStreamReader isr = new InputStreamReader(new FileInputStream(f));
            ConfigParser cp = new ConfigParser();
            cp.parseConfig(isr);
            isr.close();
            cp.fillVpnProfile(mProfile);
            String[] opList = cp.getUnsupportedOptionsList();
            for (int i = 0; i < opList.length; i++) {
                log("prepareProfile unsupport: " + opList[i]);
            }
            if (TextUtils.isEmpty(mProfile.mPassword) || TextUtils.isEmpty(mProfile.mUsername)) {
                String[] auth = readStringfile(new File(mContext.getCacheDir(), AUTH_FILE_NAME).getAbsolutePath());
                // Fewer than two lines, which includes an unreadable file, leaves the credentials
                // unset.
                if (auth.length >= 2) {
                    log("prepareProfile set auth");
                    mProfile.mUsername = auth[0];
                    mProfile.mPassword = auth[1];
                }

            }
            // The profile is saved and then the profile list, so getProfileByName finds it on the
            // next connect.
            mProfileMan.addProfile(mProfile);
            mProfileMan.saveProfile(mContext, mProfile);
            mProfileMan.saveProfileList(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Returns the lines read so far; an IOException gives an empty or partial array instead of an
     * exception.
     */
    private String[] readStringfile(String fname)
    {
        log("readStringfile file:" + fname);
        BufferedReader br;
        ArrayList<String> al = new ArrayList<String>();
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fname)));
            String str;
            while ((str = br.readLine()) != null) {
                al.add(str);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            log("readStringfile exception" + e);
        }

        return al.toArray(new String[0]);
    }
    /**
     * Gson fills these fields by name from each element of the server list JSON array;
     * bandwidthCapacity and bandwidthUtilized feed getServerListLoad.
     */
    private class VpnServerListData
    {
        String id;
        String vpnSrvName;
        String country;
        String vpnSrvIcon;
        String vpnSrvIp;
        int slotsAvail;
        int slotsBusy;
        long bandwidthCapacity;
        long bandwidthUtilized;

        @Override
        public String toString()
        {
            return "SerVerListData [id=" + id + ", vpnSrvName=" + vpnSrvName + ", country=" + country + ", vpnSrvIcon=" + vpnSrvIcon + ", vpnSrvIp=" + vpnSrvIp + ", slotsAvail=" + slotsAvail + ", slotsBusy=" + slotsBusy + ", bandwidthCapacity=" + bandwidthCapacity + ", bandwidthUtilized=" + bandwidthUtilized + "]";
        }

    }
    /**
     * Null until a list has been parsed; every list getter checks for this first.
     */
    private VpnServerListData[] mVpnServerListDataArray;
    /**
     * Gson target for the connect reply; both fields hold base64 text that processConnectResponse
     * decodes.
     */
    private class VpnConnectionData
    {
        String auth;
        String config;

        @Override
        public String toString()
        {
            return "Data [auth=" + auth + ", config=" + config + "]";
        }

    }

    private void log(String msg) {
        // Logging is gated by the application-wide IS_DEBUG flag.
        if (App.IS_DEBUG) {
            Log.d("GambleServerConnector", msg);
        }
    }

}
