/*
 * Stand-in for the OpenVPN library's ProfileManager: keeps the VPN profiles by UUID and saves them,
 * as JSON in shared preferences, so that they outlive a restart of the app.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ProfileManager {
    private static final String PREFS_NAME = "VPNList";
    private static final String PROFILE_LIST = "profileUUIDs";
    private static ProfileManager instance;
    private final Context mContext;
    private final Map<String, VpnProfile> profiles = new HashMap<>();
    private final Gson gson = new Gson();

    private ProfileManager(Context context) {
        mContext = context;
        SharedPreferences prefs = prefs(context);
        for (String uuid : prefs.getStringSet(PROFILE_LIST, new HashSet<String>())) {
            profiles.put(uuid, gson.fromJson(prefs.getString(uuid, null), VpnProfile.class));
        }
    }

    /** One manager per application, holding the profiles that were saved before. */
    public static synchronized ProfileManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Another application context rebuilds the manager from preferences; the library builds
        // its manager once.
        if (instance == null || instance.mContext != app) {
            instance = new ProfileManager(app);
        }
        return instance;
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.mUuid.toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        // Saves JSON in preferences, whereas the library writes one serialized file per profile.
        prefs(context).edit().putString(profile.mUuid.toString(), gson.toJson(profile)).commit();
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(PROFILE_LIST, new HashSet<>(profiles.keySet())).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
