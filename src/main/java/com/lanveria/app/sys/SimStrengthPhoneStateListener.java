package com.lanveria.app.sys;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Keeps the last SIM signal level (0-4) that the telephony service reported while Game listens.
 */
public class SimStrengthPhoneStateListener extends PhoneStateListener {

	/**
	 * Stays 0 until the first report arrives. It is static, so every instance shares it.
	 */
	private static int sStrength = 0;

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		sStrength = signalStrength.getLevel();
	}

	public static int getStrength() {
		return sStrength;
	}
}
