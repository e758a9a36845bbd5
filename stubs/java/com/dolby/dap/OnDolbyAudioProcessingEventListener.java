package com.dolby.dap;

/**
 * Stand-in for the Dolby audio processing library (the device's service, see README): what the
 * service tells its client.
 */
public interface OnDolbyAudioProcessingEventListener {
	void onDolbyAudioProcessingClientConnected();
	void onDolbyAudioProcessingClientDisconnected();
	void onDolbyAudioProcessingEnabled(boolean enabled);
	void onDolbyAudioProcessingProfileSelected(DolbyAudioProcessing.PROFILE profile);
}
