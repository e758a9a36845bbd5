/*
 * Adds a credentials string getter to the SponsorPay unlock response listener.
 */
package com.hg.android.cocos2dx.hgutil;

import com.sponsorpay.sdk.android.publisher.unlock.SPUnlockResponseListener;

public interface SponsorpayItemUpdateListener extends SPUnlockResponseListener
{
	/**
	 * Each implementer supplies its own credentials string.
	 */
	public String getCredentials();
}
