/*
 * Runs a short dialog flow that finds a server from an email address. Construction shows the
 * prompt at once, so it must happen on the UI thread. An invalid entry reopens the prompt with the
 * text kept. A valid one starts a background thread that probes candidate hosts over HTTPS and
 * reports back on the UI thread, through onResult or an error dialog.
 */
package ocs.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Finds the CWA server of an email address: asks for the address, then tries the usual host names of its domain.
 */
abstract class ConnectionWizard
{
	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@([^@\\s]+\\.[^@\\s]+)");

	/**
	 * Milliseconds, applied to each of connect and read, per host tried.
	 */
	private static final int TIMEOUT = 10000;

	private Activity activity;
	private App app;

	ConnectionWizard(Activity activity, App app)
	{
		this.activity = activity;
		this.app = app;

		ask("");
	}

	/**
	 * Called on the UI thread with the address as typed and an https URI for the first host that
	 * answered. Not called when no host answered.
	 */
	protected abstract void onResult(String email, Uri server);

	private void ask(String text)
	{
		final EditText email = new EditText(activity);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		email.setText(text);

		new AlertDialog.Builder(activity).setTitle(R.string.wizard_title).setMessage(R.string.wizard_email)
				.setView(email).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Trimmed so surrounding spaces don't fail the full-string match.
						String address = email.getText().toString().trim();
						Matcher matcher = EMAIL.matcher(address);
						if (matcher.matches())
							search(address, matcher.group(1));
						else
							ask(address);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void search(final String email, final String domain)
	{
		final ProgressDialog progress = ProgressDialog.show(activity, activity.getString(R.string.wizard_title),
				activity.getString(R.string.wizard_wait), true);

		new Thread()
		{
			@Override
			public void run()
			{
				Uri server = null;
				// Stays the generic message unless some host failed with an SSLException. That
				// message sticks even if a later host fails in another way.
				int failure = R.string.wizard_fail;

				// For "example.org" the order is cwa.example.org, im.example.org, then
				// example.org. The first host that answers wins, and later ones aren't tried.
				for (String host : new String[] { "cwa." + domain, "im." + domain, domain })
					try
					{
						if (answers(host))
						{
							server = Uri.parse("https://" + host);
							break;
						}
					}
					catch (SSLException x)
					{
						app.log("wizard: " + host, x);
						failure = R.string.wizard_cert;
					}
					catch (Throwable x)
					{
						app.log("wizard: " + host, x);
					}

				// Final copies for the UI-thread Runnable.
				final Uri found = server;
				final int message = failure;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The progress dialog is dismissed in every outcome, before the result or
						// error is shown.
						progress.dismiss();

						if (found != null)
							onResult(email, found);
						else
							new AlertDialog.Builder(activity).setTitle(R.string.wizard_title).setMessage(message)
									.setPositiveButton(android.R.string.ok, null).show();
					}
				});
			}
		}.start();
	}

	private boolean answers(String host) throws Exception
	{
		HttpsURLConnection connection = (HttpsURLConnection)new URL("https://" + host + "/forms/logon.html")
				.openConnection();
		if (PreferencesActivity.isTrustCerts(app))
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new Trust() }, new SecureRandom());
			connection.setSSLSocketFactory(context.getSocketFactory());
			connection.setHostnameVerifier(new Trust());
		}
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);

		try
		{
			// Only a 2xx status counts: 200 / 100 is 2, while 302 gives 3 and 404 gives 4.
			// Connection errors propagate to search, which logs them and moves on.
			return connection.getResponseCode() / 100 == 2;
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static class Trust implements X509TrustManager, HostnameVerifier
	{
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}

		@Override
		public boolean verify(String hostname, SSLSession session)
		{
			return true;
		}
	}
}
