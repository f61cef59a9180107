/*
 * Edits general settings. onCreate copies the stored values from the application and its
 * AppSettings into checkboxes, checkOption_Clicked toggles them, and saveButton_Clicked writes
 * them back and returns to Screen.eInitial. Nothing is persisted until save, so the back key
 * returns to the initial state and drops any toggles. The advanced option controls whether the
 * fallback-fix and debug groups are visible, while the notification sound group depends only on
 * NFCTagInfoApplication.isNotificationSoundSupported.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;

public class GeneralSetup extends Activity
{
	private NFCTagInfoApplication app = null;
	/**
	 * The settings object is fetched once in onCreate, and toggles are copied into it only on
	 * save.
	 */
	private AppSettings prefs = null;
	private Checkable autoStartBox;
	private View fallbackFixGroup;
	private Checkable fallbackFixBox;
	private View debugGroup;
	private Checkable debugExceptionBox;
	private View notificationSoundGroup;
	private Checkable notificationSoundBox;
	private Checkable advancedBox;

	/**
	 * Covers only the fallback-fix and debug groups. The notification sound group keeps the
	 * visibility set in onCreate.
	 */
	private void updateAdvancedOptionsVisibility (boolean visible)
	{
		int visibility = visible ? View.VISIBLE : View.GONE;
		
		fallbackFixGroup.setVisibility (visibility);
		debugGroup.setVisibility (visibility);
	}

	/**
	 * Click handler that flips the clicked view's checked state itself and ignores views that are
	 * not Checkable. Only the advanced box updates the layout at once, so its groups show or hide
	 * before anything is saved.
	 */
	public void checkOption_Clicked (View v)
	{
		if ((v != null) && (v instanceof Checkable))
		{
			((Checkable) v).toggle ();
			
			if (v == advancedBox)
				updateAdvancedOptionsVisibility (advancedBox.isChecked ());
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
		this.app = (NFCTagInfoApplication) getApplication ();

		setContentView (R.layout.generalsetup_dialog);
		
		prefs = this.app.getGeneralSettings ();
		
		autoStartBox = (Checkable) findViewById (R.id.pref_autostart);
		autoStartBox.setChecked (this.app.isTagDetectionEnabled ());

		fallbackFixGroup = findViewById (R.id.pref_fallback_intent_fix_group);
		fallbackFixBox = (Checkable) findViewById (R.id.pref_fallback_intent_fix);
		fallbackFixBox.setChecked (prefs.isFixFallbackIntent ());
		
		debugGroup = findViewById (R.id.pref_debug_group);
		debugExceptionBox = (Checkable) findViewById (R.id.pref_debug_exception_handler);
		debugExceptionBox.setChecked (prefs.isDebugExceptionHandler ());
		
		notificationSoundGroup = findViewById (R.id.pref_notification_sound_group);
		notificationSoundGroup.setVisibility (NFCTagInfoApplication.isNotificationSoundSupported () ? View.VISIBLE : View.GONE);
		notificationSoundBox = (Checkable) findViewById (R.id.pref_notification_sound);
		notificationSoundBox.setChecked (prefs.isShowSoundInfo ());
		
		advancedBox = (Checkable)findViewById (R.id.pref_advanced_options);
		advancedBox.setChecked (prefs.isAdvancedOptions ());
		// Visibility follows the stored value, so the screen opens matching the saved setting.
		updateAdvancedOptionsVisibility (prefs.isAdvancedOptions ());
		
		setIntent (getIntent ());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Leaves without calling saveButton_Clicked, so toggled boxes are not written back.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.app.setState (Screen.eInitial);
			finish ();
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
	
	/**
	 * Autostart is stored through the app. The other options go into prefs, which saveGeneralSettings
	 * persists. The sound option is saved even when its group is hidden.
	 */
	public void saveButton_Clicked(View v)
	{
		boolean autostart = autoStartBox.isChecked ();
		app.setTagDetectionEnabled (autostart);
		
		boolean fallbackFix = fallbackFixBox.isChecked ();
		prefs.setFixFallbackIntent (fallbackFix);
		
		boolean debugExceptionHandler = debugExceptionBox.isChecked ();
		prefs.setDebugExceptionHandler (debugExceptionHandler);
		
		boolean showSoundInfo = notificationSoundBox.isChecked ();
		prefs.setShowSoundInfo (showSoundInfo);
		
		boolean advancedOptions = advancedBox.isChecked ();
		prefs.setAdvancedOptions (advancedOptions);
		
		app.saveGeneralSettings (prefs);
		
		app.setState (Screen.eInitial);
		finish ();
	}
}
