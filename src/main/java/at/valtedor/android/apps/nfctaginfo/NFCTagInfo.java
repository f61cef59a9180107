/*
 * Hosts the tag-waiting screen: it shows whether NFC is on, listens for tags through foreground
 * dispatch while resumed, and sends every incoming intent through handleIntent. handleIntent first
 * forwards to the license or recent-changes screen when needed, then extracts the Tag and its NDEF
 * messages from tag intents and hands them to processTag, or restores the screen recorded in the
 * application for any other intent. processTag shows a non-cancelable dialog and starts a
 * TagReader. The reader reports back through onTagResult, which stores the result in the
 * application and posts run() to the UI thread to close the dialog and open the viewer. Tags from
 * foreground dispatch arrive in onActivityResult under REQUESTCODE rather than in onNewIntent.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import at.valtedor.android.nfc.tag.TagInfo;

import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.List;

public class NFCTagInfo extends Activity implements TagResultListener, Runnable 
{
    /**
     * Cached in onCreate; the screen state, current tag, key sets and settings all live there, so
     * they outlast this activity.
     */
    NFCTagInfoApplication app = null;
    /**
     * Mirrors the last result of updateNfcStatus; statusText_Clicked opens the wireless settings
     * only while this is false.
     */
    private boolean nfcEnabled = true;
    /**
     * Guards against starting a second TagReader while one is running; processTag sets it and
     * run() clears it once the viewer has been started.
     */
    private boolean tagDialogShown = false;
    /**
     * Set in onCreate so the launching intent is handled exactly once, in the first onResume,
     * after the views exist and foreground dispatch is enabled; later intents come through
     * onNewIntent or onActivityResult.
     */
    private boolean pendingIntentHandling = false;
    /**
     * The pool and the three sample ids exist only between onStart and onStop, and only while the
     * sound info setting is on; the ids mean nothing while soundPool is null.
     */
    SoundPool soundPool = null;
    int startSoundId;
    int endSoundId;
    int errorSoundId;
    
    // request code of the pending result used for the NFC foreground dispatch
    static final int REQUESTCODE = 10;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        app = (NFCTagInfoApplication)this.getApplication();
        
        // Resetting the state makes a plain launch fall into the default branch of handleIntent,
        // so it just shows the wait screen instead of reopening an earlier screen.
        app.setState(Screen.eInitial);
        
        setContentView(R.layout.tag_wait);
        
        tagDialogShown = false;
        
        pendingIntentHandling = true;
    }
    
    /**
     * Asks the application on each call, which also refreshes its adapter, and switches between
     * the scan prompt and a red warning; the click container accepts clicks only while NFC is off.
     * If either text view is missing, nothing changes and nfcEnabled keeps its previous value.
     */
    private void updateNfcStatus()
    {
        View clickContainer = findViewById(R.id.click_container);
        TextView messageView = (TextView)findViewById(R.id.message);
        TextView messageExtraView = (TextView)findViewById(R.id.message_extra);
        if (messageView != null && messageExtraView != null)
        {
        	if (app.isNfcEnabled())
        	{
        		nfcEnabled = true;
        		messageView.setText(R.string.scan_a_tag);
        		messageExtraView.setText("");
        		messageExtraView.setVisibility(View.GONE);
        		clickContainer.setClickable(false);
        	}
        	else
        	{
        		nfcEnabled = false;
        		// Html.fromHtml turns the font tag into a colored span, so the warning shows in
        		// red without a separate style.
        		messageView.setText(Html.fromHtml("<font color=\"#cc0000\">" + 
        										  getString(R.string.nfc_is_off) + "</font>"));
        		messageExtraView.setText(Html.fromHtml("<font color=\"#cc0000\">" + 
        										  getString(R.string.click_to_change_wireless_settings) + "</font>"));
        		messageExtraView.setVisibility(View.VISIBLE);
        		clickContainer.setClickable(true);
        	}
        }
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
    	// Passes false, so a tech intent received here may still go through the fallback chooser
    	// check.
    	handleIntent(intent, false);
    }
    
	/**
	 * The checks run in a fixed order: license, recent changes, tech intent, tag intent, and
	 * otherwise screen restore. Intents relaunched from the recent apps history carry
	 * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and skip both tag branches, so a stale tag is not read
	 * again.
	 */
	@SuppressWarnings("deprecation")
    private void handleIntent(Intent intent, boolean waitingForResult)
    {
    	// the intent given to this method is also set as the new intent
    	// so it can be retrieved using getIntent() later
    	setIntent(intent);
    	
        // update the NFC status on screen
        updateNfcStatus();
        
    	// The whole intent is forwarded, so a tag intent that arrives before the license is
    	// accepted is not lost.
    	if (!app.isEulaAccepted())
    	{
    		this.finish();
    		app.showLicense(this, true, intent);
    	}
    	else if (app.hasRecentChanges())
    	{
    		this.finish();
    		app.showRecentChanges(this, true, intent);
    	}
        else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) &&
        	(intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
        {
        	// EXTRA_NDEF_MESSAGES is absent for tags without NDEF data, so ndef then stays null. A
        	// Parcelable[] cannot be cast to NdefMessage[] as a whole, which is why the elements
        	// are copied one by one.
        	Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        	Parcelable[] msg = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        	
        	NdefMessage[] ndef = null;
        	if (msg != null)
        	{
	            ndef = new NdefMessage[msg.length];
	            
	            for (int i = 0; i < ndef.length; i++)
	                ndef[i] = (NdefMessage)msg[i];
        	}
        	
        	// if this intent came from the foreground dispatch, read the tag directly
        	if (waitingForResult)
        	{
            	// Foreground dispatch already chose this activity, so no other app is considered.
            	processTag(tag, ndef);
        	}
        	else if (app.getGeneralSettings().isFixFallbackIntent())
        	{
        		// count the activities whose tech filters match this tag; if
        		// there is at most one, hand the tag over to the system chooser
	        	intent.setComponent(null);
	        	
				// The component was cleared on the line above so that the query matches every
				// activity declaring this action, not just this one; GET_META_DATA is needed for
				// loadXmlMetaData below.
				List<ResolveInfo> packages = getPackageManager().queryIntentActivities(intent, 
				                                                                       PackageManager.GET_META_DATA);

				// The Tag's array is cloned before sorting so the Tag's own order is left alone;
				// the sort is required by the binarySearch below.
				String[] techListTag = tag.getTechList().clone();
				Arrays.sort(techListTag);
				
				int candidatesFound = 0;
				
		        for (ResolveInfo item : packages)
		        {
		        	XmlResourceParser parser = null;
				
		        	try
		        	{
		        		// Any failure to load the activity's tech filter leaves parser null, and
		        		// that activity is then skipped.
		        		parser = item.activityInfo.loadXmlMetaData(getPackageManager(),
		        				                                   NfcAdapter.ACTION_TECH_DISCOVERED);
		        	}
		        	catch (Exception ex)
		        	{
		        	}
		        	// if there's no activity-filter just skip it
		        	if (parser != null)
		        	{
			            try
			            {
	                    // Advances to the root start tag and then one event past it, so the loop
	                    // begins inside the root element.
	                    int eventType = parser.getEventType();
	            		while(eventType != XmlPullParser.START_TAG)
	                        eventType = parser.next();
	                    
	                    eventType = parser.next();
	                    
	                    boolean candidate = true;
	                    int techCount = 0;
	                    
	                    // A tech-list counts as a match when it has at least one tech and every
	                    // tech in it is in the tag's list. Example: for a tag with NfcA,
	                    // MifareUltralight and Ndef, a list of NfcA and Ndef matches, a list
	                    // holding only IsoDep does not, and an empty list never counts.
	                    while (eventType != XmlPullParser.END_DOCUMENT)
	                    {
	                    	if (eventType == XmlPullParser.START_TAG &&
	                    		parser.getName().equals("tech"))
	                    	{
	                    		// nextText leaves the parser on the closing tech tag, so the
	                    		// next() below moves on to the following element.
	                    		String tech = parser.nextText();
	                    		
	                    		techCount++;
	                    		
	                    		if (Arrays.binarySearch(techListTag, tech) < 0)
	                    			candidate = false;
	                    		
	                    		eventType = parser.next();
	                    	}
	                    	// as soon as we have one positive
	                    	// candidate we can stop the evaluation
	                    	else if (eventType == XmlPullParser.END_TAG && 
	                    			 parser.getName().equals("tech-list"))
	                    	{
	                    		if (candidate && techCount > 0)
	                    		{
	                    			// Stopping at the first matching list counts each activity at
	                    			// most once.
	                    			candidatesFound++;
	                    			
	                    			break;
	                    		}
	                    		else
	                    		{
	                    			// Resets the flags so that each tech-list is judged on its
	                    			// own.
	                    			candidate = true;
	                    			techCount = 0;
	                    			
	                    			eventType = parser.next();
	                    		}
	                    	}
	                    	else
	                    		eventType = parser.next();
	                    }
			            }
			            catch (Exception ex)
			            {
			            }
                
		                // Reached even when parsing throws, because the exception is caught inside
		                // this block.
		                parser.close();
		        	}
		        }
		        
		        // if more than one candidate is found, the tag is read here,
		        // otherwise the Android default chooser is shown
		        if (candidatesFound > 1)
		        {
					processTag(tag, ndef);
		        }
		        else
		        {
		        	// Reached when at most one activity, usually this app, matches. With the
		        	// action switched to TAG_DISCOVERED the chooser lists activities filtering the
		        	// generic tag action. This activity finishes first, so it does not stay behind
		        	// the chooser, and a missing target is ignored.
		        	intent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
		        	try
		        	{
		        		this.finish();
		        		
			        	startActivity(Intent.createChooser(intent, null));
		        	}
		        	catch (ActivityNotFoundException e)
		        	{
		        	}
		        }
        	}
        	else
        	{
				// With the fallback setting off, tech intents are read here directly.
				processTag(tag, ndef);
        	}
        }
    	else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) && 
    		(intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
    	{
        	// Generic tag intents are read directly, with no chooser check; the NDEF extraction
        	// works as in the tech branch.
        	Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        	Parcelable[] msg = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        	
        	NdefMessage[] ndef = null;
        	if (msg != null)
        	{
	            ndef = new NdefMessage[msg.length];
	            
	            for (int i = 0; i < ndef.length; i++)
	                ndef[i] = (NdefMessage)msg[i];
        	}
        	
    		processTag(tag, ndef);
    	}
    	else
    	{
	    	// Any other intent, such as a plain launch, reopens the screen recorded by the
	    	// application. The viewer is reopened only while a tag is still cached, and with
	    	// isInitial false.
	    	Screen state = app.getState();
	    	
	    	switch (state)
	    	{
	    		case eAboutDialog:
	    			app.showAboutDialog(this);
	    			break;
	    			
	    		case ePrefsKeySetup:
	    			app.showKeySetupDefault(this);
	    			break;

	    		case eTagViewer:
	    			if (app.getCurrentTag() != null)
	    				app.startTagViewer(this, false);
	    			break;
	    			
	    		default:
	    			break;
	    	}
    	}
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// The sound info overlay appears only when the setting is on and the platform check
    	// passes. The overlay container is emptied first so that repeated onStart calls do not
    	// stack copies.
    	if (app.getGeneralSettings().isShowSoundInfo())
    	{
	    	if (NFCTagInfoApplication.isNotificationSoundSupported())
	    	{
		    	if (soundPool == null)
		    	{
					// Two streams at most, on the notification stream; the quality argument is 0.
					soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
					
					if (soundPool != null)
					{
						startSoundId = soundPool.load(this, R.raw.nfcsound_start, 1);
						endSoundId = soundPool.load(this, R.raw.nfcsound_end, 1);
						errorSoundId = soundPool.load(this, R.raw.nfcsound_error, 1);
					}
		    	}
		    	
				ViewGroup parent = (ViewGroup)findViewById(R.id.bottomoverlay);
	    			
				parent.removeAllViews();
					
				View view = LayoutInflater.from(this)
						                  .inflate(R.layout.overlay_soundinfo, null);
	    
	    		View button = view.findViewById(R.id.ok_button);
	    			
	    		button.setOnClickListener(new BottomOverlayDismissListener(this));
	    			
				button = view.findViewById(R.id.play_success_sound);
    			
				button.setOnClickListener(new SuccessSoundPlayListener(this));

				button = view.findViewById(R.id.play_failure_sound);
				
				button.setOnClickListener(new FailureSoundPlayListener(this));
	    		
				parent.addView(view);
				parent.setVisibility(View.VISIBLE);
	    	}
    	}
    }
    
    @Override
    public void onResume()
    {
    	// Order matters: the status is refreshed and dispatch is enabled before the pending launch
    	// intent is handled.
    	super.onResume();
    	
        // update the NFC status on screen
        updateNfcStatus();
        
        // start receiving NFC intents as foreground dispatch
        app.enableForegroundDispatch(this);
        
        // handle the intent that created this activity once
        if (pendingIntentHandling)
        {
        	pendingIntentHandling = false;
        	// getIntent returns the launching intent, or the last intent passed to setIntent.
        	handleIntent(getIntent(), false);
        }
    }
    
    @Override
    public void onPause()
    {
    	// Dispatch is tied to the resumed activity, so it is switched off here and on again in
    	// onResume.
    	super.onPause();
    	
		// stop receiving all NFC related intents
        app.disableForegroundDispatch(this);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	
    	if (soundPool != null)
    	{
    		// Pairs with the creation in onStart; clearing the field lets the next onStart load
    		// the sounds again.
    		soundPool.release();
    		soundPool = null;
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{
    	case REQUESTCODE:
    		// The pending result created in enableForegroundDispatch returns the tag intent here;
    		// true skips the fallback chooser logic.
    		handleIntent(data, true);
    		break;
    		
        // update the NFC status (may have changed via wireless settings)
    	case NFCTagInfoApplication.WIRELESSSETUP_REQUESTCODE:
    		// Started for result so that returning from the wireless settings refreshes the
    		// on-screen status.
    		updateNfcStatus();
    		break;
    		
    	default:
    		break;
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        
        // The offset keeps this id clear of the ids 1 to 3 used by the application's menu items.
        menu.add(0, Menu.FIRST + 100, 0, getString(R.string.menu_nfc_settings))
	        .setIcon(android.R.drawable.ic_menu_preferences);
        return app.addMenuItems(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case Menu.FIRST + 100:
            	try 
            	{
                    // Exceptions are ignored, so a device without this settings screen just does
                    // nothing.
                    startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
                                           NFCTagInfoApplication.WIRELESSSETUP_REQUESTCODE);
        		} 
            	catch (Exception e) 
        		{
        		}
        		
                break;
        }
        // Reached after this activity's own item as well; the application ignores ids it does not
        // know and returns true.
        return app.handleMenuItem(item, this);
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle savedInstanceState)
    {
        // Only TAG_READING_DIALOG_ID builds a dialog, and any other id returns null. The dialog is
        // not cancelable, so Back cannot close it while a tag is being read.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = null;
        
        switch (id)
        {
            case TAG_READING_DIALOG_ID:
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(R.string.new_tag_reading);
                builder.setMessage(R.string.new_tag_reading_subtext);
                builder.setCancelable(false);
                alert = builder.create();
                break;
        }
        
        return alert;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle)
    {
    	switch (id)
    	{
    		case TAG_READING_DIALOG_ID:
    			// Keeps the screen on during reading; the window may be null, so it is checked
    			// first.
    			Window dlgWindow = dialog.getWindow();
                if (dlgWindow != null)
                	dlgWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
    	}
    }
    
    private static final int TAG_READING_DIALOG_ID = 1;
    
    /**
     * Ignored while a read is in progress. The reader gets the application's key sets, which may
     * be parsed from preferences on first use, here on the UI thread, and reports through
     * onTagResult.
     */
    private void processTag(Tag tag, NdefMessage[] messages)
    {
        if (!tagDialogShown) 
        {
        	tagDialogShown = true;
        	
            this.showDialog(TAG_READING_DIALOG_ID);
            
            TagReader reader = new TagReader(tag,
            		                         messages,
            		                         app.getKeySets(), 
            		                         this);
            
            reader.start();
        }
    }
    
    /* (non-Javadoc)
    * @see at.valtedor.android.apps.nfctaginfo.TagResultListener#onTagResult(
    * 												at.valtedor.android.nfc.tag.TagInfo)
    */
    @Override
    public final void onTagResult(TagInfo tag) 
    {
        // The tag is stored before posting, so run() and the viewer can fetch it from the
        // application; UI work is pushed to the UI thread through runOnUiThread.
        app.setCurrentTag(tag);
        this.runOnUiThread(this);
    }
    
    /* (non-Javadoc)
    * @see java.lang.Runnable#run()
    */
    @Override
    public void run()
    {
        try
        {
            // this dialog might already have been dismissed
            this.dismissDialog(TAG_READING_DIALOG_ID);
        }
        // since in these cases an exception occurs
        // we just ignore this one
        catch(Exception e)
        {
        }
        
        // The flag is cleared only after the viewer is started, so a tag arriving in between is
        // ignored.
        app.startTagViewer(this, true);
        tagDialogShown = false;
    }
    
    /* (non-Javadoc)
    * This method is called when the user clicked the "Close" button.
    */
    public void closeButton_Clicked(View target)
    {
    	this.finish();
    }
    
    /* (non-Javadoc)
    * This method is called when the user clicked the status text.
    */
    public void statusText_Clicked(View target)
    {
    	// Acts only while the last status check found NFC off; otherwise the status text is not a
    	// link.
    	if (!nfcEnabled)
    	{
        	try 
        	{
                startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
                                       NFCTagInfoApplication.WIRELESSSETUP_REQUESTCODE);
    		} 
        	catch (Exception e) 
    		{
    		}
    	}
    }
}
