/*
 * Keeps process-wide state for the app's activities: a static instance for the static helpers, the
 * last opened screen, the last read tag, and the key sets and general settings cached from the
 * "application.settings" preferences. The screen-launching methods record the screen in state
 * before starting it, which NFCTagInfo reads to restore a screen on a plain launch. The settings
 * getters load lazily and, once, convert legacy serialized entries to XML, removing the old key.
 * NFC adapter access and foreground dispatch re-fetch the adapter on each call. Most instance
 * methods are synchronized on the application, so the reader thread and the UI thread take turns
 * on this state.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.view.Menu;
import android.view.MenuItem;

import at.valtedor.android.imagedecoder.ImageDecoderClient;
import at.valtedor.android.nfc.tag.CardCredentials;
import at.valtedor.android.nfc.tag.TagInfo;
import at.valtedor.android.util.AndroidVersion;
import at.valtedor.android.util.CrashHandler;
import at.valtedor.common.ObjectDecoder;
import at.valtedor.common.ValueStore;

public class NFCTagInfoApplication extends Application 
{
	/**
	 * Set in onCreate; before that, the static helpers return null or an empty string, or do
	 * nothing.
	 */
	private static NFCTagInfoApplication instance = null;
	/**
	 * Created lazily by getImageDecoder or isImageDecoderAvailable, and kept for the life of the
	 * process.
	 */
	private static ImageDecoderClient imageDecoder = null;
	
	public static Context getAppContext()
	{
		return instance != null ? instance.getApplicationContext() : null;
	}
	
	public static String getStringById(int id)
	{
		return instance != null ? instance.getString(id) : "";
	}
	
	public static void setLoggingEnabled(boolean enable)
	{
		// Does nothing before onCreate has set the instance.
		if (instance != null)
			if (enable)
				CrashHandler.install(instance);
			else
				CrashHandler.uninstall();
	}
	
	public static boolean isNotificationSoundSupported()
	{
		// NFCTagInfo uses this to decide whether to build the sound overlay.
		return AndroidVersion.getInstance().isVersion4();
	}
	
    /**
     * The client is created on first use and bind is called on every access; returns null before
     * onCreate.
     */
    public static ImageDecoderClient getImageDecoder()
    {
    	if (imageDecoder == null && instance != null)
    	{
    		imageDecoder = new ImageDecoderClient(instance);
    	}
    	
    	// bind on every access, the client handles repeated binding
    	if (imageDecoder != null)
    	{
    		imageDecoder.bind();
    	}
    	
    	return imageDecoder;
    }
    
    /**
     * Called on the reader thread after a passport was read. Binds the decoder early, so its
     * service is connected by the time the passport's images are decoded.
     */
    public static void onPassportRead()
    {
    	// The return value is dropped; the call is made only for its binding side effect.
    	getImageDecoder();
    }
    
    /**
     * Creates the client if needed but does not bind it; it only asks whether the service is
     * available.
     */
    public static synchronized boolean isImageDecoderAvailable()
    {
    	if (imageDecoder == null && instance != null)
    	{
    		imageDecoder = new ImageDecoderClient(instance);
    	}
    	
    	return imageDecoder != null ? imageDecoder.isServiceAvailable() : false;
    }
    
    public static Intent getMarketIntent()
    {
    	// A view intent for the store page of the image decoder package; callers start it
    	// themselves.
    	return new Intent(Intent.ACTION_VIEW).setData(
    			Uri.parse("market://details?id=at.valtedor.android.apps.imagedecoder"));
    }
    
    // this preference is valid for the whole application, not just one activity
    private AppSettings generalSettings = null; // set via setter, loaded lazily by the getter
    
    // re-use this as cache for key sets and settings so
    // we don't have to De-serialize all the time
    private CardCredentials keySets = null; // set via setter, loaded lazily by the getter

    /**
     * Written by each screen-launching method; NFCTagInfo.handleIntent reads it to reopen that
     * screen.
     */
    private Screen state = Screen.eInitial;

    /**
     * Written by NFCTagInfo.onTagResult and read before the viewer is reopened.
     */
    private TagInfo currentTag;
    
    private NfcManager nfcManager = null;
    /**
     * Refreshed by updateNfcAdapter; if the NFC manager is missing, the previous adapter value is
     * kept.
     */
    private NfcAdapter nfcAdapter = null;
    
    /**
     * Differs from NFCTagInfo.REQUESTCODE, so onActivityResult can tell a return from wireless
     * settings apart from a tag delivery.
     */
    public static final int WIRELESSSETUP_REQUESTCODE = 11;
    
    public final synchronized void showAboutDialog(Activity parent)
    {
    	// The state is set before starting, so a later plain launch of NFCTagInfo reopens this
    	// dialog.
    	setState(Screen.eAboutDialog);
    	
    	parent.startActivity(new Intent(parent, AboutDialog.class));
    }
    
    public final synchronized void showKeySetupDefault(Activity parent)
    {
    	showKeySetup(parent, 0);
    }

    public final synchronized void showKeySetup(Activity parent, int scrollTo)
    {
    	setState(Screen.ePrefsKeySetup);
    	
        Intent intent = new Intent(parent, PrefsKeySetup.class);
        
    	// The scroll position travels as an extra; showKeySetupDefault passes 0.
    	intent.putExtra(PrefsKeySetup.SCROLL_ITEM_EXTRA, scrollTo);
    	
        parent.startActivity(intent);
    }
    
    private synchronized void openGeneralSetup(Activity parent)
    {
    	// Private; reached only through menu id 3 in handleMenuItem.
    	setState(Screen.eGeneralSetup);
    	
    	parent.startActivity(new Intent(parent, GeneralSetup.class));
    }
    
	private synchronized void updateNfcAdapter()
    {
    	// Looked up again on each call, so NFC availability is read fresh each time.
    	nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
    	
    	if (nfcManager != null)
    	{
    		nfcAdapter = nfcManager.getDefaultAdapter();
    	}
    	
    	if (nfcAdapter != null)
    	{
    		try
    		{
    			// The results of both isEnabled calls are discarded and any exception is ignored;
    			// isNfcEnabled makes the query whose value counts.
    			nfcAdapter.isEnabled();
    		}
    		catch (Exception ex)
    		{
    		}
    		
    		try
    		{
    			nfcAdapter.isEnabled();
    		}
    		catch (Exception ex)
    		{
    		}
    	}
    }
    
    public final synchronized boolean isNfcEnabled()
    {
    	// Stays false when there is no NFC service or adapter, or when the query throws.
    	boolean nfcEnabled = false;
    	
    	updateNfcAdapter();
    	
    	if (nfcAdapter != null)
    	{
    		try
    		{
    			nfcEnabled = nfcAdapter.isEnabled();
    		}
    		catch (Exception ex)
    		{
    		}
    	}
    	
    	return nfcEnabled;
    }
    
	public final synchronized void enableForegroundDispatch(Activity activity)
    {
    	updateNfcAdapter();
    	
    	if (nfcAdapter != null)
    	{
    		// A pending result with REQUESTCODE makes dispatched tags arrive in the activity's
    		// onActivityResult instead of onNewIntent.
    		PendingIntent pendingIntent = activity.createPendingResult(NFCTagInfo.REQUESTCODE,
    																   new Intent(), 
    																   0);
        	// handle both TECH_DISCOVERED and TAG_DISCOVERED
    		IntentFilter intentFilters[] = { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
    										 new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };
    		        	
    		// Each inner array holds one tech and the outer entries are alternatives, so a tag
    		// with any one of these techs matches.
    		String techLists[][] = { { "android.nfc.tech.NfcA" },
    				                 { "android.nfc.tech.NfcB" },
    								 { "android.nfc.tech.NfcF" },
    								 { "android.nfc.tech.NfcV" },
    								 { "android.nfc.tech.IsoDep" },
    								 { "android.nfc.tech.MifareClassic" },
    								 { "android.nfc.tech.MifareUltralight" },
    								 { "android.nfc.tech.NdefFormatable" },
    								 { "android.nfc.tech.Ndef" },
    								 { "android.nfc.tech.NfcBarcode" }};
    		
    		if (pendingIntent != null)
    		{
	        	// Exceptions are swallowed, so dispatch stays off if enabling fails.
	        	try
	        	{
	        		nfcAdapter.enableForegroundDispatch(activity, 
	        											pendingIntent,
	        											intentFilters, 
	        											techLists);
	        	}
	        	catch (Exception e)
	        	{
	        	}
    		}
    	}
    }
    
	public final synchronized void disableForegroundDispatch(Activity activity)
    {
    	updateNfcAdapter();
    	
    	if (nfcAdapter != null)
    	{
    		try
    		{
    			// Failures are ignored, for example when dispatch was never enabled.
    			nfcAdapter.disableForegroundDispatch(activity);
    		}
    		catch (Exception e)
    		{
    		}
    	}
    }
    
    public final boolean addMenuItems(Menu menu)
    {
        // Ids: 1 opens about, 2 opens key setup, 3 opens general settings; the order of adding
        // puts settings first. Returning true lets the menu show.
        menu.setQwertyMode(true);
        menu.add(0, 3, 0, getString(R.string.menu_settings)).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 1, 0, getString(R.string.menu_about)).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, 2, 0, getString(R.string.menu_set_keys)).setIcon(R.drawable.ic_menu_login);
        
        return true;
    }
    
    public final boolean handleMenuItem(MenuItem item, Activity parent)
    {
        // Unknown ids, such as NFCTagInfo's own wireless settings item, fall through; the method
        // returns true for every id.
        switch (item.getItemId()) 
        {
            case 1:
        		this.showAboutDialog(parent);
                break;

            case 2:
            	this.showKeySetupDefault(parent);
                break;
                
            case 3:
            	this.openGeneralSetup(parent);
                break;
        }
        return true;
    }
    
    public final synchronized void startTagViewer(Activity activity, boolean isInitial)
    {
    	// isInitial is true when the viewer opens right after a read and false when it is restored
    	// from state.
    	setState(Screen.eTagViewer);
    	
    	Intent intent = new Intent(activity, TagViewer.class);
    	
    	intent.putExtra(TagViewer.INITIAL_EXTRA, isInitial);
    	
    	activity.startActivity(intent);
    }
    
    /**
     * Copies action, flags, data, type and extras into an explicit intent for NFCTagInfo, so a
     * forwarded tag intent goes through handleIntent again; state is reset so the restore branch
     * opens no other screen.
     */
    public final synchronized void startTagInfo(Activity parent, Intent intent)
    {
    	setState(Screen.eInitial);
    	
    	Intent theIntent = new Intent(this, NFCTagInfo.class);
		
		theIntent.setAction(intent.getAction());
		theIntent.setFlags(intent.getFlags());
		theIntent.setDataAndType(intent.getData(), intent.getType());
		theIntent.putExtras(intent);
		
    	parent.startActivity(theIntent);
    }
    
    /**
     * With fromIntent true, the caller's intent is copied in (NFCTagInfo forwards tag intents this
     * way); with false, EXTRA_INITIAL is set to false. The screen state is not changed.
     */
    public final synchronized void showLicense(Activity parent, boolean fromIntent, Intent intent)
    {
    	Intent theIntent = new Intent(this, LicenseDialog.class);
		
    	if (fromIntent)
    	{
    		if (intent != null)
    		{
		    	theIntent.setAction(intent.getAction());
		    	theIntent.setFlags(intent.getFlags());
				theIntent.setDataAndType(intent.getData(), intent.getType());
				theIntent.putExtras(intent);
    		}
    	}
    	else
    	{
    		theIntent.putExtra(LicenseDialog.EXTRA_INITIAL, false);
    	}
    	
    	parent.startActivity(theIntent);
    }
    
    public final synchronized void showRecentChanges(Activity parent, boolean fromIntent, Intent intent)
    {
    	Intent theIntent = new Intent(this, RecentChangesDialog.class);
		
    	if (fromIntent)
    	{
    		if (intent != null)
    		{
		    	theIntent.setAction(intent.getAction());
		    	theIntent.setFlags(intent.getFlags());
				theIntent.setDataAndType(intent.getData(), intent.getType());
				theIntent.putExtras(intent);
    		}
    	}
    	else
    	{
    		theIntent.putExtra(RecentChangesDialog.INITIAL_EXTRA, false);
    	}
    	
    	parent.startActivity(theIntent);
    }
    
    public final synchronized TagInfo getCurrentTag()
    {
    	return currentTag;
    }
    
    public final synchronized void setCurrentTag(TagInfo tag)
    {
    	this.currentTag = tag;
    }
    
    public final synchronized boolean isEulaAccepted()
    {
    	SharedPreferences settings = getSharedPreferences("application.settings", Context.MODE_PRIVATE);
    	
    	// Defaults to false, so the license is shown until setEulaAccepted has stored true.
    	return settings.getBoolean("eula_accepted", false);
    }
    
    public final synchronized void setEulaAccepted()
    {
    	SharedPreferences settings = getSharedPreferences("application.settings", Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = settings.edit();
    	
    	try
    	{
    		editor.putBoolean("eula_accepted", true);
    		
    		editor.commit();
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    /**
     * Stores the current versionCode, which hasRecentChanges compares against; if the package
     * lookup fails, 0 is stored.
     */
    public final synchronized void updateRecentChangesIndex()
    {
    	SharedPreferences settings = getSharedPreferences("application.settings", Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = settings.edit();
    	int index = 0;
    	
    	try
    	{
			index = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionCode;
    	}
    	catch (Exception e)
    	{
    	}
    	
    	try
    	{
    		editor.putInt("recentchanges_index", index);
    		
    		editor.commit();
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    /**
     * True while the installed versionCode is above the stored one. Example: fresh install,
     * nothing stored (0), versionCode 25, so true until updateRecentChangesIndex stores 25; a
     * failed lookup gives 0, which is never greater.
     */
    public final synchronized boolean hasRecentChanges()
    {
    	boolean result = false;
    	
    	SharedPreferences settings = getSharedPreferences("application.settings", Context.MODE_PRIVATE);
    	
		int index = 0;
		
    	try
    	{
			index = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionCode;
    	}
    	catch (Exception e)
    	{
    	}
		
    	if (index > settings.getInt("recentchanges_index", 0))
    		result = true;
    	
    	return result;
    }
    
    public final synchronized void saveKeySets(CardCredentials keySets)
    {
    	// keep a local copy for usage in the getter
    	this.keySets = keySets.copy();
    	
        SharedPreferences settings = getSharedPreferences("application.settings", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putString("keysets", this.keySets.toXml());
        
        editor.commit();
    }
    
    /**
     * Prefers the XML under "keysets". Otherwise the legacy "access_keys" entry is decoded into a
     * ValueStore, converted and written back as XML, and the old key is removed even when decoding
     * fails. Falls back to an empty CardCredentials, so it never returns null. The cached object
     * itself is returned, not a copy.
     */
    public final synchronized CardCredentials getKeySets()
    {
    	// we have to do encoding, XML processing and
    	// so this method may take a while to run
    	if (keySets == null)
    	{
            SharedPreferences settings = getSharedPreferences("application.settings", Context.MODE_PRIVATE);
            
            // per default we save as XML
            // maybe someone has the old data-structure so convert
            // and save it in the new version to keysets
            if (settings.contains("keysets"))
            {
    	        keySets = CardCredentials.fromXml(settings.getString("keysets", ""));
            }
            else if (settings.contains("access_keys"))
            {
            	String data = settings.getString("access_keys", "");
            	
    	        try
    	        {
    				Object valueStore = ObjectDecoder.deserialize(data);
    				
    				if (valueStore != null && valueStore.getClass().equals(ValueStore.class))
    					keySets = CardCredentials.fromParameters((ValueStore)valueStore);
    			}
    	        catch (Exception e)
    	        {
    			}
    	        
            	SharedPreferences.Editor editor = settings.edit();
            	
            	if (keySets != null)
            		editor.putString("keysets", keySets.toXml());
            	editor.remove("access_keys");
            	
            	editor.commit();
            }
            
            // no settings were found, fall back and use the
            // empty defaults with new instantiation here
            if (keySets == null)
            {
            	keySets = new CardCredentials();
            }
    	}
    	
        return keySets;
    }
    
    public final synchronized void saveGeneralSettings(AppSettings settings)
    {
    	// Same caching and copy rule as saveKeySets, stored under "settings".
    	generalSettings = settings.copy();
    	
        SharedPreferences prefs = getSharedPreferences("application.settings", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putString("settings", generalSettings.toXml());
        
        editor.commit();
    }
    
    /**
     * Same lazy load and one-time migration as getKeySets. From the legacy ValueStore only the
     * ADVANCED, FIXFB and DEBUGEH flags are carried over; a missing or non-Boolean value keeps the
     * AppSettings default. The result is never null, and the cached object is returned directly.
     */
    public final synchronized AppSettings getGeneralSettings()
    {
    	// we have to do encoding, XML processing and
    	// so this method may take a while to run
    	if (generalSettings == null)
    	{
            SharedPreferences settings = getSharedPreferences("application.settings", Context.MODE_PRIVATE);
            
            // per default we save as XML
            // maybe someone has the old data-structure so convert
            // and save it in the new version to settings
            if (settings.contains("settings"))
            {
    	        generalSettings = AppSettings.parse(settings.getString("settings", ""));
            }
            else if (settings.contains("general_settings"))
            {
            	String data = settings.getString("general_settings", "");
            	
    	        try
    	        {
    				Object valueStore = ObjectDecoder.deserialize(data);
    				
    				if (valueStore != null && valueStore.getClass().equals(ValueStore.class))
    				{
    					ValueStore params = (ValueStore)valueStore;
    					
	    				// these are used to create the new settings class here
    					AppSettings result = new AppSettings();
	    				
	    				if (params != null)
	    				{
			  		    	// try to read the advanced options settings
			    			Object temp = params.findValue("ADVANCED");
			    			if (temp != null && temp instanceof Boolean)
			    				result.setAdvancedOptions(((Boolean)temp).booleanValue());
			    			  		    	
			    			// try to read the fallback intent setting
			    			temp = params.findValue("FIXFB");
			    			if (temp != null && temp instanceof Boolean)
			    				result.setFixFallbackIntent(((Boolean)temp).booleanValue());
			    			
			    			// try to read the debug exception handler setting
			    			temp = params.findValue("DEBUGEH");
			    			if (temp != null && temp instanceof Boolean)
			    				result.setDebugExceptionHandler(((Boolean)temp).booleanValue());
	    				}
    					
    					generalSettings = result;
    				}
    			}
    	        catch (Exception e)
    	        {
    			}
    	        
            	SharedPreferences.Editor editor = settings.edit();
            	
            	if (generalSettings != null)
            		editor.putString("settings", generalSettings.toXml());
            	editor.remove("general_settings");
            	
            	editor.commit();
            }
            
            // no settings were found, fall back and use the
            // empty defaults with new instantiation here
            if (generalSettings == null)
            {
            	generalSettings = new AppSettings();
            }
    	}
    	
    	return generalSettings;
    }
    
    public final synchronized Screen getState()
    {
    	// Read by NFCTagInfo.handleIntent to decide which screen to reopen.
    	return state;
    }
    
    public final synchronized void setState(Screen state)
    {
    	this.state = state;
    }
    
    /**
     * Toggles only the manifest alias, so the main activity stays launchable; DONT_KILL_APP keeps
     * the process running.
     */
    public final synchronized void setTagDetectionEnabled(boolean enabled)
    {
    	PackageManager pm = getPackageManager();
    	
    	if (pm != null)
    	{
            // the main activity is not disabled, only the
            // activity alias declared in the manifest
            pm.setComponentEnabledSetting(new ComponentName(this, 
            			"at.valtedor.android.apps.nfctaginfo.NFCTagInfoTagDetectionAlias"),
            	enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : 
            		      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            	PackageManager.DONT_KILL_APP);
    	}
    }
    
    public final synchronized boolean isTagDetectionEnabled()
    {
    	PackageManager pm = getPackageManager();
    	
    	// Any state other than explicitly disabled counts as enabled, including the manifest
    	// default.
    	return pm != null &&
    		pm.getComponentEnabledSetting(new ComponentName(this, 
		    		"at.valtedor.android.apps.nfctaginfo.NFCTagInfoTagDetectionAlias")) != 
    			PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// Set first, so the static helpers and the settings load below can use it.
    	instance = this;
    	
    	// This may trigger the one-time settings migration on the first run after an update.
    	if (getGeneralSettings().isDebugExceptionHandler())
    	{
    		CrashHandler.install(this);
    	}
    	
    	AppBuildInfo.verify(this);
    }
}
