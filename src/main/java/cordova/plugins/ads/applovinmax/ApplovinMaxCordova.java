/*
 * Plugs the AppLovin MAX SDK into the shared ADPluginBase flow. The base class drives each ad
 * through Load, Show and Dispose, and the nested classes here build the matching MAX objects and
 * turn MAX listener events into mCallback calls. pluginInitialize selects MAX as the mediation
 * provider and starts SDK initialization, then signals the base class through OnInitSuccess once
 * the SDK reports ready. Every MAX load or display failure is forwarded with the same code, -3,
 * plus the MAX error message.
 */
package cordova.plugins.ads.applovinmax;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import cordova.plugins.ads.ADPluginBase;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * createBanner, createInterstitial and createVideo return instances. createNative and createSplash
 * return null, so the base class gets no native or splash ad from this plugin.
 */
public class ApplovinMaxCordova extends ADPluginBase
{
	private static final String TAG = "ApplovinMaxCordova";
	
	@Override
	public void onPause(boolean multitasking)
	{
		super.onPause(multitasking);
	}
	
	@Override
	public void onResume(boolean multitasking)
	{
		super.onResume(multitasking);
	}

	@Override
	public void pluginInitialize()
	{
		super.pluginInitialize();
		
        // The mediation provider is set on the SDK instance before initializeSdk, so
        // initialization runs with MAX already selected.
        AppLovinSdk.getInstance(this.cordova.getContext()).setMediationProvider( AppLovinMediationProvider.MAX );
     
		// Initialization is asynchronous. OnInitSuccess runs only from this listener, after
		// pluginInitialize has already returned.
		AppLovinSdk.initializeSdk( this.cordova.getContext(), new AppLovinSdk.SdkInitializationListener()
        {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
            	ApplovinMaxCordova.this.OnInitSuccess();
            }
        } );
	}
	
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		return super.execute(action, args, callbackContext);
	}
	
	@Override
	protected ADPluginBase.BannerADBase createBanner()
	{
		return new MaxBanner();
	}
	
	@Override
	protected ADPluginBase.InterstitialADBase createInterstitial()
	{
		return new MaxInterstitial();
	}
	
	@Override
	protected ADPluginBase.RewardedVideoADBase createVideo()
	{
		return new MaxRewardedVideo();
	}
	
	@Override
	protected ADPluginBase.NativeADBase createNative()
	{
		return null;
	}
	
	@Override
	protected ADPluginBase.SplashADBase createSplash()
	{
		return null;
	}
	
	@Override
	protected int getBannerADType()
	{
		return 2;
	}
	
	@Override
	protected String getPluginName()
	{
		return "applovinmax";
	}
	
	@Override
    public void onReset()
    {
    	super.onReset();
    }
	
	/**
	 * Each Load builds a new MaxInterstitialAd for the current placement and registers this object
	 * as its listener before loadAd, so load results reach mCallback. Show needs a prior Load,
	 * because interstitialAd is null until then.
	 */
	private static class MaxInterstitial extends ADPluginBase.InterstitialADBase implements MaxAdListener
	{
		private MaxInterstitialAd interstitialAd;
		
		@Override
		protected void Load()
		{
			interstitialAd = new MaxInterstitialAd( mPlacementID, cordova.getActivity() );
			interstitialAd.setListener(this);
			interstitialAd.loadAd();
		}
		
		@Override
		protected void Show()
		{
			interstitialAd.showAd();
		}
		
		@Override
		protected void Dispose()
		{
		}
		
		@Override
		public void onAdLoaded(MaxAd maxAd) {
			this.mCallback.onLoadSuccess();
		}
		
		@Override
		public void onAdDisplayed(MaxAd maxAd) {
			this.mCallback.onShow();
		}
		
		@Override
		public void onAdHidden(MaxAd maxAd) {
			this.mCallback.onClose();
		}
		
		@Override
		public void onAdClicked(MaxAd maxAd) {
			this.mCallback.onClick();
		}
		
		@Override
		public void onAdLoadFailed(String adUnitId, MaxError error) {
			this.mCallback.onLoadFailed(-3, error.getMessage());
		}
		
		@Override
		public void onAdDisplayFailed( MaxAd maxAd, MaxError error )
		{
			this.mCallback.onShowFailed(-3, error.getMessage());
		}
	}
	
	/**
	 * hasReward records whether onUserRewarded fired, and onAdHidden reports it through onClose.
	 * The started and completed video events are ignored.
	 */
	private static class MaxRewardedVideo extends ADPluginBase.RewardedVideoADBase implements MaxRewardedAdListener
	{
		private MaxRewardedAd rewardedAd;
		private boolean hasReward = false;
		
		@Override
		protected void Load()
		{
			// getInstance returns the MAX object for this placement, which may already hold a
			// loaded ad. In that case load success is reported at once instead of loading again.
			this.rewardedAd = MaxRewardedAd.getInstance( this.mPlacementID, cordova.getActivity() );
			this.rewardedAd.setListener(this);

			if (!this.rewardedAd.isReady()) {
				this.rewardedAd.loadAd();
			} else {
				this.mCallback.onLoadSuccess();
			}
		}

		@Override
		protected void Show()
		{
			this.rewardedAd.showAd();
		}

		@Override
		protected void Dispose()
		{
			// Clearing the listener stops later MAX events for this placement from reaching this
			// object's callback.
			this.rewardedAd.setListener(null);
		}
		
		@Override
		public void onRewardedVideoStarted(MaxAd ad)
		{
		}

		@Override
		public void onRewardedVideoCompleted(MaxAd ad)
		{
		}
		
		@Override
		public void onUserRewarded(MaxAd ad, MaxReward reward)
		{
			this.hasReward = true;
		}

		@Override
		public void onAdLoaded(MaxAd ad)
		{
			this.mCallback.onLoadSuccess();
		}
		
		@Override
		public void onAdDisplayed(MaxAd ad)
		{
			this.mCallback.onShow();
		}

		@Override
		public void onAdHidden(MaxAd ad)
		{
			this.mCallback.onClose(this.hasReward);
		}

		@Override
		public void onAdClicked(MaxAd ad)
		{
			this.mCallback.onClick();
		}

		@Override
		public void onAdLoadFailed(String adUnitId, MaxError error)
		{
			this.mCallback.onLoadFailed(-3, error.getMessage());
		}

		@Override
		public void onAdDisplayFailed(MaxAd ad, MaxError error)
		{
			this.mCallback.onShowFailed(-3, error.getMessage());
		}

	}

	/**
	 * The view created in Load is handed to the base class through getBannerView.
	 */
	private static class MaxBanner extends ADPluginBase.BannerADBase implements MaxAdViewAdListener
	{
		private MaxAdView adView = null;
		
		@Override
		protected void Load()
		{
			this.adView = new MaxAdView( mPlacementID, cordova.getContext() );
			this.adView.setListener(this);

			// The height of 50 is in raw pixels, not dp, so on a 3x density screen it covers about
			// 17dp. The width fills the parent and the gravity pins the view to the bottom.
			adView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, 50, Gravity.BOTTOM ) );
			adView.setBackgroundColor(Color.TRANSPARENT);
			adView.loadAd();
		}

		@Override
		protected void Show()
		{
			GetBannerContainer();
			
			throw new IllegalStateException("not support show");
		}

		@Override
		protected boolean hasOnShowEvent()
		{
			return true;
		}
		
		@Override
		protected void Dispose()
		{
		}

		@Override
		protected View getBannerView()
		{
			return	this.adView;
		}

		@Override
		public void onAdLoaded(MaxAd ad)
		{
			this.mCallback.onLoadSuccess();
		}

		@Override
		public void onAdDisplayed(MaxAd ad)
		{
			this.mCallback.onShow();
		}

		@Override
		public void onAdHidden(MaxAd ad)
		{
			this.mCallback.onClose();
		}

		@Override
		public void onAdClicked(MaxAd ad)
		{
			this.mCallback.onClick();
		}

		@Override
		public void onAdLoadFailed(String adUnitId, MaxError error)
		{
			this.mCallback.onLoadFailed(-3, error.getMessage());
		}

		@Override
		public void onAdDisplayFailed( MaxAd ad, MaxError error )
		{
			this.mCallback.onShowFailed(-3, error.getMessage());
		}

		@Override
		public void onAdExpanded(MaxAd ad)
		{
		}

		@Override
		public void onAdCollapsed(MaxAd ad)
		{
		}
	}
}
