package ocs.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Signs in at boot with the remembered credentials; enabled by the "start at boot" preference.
 */
public class BootReceiverImpl extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		App app = (App)context.getApplicationContext();
		if (app.getPassword().length() > 0)
		{
			app.log("boot: signing in");
			app.login();
		}
	}
}
