/*
 * Shows an about screen with the app title and version, a caption carrying the package build
 * number, and buttons that open the license, the recent changes or a URL through the shared
 * application object. Leaving by the back button or the back key sets the application state to
 * Screen.eInitial before finishing. Foreground dispatch is enabled in onResume and disabled in
 * onPause, so it is on only while this screen is in front.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutDialog extends Activity
{
	private NFCTagInfoApplication app = null;
	
	public void backButton_Clicked(View v)
	{
		this.app.setState (Screen.eInitial);
		finish ();
	}
	
	public void licenseButton_Clicked (View v)
	{
		this.app.showLicense (this, false, null);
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

		setContentView (R.layout.about_dialog);
		
		TextView textView = (TextView)findViewById (R.id.app_title);
		textView.setText (getString (R.string.app_name) + "  (" + getString (R.string.app_version_prefix) + " " + getString (R.string.app_version) + ")");

		// The build number comes from the package versionCode. When AppBuildInfo.isVerified
		// returns false, the debug_build text is appended after it. Any failure, such as the
		// package lookup throwing, leaves just the plain about caption.
		textView = (TextView)findViewById (R.id.about_caption);
		try
		{
			String buildNum = Integer.toString (getPackageManager ().getPackageInfo (getApplicationInfo ().packageName, 0).versionCode);
			boolean isRelease = AppBuildInfo.isVerified ();
			textView.setText (getString (R.string.menu_about) + " (" + getString (R.string.Build) + " " + buildNum + (isRelease ? "" : getString (R.string.debug_build)) + ")");
		}
		catch (Exception ex)
		{
			textView.setText (R.string.menu_about);
		}

		setIntent (getIntent ());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			backButton_Clicked (null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onNewIntent (Intent intent)
	{
		setIntent (intent);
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
	
	public void recentchangesButton_Clicked(View v)
	{
		this.app.showRecentChanges (this, false, null);
	}
	
	public void urlButton_Clicked (View v)
	{
		// Only an exact Button instance is handled, and its visible label is used as the URL, so a
		// subclass or any other view does nothing.
		if (v.getClass ().equals (Button.class))
		{
			String url = ((Button) v).getText ().toString ();
			
			Intent intent = new Intent (Intent.ACTION_VIEW);
			intent.setData (Uri.parse (url));
			startActivity (intent);
		}
	}
}
