/*
 * Shows a bundled recent-changes HTML page in a WebView. INITIAL_EXTRA, which defaults to true,
 * picks the mode. In initial mode, the application updates its recent-changes index and continuing
 * starts tag info with the same intent. Otherwise the button is relabelled Back and continuing
 * only closes the screen. The back key behaves like the continue button.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class RecentChangesDialog extends Activity
{
	public static final String INITIAL_EXTRA = (RecentChangesDialog.class.getName() + ".INITIAL");

	private NFCTagInfoApplication app = null;
	private boolean initial = true;

	private void handleIntent(Intent currentIntent)
	{
		setIntent(currentIntent);

		// The extra defaults to true, so an intent without it is treated as the initial showing.
		initial = currentIntent.getBooleanExtra(INITIAL_EXTRA, true);

		if (initial)
		{
			app.updateRecentChangesIndex();
		}
		else
		{
			Button button = (Button)findViewById(R.id.dialog_continue);
			button.setText(Html.fromHtml(getString(R.string.Back)));
		}
	}

	public void continueButton_Clicked(View view)
	{
		finish();

		if (initial)
		{
			// Passes on the intent that opened this screen, as stored by setIntent in
			// handleIntent.
			app.startTagInfo(this, getIntent());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = (NFCTagInfoApplication)getApplication();

		this.setContentView(R.layout.recentchanges_dialog);

		final WebView recentChanges = (WebView)findViewById(R.id.recentchanges_text);
		recentChanges.loadUrl("file:///android_asset/recentchanges.html");
		recentChanges.setClickable(false);
		recentChanges.setLongClickable(false);

		handleIntent(getIntent());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			continueButton_Clicked(null);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		handleIntent(intent);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		app.disableForegroundDispatch(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		app.enableForegroundDispatch(this);
	}
}
