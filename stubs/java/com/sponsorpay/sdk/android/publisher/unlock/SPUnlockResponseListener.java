package com.sponsorpay.sdk.android.publisher.unlock;

/**
 * Stand-in for the SponsorPay ad SDK's unlock listener. SponsorpayItemUpdateListener extends it
 * and nothing calls a member of it, so it is empty.
 */
public interface SPUnlockResponseListener {
}
