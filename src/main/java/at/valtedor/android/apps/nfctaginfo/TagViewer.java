/*
 * Shows the application's current tag as a navigable tree through TagInfoView inside a scroll
 * view. Each intent re-reads the tag. If there is none, the screen resets the application's state
 * and closes. An initial intent shows dialog 1, or dialog 2 for a protected tag, and
 * onPrepareDialog schedules its dismissal. The view and back buttons move down and up the TreeNode
 * hierarchy. Menu item 102 starts FilePicker, and its result is written out as XML in
 * onActivityResult.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlSerializer;

import at.valtedor.android.nfc.tag.TagInfo;
import at.valtedor.android.taginfo.TagInfoView;
import at.valtedor.android.taginfo.TreeNode;

public class TagViewer extends Activity
{
	public static final String INITIAL_EXTRA = (TagViewer.class.getName() + ".INITIAL");

	private NFCTagInfoApplication app = null;
	private TagInfo tag;
	private ScrollView scrollView;
	private TagInfoView tagView;

	private void handleIntent(Intent currentIntent)
	{
		setIntent(currentIntent);

		tag = app.getCurrentTag();
		if (tag != null)
		{
			// INITIAL_EXTRA defaults to true, so any intent without it shows the detection dialog.
			if (currentIntent.getBooleanExtra(INITIAL_EXTRA, true))
			{
				if (tag.isProtected())
				{
					showDialog(2);
				}
				else
				{
					showDialog(1);
				}
			}

			// A new TagInfoView is built for every intent, replacing the previous tree view.
			tagView = new TagInfoView(tag, this);
			tagView.showView(scrollView, scrollView, null);
		}
		else
		{
			app.setCurrentTag(null);
			app.setState(Screen.eInitial);
			this.finish();
		}
	}

	public void backButton_Clicked(View view)
	{
		// The button's tag holds its TreeNode. onKeyDown passes scrollView here, so the back key
		// climbs the tree only when scrollView's tag is a TreeNode. Otherwise it leaves the
		// viewer.
		Object tag = (view != null ? view.getTag() : null);
		if ((tag != null) && (tag instanceof TreeNode))
		{
			if (((TreeNode)tag).getParent() != null)
			{
				((TreeNode)tag).getParent().select();
			}
			// The parent is selected before it is shown. A root node passes a null parent to
			// showView.
			tagView.showView(scrollView, scrollView, ((TreeNode)tag).getParent());
		}
		else
		{
			app.setCurrentTag(null);
			app.setState(Screen.eInitial);
			this.finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 12:
			// Writes only if a tree view exists. Any failure while writing is dropped and may
			// leave a partial file.
			if ((resultCode == RESULT_OK) && (tagView != null))
			{
				Serializable fileOb = data.getSerializableExtra(FilePicker.EXTRA_FILE);
				if ((fileOb != null) && (fileOb instanceof File))
				{
					File file = (File)fileOb;
					try (FileOutputStream xmlStream = new FileOutputStream(file))
					{
						XmlSerializer serializer = Xml.newSerializer();
						serializer.setOutput(xmlStream, "UTF-8");
						// The serializer writes UTF-8 into the chosen file, and writeXml also
						// receives that file.
						tagView.writeXml(serializer, file);
						xmlStream.flush();
					}
					catch (Exception ignore)
					{
					}
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = (NFCTagInfoApplication)getApplication();

		this.setContentView(R.layout.tag_viewer);

		scrollView = (ScrollView)findViewById(R.id.tag_viewer);

		handleIntent(getIntent());
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		AlertDialog dialog = null;
		switch (id)
		{
		case 1:
			b.setIcon(android.R.drawable.ic_dialog_info);
			b.setTitle(R.string.new_tag_detected);
			b.setCancelable(false);
			b.setNeutralButton(R.string.OK, new DialogDismissListener(this));
			dialog = b.create();
			break;
		case 2:
			b.setIcon(android.R.drawable.ic_dialog_info);
			b.setTitle(R.string.new_tag_detected);
			b.setMessage(Html.fromHtml("<font color=\"#cc0000\">" + getString(R.string.new_tag_detected_lost) + "</font>"));
			b.setCancelable(false);
			// Dialog 2 uses its own dismiss listener, paired with DismissSecondDialogTask in
			// onPrepareDialog.
			b.setNeutralButton(R.string.OK, new SecondDialogDismissListener(this));
			dialog = b.create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(0, 102, 0, getString(R.string.menu_save_tag)).setIcon(android.R.drawable.ic_menu_save);

		// The application adds its shared items, and its return value decides whether the menu is
		// shown.
		return app.addMenuItems(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			backButton_Clicked(scrollView);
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 102:
			if ((tag != null) && (tagView != null))
			{
				tag.isReadable();
				String filename = "data";
				// Readable tags are saved as "tag-" plus the UID hex. All others fall back to
				// "data", giving data.xml.
				if (tag.isReadable())
				{
					filename = "tag-" + tag.getUidHex();
				}

				startActivityForResult(new Intent(this, FilePicker.class)
						.putExtra(FilePicker.EXTRA_ACTION, getString(R.string.Save))
						.putExtra(FilePicker.EXTRA_WARN_EXIST, true)
						.putExtra(FilePicker.EXTRA_SELECT_ONLY, false)
						.putExtra(FilePicker.EXTRA_FILE, new File(getExternalFilesDir(null), filename + ".xml")), 12);
			}
			break;
		}

		// handleMenuItem is also called for item 102 after the picker has been started.
		return app.handleMenuItem(item, this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		app.disableForegroundDispatch(this);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		switch (id)
		{
		case 1:
			// Dialog 1 is dismissed after 1700 ms and dialog 2 after 2500 ms.
			new Handler().postDelayed(new DismissFirstDialogTask(this), 1700);
			break;
		case 2:
			new Handler().postDelayed(new DismissSecondDialogTask(this), 2500);
			break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		app.enableForegroundDispatch(this);
	}

	public void viewButton_Clicked(View view)
	{
		Object tag = (view != null ? view.getTag() : null);
		if ((tag != null) && (tag instanceof TreeNode))
		{
			((TreeNode)tag).deselect();
			tagView.showView(scrollView, scrollView, (TreeNode)tag);
		}
	}
}
