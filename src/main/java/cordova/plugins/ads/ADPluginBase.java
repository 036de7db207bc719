/*
 * Connects JavaScript calls to the ad objects that a subclass supplies, one per kind.
 * pluginInitialize fills a slot array from the five create methods and gives each ad an Events
 * callback. execute parses the arguments and hands the work to the UI thread, where run checks
 * readiness and load state before calling the ad's Load, Show or Dispose. Events then turns the
 * ad's reports into JavaScript results that keep their callback open. The ready flag and the
 * pending init callbacks are touched only on the UI thread, and a kind must be loaded before it
 * can be shown.
 */
package cordova.plugins.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the ad plug-ins. It holds at most one ad of each kind, made by the create methods when
 * the plug-in starts; a null means the plug-in offers no such ad. Actions, run on the UI thread:
 * init answers once the ad SDK is ready (OnInitSuccess); load [kind, placementId], show [kind],
 * hide [kind] and dispose [kind], kind being banner, interstitial, video, native or splash. Loads
 * before the SDK is ready are refused. Each ad's events reach the callback of the last load or show
 * of its kind as {type, event, code, message, rewarded}, with keepCallback.
 */
public abstract class ADPluginBase extends CordovaPlugin {
    /**
     * The list's order is the index used for mAds and for the array built in pluginInitialize, so
     * banner is 0 and splash is 4. Each name is also the type field of that kind's events.
     */
    private static final List<String> KINDS = Arrays.asList("banner", "interstitial", "video", "native", "splash");
    /**
     * One slot per kind. A slot stays null when its create method returned null, and run treats
     * that as not offered.
     */
    private final ADBase[] mAds = new ADBase[KINDS.size()];
    /**
     * init calls that arrived before the SDK was ready. OnInitSuccess answers and clears them
     * together.
     */
    private final List<CallbackContext> mInitCallbacks = new ArrayList<>();
    private boolean mInited = false;

    protected abstract BannerADBase createBanner();

    protected abstract InterstitialADBase createInterstitial();

    protected abstract RewardedVideoADBase createVideo();

    protected abstract NativeADBase createNative();

    protected abstract SplashADBase createSplash();

    /** 2: the base shows a banner by putting its view over the web view, not through Show(). */
    protected abstract int getBannerADType();

    protected abstract String getPluginName();

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The create methods must be listed in KINDS order, since the loop pairs ads[kind] with
        // KINDS.get(kind).
        ADBase[] ads = {createBanner(), createInterstitial(), createVideo(), createNative(), createSplash()};
        for (int kind = 0; kind < ads.length; kind++) {
            if (ads[kind] != null) {
                // Every offered ad gets the Cordova interface and its own Events before any action
                // can reach it.
                ads[kind].cordova = cordova;
                ads[kind].mCallback = new Events(KINDS.get(kind));
                mAds[kind] = ads[kind];
            }
        }
    }

    /** The plug-in calls this once its ad SDK is ready. */
    protected void OnInitSuccess() {
        // Posted to the UI thread, like the init action, so setting the flag and draining the
        // queue cannot interleave with an init being queued.
        cordova.getActivity().runOnUiThread(() -> {
            mInited = true;
            for (CallbackContext callbackContext : mInitCallbacks) {
                callbackContext.success();
            }
            mInitCallbacks.clear();
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("init")) {
            cordova.getActivity().runOnUiThread(() -> {
                if (mInited) {
                    callbackContext.success();
                } else {
                    mInitCallbacks.add(callbackContext);
                }
            });
            return true;
        }
        // Any other action returns false, which Cordova reports to JavaScript as an invalid
        // action.
        if (!Arrays.asList("load", "show", "hide", "dispose").contains(action)) {
            return false;
        }
        // Arguments are read here, on the calling thread, so a missing kind or load placement id
        // throws JSONException out of execute before any UI work is posted.
        String kind = args.getString(0);
        String placementID = action.equals("load") ? args.getString(1) : null;
        cordova.getActivity().runOnUiThread(() -> run(action, kind, placementID, callbackContext));
        return true;
    }

    private void run(String action, String kind, String placementID, CallbackContext callbackContext) {
        LOG.d(getPluginName(), action + " " + kind);
        // An unknown kind such as "foo" gives index -1, and so the same not-offered error as a
        // null slot.
        int index = KINDS.indexOf(kind);
        ADBase ad = index < 0 ? null : mAds[index];
        if (ad == null) {
            callbackContext.error(getPluginName() + " offers no " + kind + " ad");
        } else if (action.equals("load")) {
            if (!mInited) {
                callbackContext.error(getPluginName() + " is not initialized");
                return;
            }
            // Loading records the placement id and routes this ad's later events, including the
            // load outcome, to this call's callback until the next load or show of the kind.
            ad.mPlacementID = placementID;
            ((Events) ad.mCallback).mCallbackContext = callbackContext;
            ad.Load();
        } else if (action.equals("show")) {
            // Only a null placement id counts as not loaded. A load with "" still lets show go on
            // to the ad's Show, which then reports its own failure.
            if (ad.mPlacementID == null) {
                callbackContext.error(kind + " ad is not loaded");
                return;
            }
            Events events = (Events) ad.mCallback;
            events.mCallbackContext = callbackContext;
            // Arms onShow so that exactly one shown event goes out for this show, however often
            // the ad reports it.
            events.mShowing = true;
            // For type 2 banners the view is attached to the overlay container only if it has no
            // parent yet, so repeated shows do not add it twice.
            if (ad instanceof BannerADBase && getBannerADType() == 2) {
                BannerADBase banner = (BannerADBase) ad;
                View view = banner.getBannerView();
                if (view.getParent() == null) {
                    banner.GetBannerContainer().addView(view);
                }
                // Banners that never report onShow get their shown event from here, right after
                // being attached.
                if (!banner.hasOnShowEvent()) {
                    events.onShow();
                }
            } else {
                ad.Show();
            }
        } else {
            // hide takes a shown banner off the screen; dispose frees the ad too.
            if (ad instanceof BannerADBase) {
                removeBannerView((BannerADBase) ad);
            }
            if (action.equals("dispose")) {
                dispose(ad);
            }
            // Both actions answer success even when there was no banner to remove or nothing
            // loaded to dispose.
            callbackContext.success();
        }
    }

    private void dispose(ADBase ad) {
        // Only loaded ads are disposed, and a second dispose does nothing. Clearing the placement
        // id afterwards makes a later show fail until the kind is loaded again.
        if (ad.mPlacementID != null) {
            ad.Dispose();
            ad.mPlacementID = null;
        }
    }

    private static void removeBannerView(BannerADBase banner) {
        View view = banner.getBannerView();
        // The view may be missing or already detached, for example after a hide followed by a
        // dispose.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        // When the web view resets, every banner is taken down and every loaded ad is disposed, so
        // nothing from the old page stays on screen. The ready flag is kept.
        cordova.getActivity().runOnUiThread(() -> {
            for (ADBase ad : mAds) {
                if (ad instanceof BannerADBase) {
                    removeBannerView((BannerADBase) ad);
                }
                if (ad != null) {
                    dispose(ad);
                }
            }
        });
    }

    /** What an ad reports to the base. */
    public interface ADCallback {
        void onLoadSuccess();

        void onLoadFailed(int code, String message);

        void onShow();

        void onShowFailed(int code, String message);

        void onClick();

        void onClose();

        void onClose(boolean rewarded);
    }

    /** Sends an ad's events to JavaScript; one shown event for each show. */
    private class Events implements ADCallback {
        private final String mKind;
        /**
         * Set by run on each load and show. All events of the kind go to whichever call set it
         * last.
         */
        CallbackContext mCallbackContext;
        boolean mShowing = false;

        Events(String kind) {
            mKind = kind;
        }

        /** Sends {type, event} with the given keys and values. */
        private void send(String event, Object... extra) {
            LOG.d(getPluginName(), mKind + " " + event);
            try {
                JSONObject result = new JSONObject().put("type", mKind).put("event", event);
                // extra holds key, value pairs. For example, send("load failed", "code", -3,
                // "message", m) on the video ad yields {type: video, event: load failed, code: -3,
                // message: m}.
                for (int i = 0; i < extra.length; i += 2) {
                    result.put((String) extra[i], extra[i + 1]);
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                // Keeping the callback lets one load or show call receive several events, such as
                // shown and then closed.
                pluginResult.setKeepCallback(true);
                mCallbackContext.sendPluginResult(pluginResult);
            } catch (JSONException e) {
                LOG.e(getPluginName(), "event not sent", e);
            }
        }

        @Override
        public void onLoadSuccess() {
            send("loaded");
        }

        @Override
        public void onLoadFailed(int code, String message) {
            send("load failed", "code", code, "message", message);
        }

        @Override
        public void onShow() {
            // Cleared on the first report, so a second onShow for the same show sends nothing.
            if (mShowing) {
                mShowing = false;
                send("shown");
            }
        }

        @Override
        public void onShowFailed(int code, String message) {
            // Clearing the flag means a late onShow after a failure sends no shown event.
            mShowing = false;
            send("show failed", "code", code, "message", message);
        }

        @Override
        public void onClick() {
            send("clicked");
        }

        @Override
        public void onClose() {
            send("closed");
        }

        @Override
        public void onClose(boolean rewarded) {
            send("closed", "rewarded", rewarded);
        }
    }

    /** One ad: the plug-in fills Load, Show and Dispose and reports through mCallback. */
    public abstract static class ADBase {
        protected String mPlacementID;
        protected CordovaInterface cordova;
        protected ADCallback mCallback;

        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();
    }

    public abstract static class BannerADBase extends ADBase {
        private FrameLayout mContainer;

        /** True when the banner reports its own onShow, so the base sends none. */
        protected boolean hasOnShowEvent() {
            // Defaults to false, so the base sends the shown event itself when it attaches the
            // view.
            return false;
        }

        protected abstract View getBannerView();

        /** The layer over the web view that holds a shown banner, made on first use. */
        protected ViewGroup GetBannerContainer() {
            // Made once per banner and added with addContentView at full size, so it sits above
            // the web view in the activity's content.
            if (mContainer == null) {
                mContainer = new FrameLayout(cordova.getActivity());
                cordova.getActivity().addContentView(mContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return mContainer;
        }
    }

    public abstract static class InterstitialADBase extends ADBase {
    }

    public abstract static class RewardedVideoADBase extends ADBase {
    }

    public abstract static class NativeADBase extends ADBase {
    }

    public abstract static class SplashADBase extends ADBase {
    }
}
