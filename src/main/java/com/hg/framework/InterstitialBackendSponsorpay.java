/*
 * Adapts Fyber's rewarded-video SDK to the framework's interstitial backend contract. The
 * constructor reads the application identifier, security token, debug flag and request timeout
 * from the backend config, and it rejects the module if the identifier or token is missing. init()
 * must run before any request, because it sets up the manager, the activity-result request code
 * and the currency requester. A request stores the returned ad intent, and that cached intent is
 * the only ready state. doShowInterstitial launches the intent once. onActivityResult reports the
 * dismissal, and the currency callback reports the coins earned.
 */
package com.hg.framework;

import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;

import java.util.HashMap;

public class InterstitialBackendSponsorpay extends AbstractInterstitialBackend
		implements IActivityResultListener, RequestCallback {
	private final static String LOG_TAG = "IntersititialBackendSponsorpay";

	private final static String BACKEND_KEY_ENABLE_DEBUG_LOGS = "sponsorpay.debug.logs";
	private final static String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
	private final static String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";
	private final static String BACKEND_KEY_REQUEST_TIMEOUT = "sponsorpay.request.timeout";

	private final String mApplicationIdentifier;
	private final String mApplicationSecret;

	/**
	 * The pending ad intent; a non-null value means an ad is ready. onAdAvailable sets it, while
	 * onRequestError, onAdNotAvailable and doShowInterstitial clear it. It is volatile so a write
	 * made on one thread is seen by threads that later check readiness.
	 */
	private volatile Intent mInterstitialIntent;
	/**
	 * Assigned by PluginRegistry in init(). It is used both to launch the ad activity and to pick
	 * that activity's result out of onActivityResult.
	 */
	private int mInterstitialRequestCode;

	public InterstitialBackendSponsorpay(String pModuleIdentifier, HashMap<String, String> pBackendConfig) {
		super(pModuleIdentifier, pBackendConfig);

		mLogTag              = LOG_TAG;
		mEnableDebugLogs     = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, pBackendConfig, false);

		mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, pBackendConfig, null);
		mApplicationSecret     = FrameworkWrapper.getStringProperty(BACKEND_KEY_SECURITY_TOKEN, pBackendConfig, null);

		// If the key is absent, the value already held in mRequestTimeout is kept as the default.
		mRequestTimeout = FrameworkWrapper.getFloatProperty(BACKEND_KEY_REQUEST_TIMEOUT, pBackendConfig, mRequestTimeout);

		// Both values are required. The log message names every missing key, then the exception
		// stops the module from being created.
		if (mApplicationIdentifier == null || mApplicationSecret == null) {
			StringBuffer sb = new StringBuffer();
			sb.append(LOG_TAG).append('(').append(mModuleIdentifier).append("): ctor()\n");

			sb.append("    ERROR creating the plugin");
			if (mApplicationIdentifier == null) {
				sb.append("\n    Missing application identifier, use ").append(BACKEND_KEY_APPLICATION_IDENTIFIER).append(" to specifiy a correct identifier");
			}
			if (mApplicationSecret == null) {
				sb.append("\n    Missing security token, use ").append(BACKEND_KEY_SECURITY_TOKEN).append(" to specifiy a correct token");
			}

			FrameworkWrapper.logError(sb.toString());
			throw new IllegalArgumentException("Failed to create InterstitialBackend-Sponsorpay module: " + mModuleIdentifier);
		}
	}

	@Override
	public void init() {
		super.init();

		// The credentials and the unique installation ID go to SponsorpayManager here. Until this
		// method runs, mInterstitialRequestCode is 0 and mCurrencyRequester is null, yet
		// doRequestInterstitial passes that requester on.
		SponsorpayManager.create(mApplicationIdentifier, mApplicationSecret, FrameworkWrapper.getUniqueInstallationID());
		mInterstitialRequestCode = PluginRegistry.registerActivityResultListener(this);
		mCurrencyRequester = VirtualCurrencyRequester.create(mCurrencyCallback);

		if (mEnableDebugLogs) {
			StringBuffer sb = new StringBuffer();
			sb.append(LOG_TAG).append('(').append(mModuleIdentifier).append("): init()\n");
			sb.append("    Application ID: ").append(mApplicationIdentifier).append('\n');
			// Only the application ID is logged; the secret is masked.
			sb.append("    Application Secret: ").append("<hidden>").append('\n');
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}
	}

	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			StringBuffer sb = new StringBuffer();
			sb.append(LOG_TAG).append('(').append(mModuleIdentifier).append("): dispose()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// Undoes init(): the manager is disposed and the request code registered there is
		// released.
		SponsorpayManager.dispose();
		PluginRegistry.unregisterActivityResultListener(mInterstitialRequestCode);
	}

	@Override
	public InterstitialManager.InterstitialRequestStatus doRequestInterstitial() {
		// No new request is sent while an intent is cached, yet the method still reports
		// INTERSTITIAL_REQUESTED.
		if (mInterstitialIntent == null) {
			RewardedVideoRequester.create(this)
			.withVirtualCurrencyRequester(mCurrencyRequester)
			.request(FrameworkWrapper.getActivity());
		}

		return InterstitialManager.InterstitialRequestStatus.INTERSTITIAL_REQUESTED;
	}

	@Override
	public boolean doShowInterstitial() {
		boolean wasDisplayed = false;

		if (mInterstitialIntent != null) {
			FrameworkWrapper.getActivity().startActivityForResult(mInterstitialIntent, mInterstitialRequestCode);
			// Clearing the intent after launch means each intent is shown at most once, so a new
			// request is needed before the next show.
			mInterstitialIntent = null;
			wasDisplayed = true;
		}

		return wasDisplayed;
	}

	@Override
	public boolean hasInterstitialReady() {
		return (mInterstitialIntent != null);
	}
	
	@Override
	protected int getInterstitialReward() {
		// This backend reports no reward here. Coins are reported instead through
		// mCurrencyCallback when the currency request succeeds.
		return 0;
	}

	@Override
	public void onRequestError(RequestError error) {
		if (mEnableDebugLogs) {
			StringBuffer sb = new StringBuffer();
			sb.append(LOG_TAG).append('(').append(mModuleIdentifier).append("): onSPBrandEngageError()\n");
			sb.append("    Error: ").append(error.getDescription()).append('\n');
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper. logDebug(sb.toString());
		}

		// Every request error is reported as NO_FILL, whatever its description says, and any
		// cached intent is dropped.
		mInterstitialIntent = null;
		onInterstitialFailed(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
	}

	@Override
	public void onAdAvailable(Intent intent) {
		if (mEnableDebugLogs) {
			StringBuffer sb = new StringBuffer();
			sb.append(LOG_TAG).append('(').append(mModuleIdentifier).append("): onSPBrandEngageOffersAvailable()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// Caching the intent before notifying means hasInterstitialReady() already returns true
		// when listeners react to onInterstitialReceived().
		mInterstitialIntent = intent;
		onInterstitialReceived();
	}

	@Override
	public void onAdNotAvailable(AdFormat adFormat) {
		if (mEnableDebugLogs) {
			StringBuffer sb = new StringBuffer();
			sb.append(LOG_TAG).append('(').append(mModuleIdentifier).append("): onSPBrandEngageOffersNotAvailable()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// Handled the same way as a request error: the cache is cleared and NO_FILL is reported.
		mInterstitialIntent = null;
		onInterstitialFailed(InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results carrying any other request code are ignored.
		if (requestCode == mInterstitialRequestCode) {
			if (mEnableDebugLogs) {
				StringBuffer sb = new StringBuffer();
				sb.append(LOG_TAG).append('(').append(mModuleIdentifier).append("): onActivityResult()\n");
				sb.append("    RequestCode: ").append(requestCode).append('\n');
				sb.append("    ResultCode: ").append(resultCode).append('\n');
				sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(sb.toString());
			}

			InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		}
	}
	
	/**
	 * Created in init() and attached to every rewarded-video request, so reward callbacks arrive
	 * through mCurrencyCallback.
	 */
	VirtualCurrencyRequester mCurrencyRequester;
	
	/**
	 * Of these three callbacks, only onSuccess forwards anything to the framework. The two error
	 * callbacks only write debug logs.
	 */
	VirtualCurrencyCallback mCurrencyCallback = new VirtualCurrencyCallback() {
	
		@Override
		public void onRequestError(RequestError error) {
			if (mEnableDebugLogs) {
				StringBuffer sb = new StringBuffer();
				sb.append(LOG_TAG).append('(').append(mModuleIdentifier).append("): onVirtualCurrencyRequestError()\n");
				sb.append("    Response: ").append(error.getDescription()).append('\n');
				sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(sb.toString());
			}
		}
	
		@Override
		public void onSuccess(VirtualCurrencyResponse vcsResponse) {
			if (mEnableDebugLogs) {
				StringBuffer sb = new StringBuffer();
				sb.append(LOG_TAG).append('(').append(mModuleIdentifier).append("): onVirtualCurrencySuccess()\n");
				sb.append("    Coins: ").append(vcsResponse.getDeltaOfCoins()).append('\n');
				sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(sb.toString());
			}
			// The coin delta is rounded up to a whole number, so 2.1 becomes 3, and 0.0 stays 0.
			int coins = (int) Math.ceil(vcsResponse.getDeltaOfCoins());
			InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, coins);
		}
	
		@Override
		public void onError(VirtualCurrencyErrorResponse vcsError) {
			if (mEnableDebugLogs) {
				StringBuffer sb = new StringBuffer();
				sb.append(LOG_TAG).append('(').append(mModuleIdentifier).append("): onVirtualCurrencyError()\n");
				sb.append("    Response: ").append(vcsError.getErrorMessage()).append('\n');
				sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(sb.toString());
			}
		}
	};
}
