/*
 * Lets the user browse storage and pick or name a file, returning it as a File extra with
 * RESULT_OK, or RESULT_CANCELED on back. handleIntent reads the starting file, the button label
 * and the flags, then listDirectory fills fileList with one row per entry, each tagged with its
 * File. selectButton_Clicked reads that tag to navigate or prefill the name, and
 * chooseButton_Clicked checks the name against currentDir. currentDir is null while the root list
 * is shown, which blocks choosing there. Dialog 1 confirms an overwrite and dialog 2 reports an
 * invalid choice.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

public class FilePicker extends Activity
{
	/**
	 * All four keys are built from TagViewer's class name, so callers must use these constants
	 * rather than FilePicker's own name.
	 */
	public static final String EXTRA_FILE = TagViewer.class.getName () + ".FILE";
	public static final String EXTRA_ACTION = TagViewer.class.getName () + ".ACTION";
	public static final String EXTRA_WARN_EXIST = TagViewer.class.getName () + ".WARNEXIST";
	public static final String EXTRA_SELECT_ONLY = TagViewer.class.getName () + ".SELECTONLY";

	private NFCTagInfoApplication app = null;
	private LinearLayout fileList = null;
	private EditText fileNameInput = null;
	private TextView currentPathView = null; 
	private Button chooseButton = null;
	private File currentDir = null;
	
	private boolean warnExist = false;
	private boolean selectOnly = false;
	
	/**
	 * Needs the views bound in onCreate first. A directory extra is listed directly. A file extra
	 * prefills and selects its name and lists its parent. No extra, a non-File extra or an
	 * exception falls back to the app's private files directory.
	 */
	private void handleIntent (Intent intent)
	{
		this.setIntent (intent);
		
		Serializable s = intent.getSerializableExtra (EXTRA_FILE);
		if ((s != null) && (!(s instanceof File)))
			s = null;

		String action = intent.getStringExtra (EXTRA_ACTION);
		if (action != null)
			if (chooseButton != null)
				chooseButton.setText (action);

		warnExist = intent.getBooleanExtra (EXTRA_WARN_EXIST, false);
		selectOnly = intent.getBooleanExtra (EXTRA_SELECT_ONLY, false);
		if (selectOnly)
			fileNameInput.setEnabled (false);
		else
			fileNameInput.setEnabled (true);
		
		if (s != null)
		{
			try
			{
				if (((File) s).isDirectory ())
				{
					listDirectory ((File) s);
					return;
				}
				else
				{
					if (fileNameInput != null)
					{
						fileNameInput.setText (((File) s).getName ());
						fileNameInput.selectAll ();
					}
					listDirectory (((File) s).getParentFile ());
					return;
				}
			}
			catch (Exception ex)
			{
			}
		}
		listDirectory (getFilesDir ());
	}
	
	/**
	 * Rebuilds fileList from scratch on each call and sets currentDir and the path label to match
	 * what is shown.
	 */
	private void listDirectory (File dir)
	{
		if (fileList != null)
		{
			fileList.removeAllViews ();
			
			File apDevPath = getFilesDir ();
			File apDevPathPnt = null;
			if (apDevPath != null)
				apDevPathPnt = apDevPath.getParentFile ();
			String apDevPathPntPath = "/";
			try
			{
				apDevPathPntPath = apDevPathPnt.getCanonicalPath ();
			}
			catch (Exception ex)
			{
			}
			File apExtPath = getExternalFilesDir (null);
			File extStPath = Environment.getExternalStorageDirectory ();
			File extStPathPnt = null;
			if (extStPath != null)
				extStPathPnt = extStPath.getParentFile ();
			String extStPathPntPath = "/";
			try
			{
				extStPathPntPath = extStPathPnt.getCanonicalPath ();
			}
			catch (Exception ex)
			{
			}
			File[] files = null;
			
			String dirPath = "/";
			if (dir != null)
				try
				{
					dirPath = dir.getCanonicalPath ();
				}
				catch (Exception ex)
				{
				}
			// The root list is shown when dir is null, when it equals the parent of the private
			// files directory or of external storage, or when it is a string prefix of either
			// parent's canonical path, so climbing with .. past a storage root lands on the roots.
			// Example: with files under /x/app/files the parent is /x/app, and listing /x gives
			// dirPath /x, a prefix of /x/app, so the roots appear. If dir's canonical path cannot
			// be read, dirPath stays / and every parent path matches.
			if ((dir == null) || ((apDevPathPnt != null) && ((apDevPathPnt.compareTo (dir) == 0) || apDevPathPntPath.startsWith (dirPath))) || ((extStPathPnt != null) && ((extStPathPnt.compareTo (dir) == 0) || extStPathPntPath.startsWith (dirPath))))
			{
				// List the storage root locations
				currentDir = null;
				if (currentPathView != null)
					currentPathView.setText ("/");
				if (apDevPath != null)
				{
					View v = LayoutInflater.from (this).inflate (R.layout.file_item, null);
					TextView name = (TextView) v.findViewById (R.id.filename);
					TextView type = (TextView) v.findViewById (R.id.filetype);
					v.setTag (apDevPath);
					name.setText (R.string.application_data_device);
					type.setText (R.string.Folder);
					fileList.addView (v);
				}
				if (apExtPath != null)
				{
					View v = LayoutInflater.from (this).inflate (R.layout.file_item, null);
					TextView name = (TextView) v.findViewById (R.id.filename);
					TextView type = (TextView) v.findViewById (R.id.filetype);
					v.setTag (apExtPath);
					name.setText (R.string.application_data_external_storage);
					type.setText (R.string.Folder);
					fileList.addView (v);
				}
				if (extStPath != null)
				{
					View v = LayoutInflater.from (this).inflate (R.layout.file_item, null);
					TextView name = (TextView) v.findViewById (R.id.filename);
					TextView type = (TextView) v.findViewById (R.id.filetype);
					v.setTag (extStPath);
					name.setText (R.string.External_Storage);
					type.setText (R.string.Folder);
					fileList.addView (v);
				}
			}
			else
			{
				currentDir = dir;
				
				if (currentPathView != null)
					currentPathView.setText (dir.getAbsolutePath ());
				
				File parent = null;
				try
				{
					// listFiles returns null for an unreadable directory or a non-directory, and
					// then only the .. row appears.
					files = dir.listFiles ();
					parent = dir.getParentFile ();
				}
				catch (Exception ex)
				{
				}
				
				if (parent != null)
				{
					View v = LayoutInflater.from (this).inflate (R.layout.file_item, null);
					TextView name = (TextView) v.findViewById (R.id.filename);
					TextView type = (TextView) v.findViewById (R.id.filetype);
					v.setTag (parent);
					name.setText ("..");
					type.setText (R.string.Parent_Directory);
					fileList.addView (v);
				}

				if (files != null)
				{
					// Rows are added after sorting, so their order is whatever FileComparator
					// defines.
					Arrays.sort (files, new FileComparator ());
					
					for (File f : files)
					{
						View v = LayoutInflater.from (this).inflate (R.layout.file_item, null);
						TextView name = (TextView) v.findViewById (R.id.filename);
						TextView type = (TextView) v.findViewById (R.id.filetype);
						v.setTag (f);
						name.setText (f.getName ());
						try
						{
							// isDirectory can throw for an inaccessible entry, so that row is
							// labelled unknown instead of aborting the listing.
							type.setText (f.isDirectory () ? R.string.Folder : R.string.File);
						}
						catch (Exception ex)
						{
							type.setText (R.string.unknown);
						}
						fileList.addView (v);
					}
				}
			}
		}
	}
	
	public void backButton_Clicked(View v)
	{
		setResult (Activity.RESULT_CANCELED);
		finish ();
	}
	
	/**
	 * Does nothing on the root list or when the name is empty.
	 */
	public void chooseButton_Clicked(View v)
	{
		if (currentDir == null)
			return;
		String entered = fileNameInput.getText ().toString ();
		if (entered.isEmpty ())
			return;
		
		File f = new File (currentDir, entered);
		boolean valid = true;
		try
		{
			// Rejects names that leave currentDir. For example, entering sub/a.txt gives a parent
			// of currentDir/sub, whose canonical path differs, so dialog 2 is shown. A name using
			// .. is caught the same way.
			if (!f.getParentFile ().getCanonicalPath ().equals (currentDir.getCanonicalPath ()))
			{
				showDialog (2);
				return;
			}
		}
		catch (Exception ex)
		{
			showDialog (2);
			return;
		}
		try
		{
			boolean exist = false;
			try
			{
				exist = f.exists ();
				// An existing directory is never a valid choice. If these checks throw, exist
				// stays false and valid stays true.
				valid = !f.isDirectory ();
			}
			catch (Exception ex)
			{
			}
			if (!valid)
			{
				showDialog (2);
				return;
			}
			// In select-only mode the name field is disabled, so the name comes from a tapped row
			// and the file must already exist.
			if (selectOnly && !exist)
			{
				showDialog (2);
				return;
			}
			else
			{
				// The file is placed on this activity's own intent, which then serves as the
				// result. This happens before the overwrite dialog is shown, so the intent already
				// carries the file at that point.
				Intent result = getIntent ();
				result.putExtra (EXTRA_FILE, f);
				if (exist && warnExist)
				{
					showDialog (1);
					return;
				}
				else
				{
					setResult (Activity.RESULT_OK, result);
					finish ();
					return;
				}
			}
		}
		catch (Exception ex)
		{
		}
		// Reached only when an exception escapes the checks above.
		showDialog (2);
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

		setContentView (R.layout.file_picker);
		fileList = (LinearLayout)findViewById (R.id.file_list);
		fileNameInput = (EditText)findViewById (R.id.choose_file);
		currentPathView = (TextView)findViewById (R.id.current_path);
		chooseButton = (Button) findViewById (R.id.choose_button);
		
		handleIntent (getIntent ());
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dlg = null;
		AlertDialog.Builder b = new AlertDialog.Builder (this);
		
		// Ids other than 1 and 2 yield null.
		switch (id)
		{
		case 1:
			b.setIcon (android.R.drawable.ic_dialog_alert);
			b.setTitle (R.string.File_exists);
			b.setMessage (R.string.overwrite_exisiting_file);
			b.setCancelable (true);
			b.setOnCancelListener (new CancelListener (this));
			b.setNegativeButton (R.string.No, new NegativeClickListener (this));
			b.setPositiveButton (R.string.Yes, new FilePickerOkListener (this));
			dlg = b.create ();
			break;
		case 2:
			b.setIcon (android.R.drawable.ic_dialog_alert);
			b.setTitle (R.string.Error);
			b.setMessage (R.string.invalid_file);
			b.setCancelable (true);
			b.setNeutralButton (R.string.OK, new FilePickerCancelListener (this));
			dlg = b.create ();
			break;
		}
		
		return dlg;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key behaves like the back button and cancels the pick.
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
		handleIntent (intent);
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
		this.app.disableForegroundDispatch (this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dlg, Bundle args)
	{
	}
		
	@Override
	public void onResume ()
	{
		super.onResume ();
		this.app.enableForegroundDispatch (this);
	}
	
	/**
	 * Row tap handler that reads the File that listDirectory stored as the row's tag. Directories
	 * are opened. Files only fill the name field and still need the choose button.
	 */
	public void selectButton_Clicked (View v)
	{
		Object tag = v.getTag ();
		try
		{
			if ((tag != null) && (tag instanceof File))
			{
				if (((File) tag).isDirectory ())
				{
					listDirectory ((File) tag);
					return;
				}
				else
				{
					if (fileNameInput != null)
					{
						fileNameInput.setText (((File) tag).getName ());
						fileNameInput.selectAll ();
					}
					return;
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
}
