/*
 * Tells App whether a call is off hook: true on CALL_STATE_OFFHOOK, false on CALL_STATE_IDLE, and
 * ringing changes nothing.
 */
package ocs.android;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class PhoneStateListenerImpl extends PhoneStateListener
{
	private App app;

	PhoneStateListenerImpl(App app)
	{
		this.app = app;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			app.setOffHook(true);

		if (state == TelephonyManager.CALL_STATE_IDLE)
			app.setOffHook(false);
	}
}
