/*
 * Tests the connection wizard's server lookup, and a client certificate's import, its use in an
 * HTTPS sign-in and its removal. A second CwaServer serves HTTPS on port 443 for the whole class.
 * answer() fills in and confirms whatever dialog is on top, so each test is a sequence of answers
 * to the dialogs the app shows in turn.
 */
package ocs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import ocs.core.State;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import cwa.CwaServer;

/**
 * The connection wizard and the client certificate over HTTPS (the stand-in on port 443). Conscrypt, which Robolectric
 * installs first, breaks the JDK's TLS server (NamedGroup), so both sides use the JDK's. The build maps cwa.example.com
 * to 127.0.0.1 (src/test/resources/hosts).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TlsTest extends Harness
{
	private static CwaServer https;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startHttps() throws Exception
	{
		https = new CwaServer(443, true, null);
		https.start();
	}

	@AfterClass
	public static void stopHttps()
	{
		https.stop();
	}

	private AlertDialog dialog()
	{
		return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
	}

	private View answer(String text)
	{
		// The dialog's custom view: an EditText when text is given, otherwise whatever it holds,
		// such as the certificate list.
		View view = shadowOf(dialog()).getView();
		if (text != null)
			((EditText)view).setText(text);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, so the next dialog is already the latest one when the caller
		// reads it.
		idle();
		return view;
	}

	@Test
	public void findsTheServerOfAnEmailAddress()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View first = answer("alice");
		// An address without @ is not accepted: a new dialog view appears, keeping the typed text.
		assertNotSame(first, shadowOf(dialog()).getView());
		assertEquals("alice", ((EditText)shadowOf(dialog()).getView()).getText().toString());

		answer("alice@nowhere.example");
		String fail = login.getString(R.string.wizard_fail);
		// Looking up a domain with no server ends in the wizard's failure message.
		assertTrue(waitFor(() -> fail.equals(shadowOf(dialog()).getMessage())));

		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		answer("alice@example.com");
		TextView server = next.findViewById(R.id.server);
		// For example.com the wizard fills in the HTTPS server address and also the user field.
		assertTrue(waitFor(() -> "https://cwa.example.com".equals(server.getText().toString())));
		assertEquals("alice@example.com", ((TextView)next.findViewById(R.id.user)).getText().toString());
	}

	@Test
	public void importsUsesAndClearsAClientCertificate() throws Exception
	{
		File p12 = new File(folder.getRoot(), "alice.p12");
		// Runs keytool from the running JDK to create a PKCS12 key store holding one RSA key pair
		// under alias alice. The store and key passwords are both secret.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "alice", "-keyalg", "RSA", "-dname", "CN=alice", "-storetype", "PKCS12",
				"-keystore", p12.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// Exit code 0 means keytool succeeded.
		assertEquals(0, keytool.waitFor());

		// Opening the file with a VIEW intent starts the import, which asks for the store password
		// first.
		Robolectric.buildActivity(ImportCertificateActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(p12)))
				.setup();
		answer("secret");
		// The next dialog lists the store's certificates. Confirming imports them, and the final
		// message reports a count of one.
		ListView certificates = (ListView)answer(null);
		assertEquals("alice (X.509)", certificates.getAdapter().getItem(0));
		assertEquals(app().getString(R.string.cert_import) + "\n" + app().getString(R.string.cert_imported, 1),
				shadowOf(dialog()).getMessage());

		LoginActivity login = login("https://cwa.example.com", "alice@example.com", "alice").get();
		// Once a certificate is stored, the login screen shows its indicator.
		assertEquals(View.VISIBLE, login.findViewById(R.id.certavail).getVisibility());
		assertTrue(waitFor(() -> app().getOcs().getState() == State.Online));
		// The server saw the client certificate's subject, so the certificate was sent during the
		// TLS handshake.
		assertEquals("CN=alice", https.getClientSubject());
		// The sign-in must not have left the JVM's unsafe-renegotiation property turned on.
		assertFalse(Boolean.getBoolean("sun.security.ssl.allowUnsafeRenegotiation"));

		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference clear = preferences.findPreference("pref.clearcert");
		clear.performClick(preferences.getPreferenceScreen());
		// Confirms the clear. Afterwards no key store remains and the preference is disabled.
		answer(null);
		assertFalse(app().hasKeyStore());
		assertFalse(clear.isEnabled());
	}
}
