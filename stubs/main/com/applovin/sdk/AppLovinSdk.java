/* Stand-in for the AppLovin MAX ad service: see README. */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;
    private String mediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    /** Starts the SDK; the listener hears that it is ready later, on the main looper. */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        // No SDK key is read here, while the SDK takes its key from the app's manifest.
        AppLovinSdk sdk = getInstance(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "ready, mediation provider " + sdk.mediationProvider);
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }
}
