/*
 * Shows the license from the bundled license.html asset and records acceptance through the
 * application. EXTRA_INITIAL, true when absent, separates a first-run showing from a later
 * viewing. Only a first-run acceptance goes on to startTagInfo with this activity's intent, and a
 * later viewing relabels the accept button as Back.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class LicenseDialog extends Activity
{
	public static final String EXTRA_INITIAL = LicenseDialog.class.getName () + ".INITIAL";
	
	private NFCTagInfoApplication app = null;
	private boolean initial = true;
	
	private void handleIntent (Intent intent)
	{
		setIntent (intent);

		initial = intent.getBooleanExtra (LicenseDialog.EXTRA_INITIAL, true);
		if (!initial)
			((Button) findViewById (R.id.dialog_accept)).setText (Html.fromHtml (getString (R.string.Back)));
	}
	
	public void acceptButton_Clicked (View v)
	{
		// Acceptance is recorded even when the license was only being viewed again, because the
		// same button also serves as Back.
		this.app.setEulaAccepted ();
		
		finish ();
		
		if (initial)
			app.startTagInfo (this, getIntent ());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.app = (NFCTagInfoApplication) getApplication ();

		setContentView (R.layout.license_dialog);
		
		WebView view = (WebView) findViewById (R.id.license_text);
		view.loadUrl("file:///android_asset/license.html");
		view.setClickable (false);
		view.setLongClickable (false);
		
		handleIntent (getIntent ());
	}

	@Override
	public void onNewIntent (Intent intent)
	{
		handleIntent (intent);
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
		this.app.disableForegroundDispatch (this);
	}
	
	@Override
	public void onResume ()
	{
		super.onResume ();
		this.app.enableForegroundDispatch (this);
	}
}
