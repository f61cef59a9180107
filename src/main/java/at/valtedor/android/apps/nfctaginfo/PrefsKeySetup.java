/*
 * Edits the MIFARE Classic access keys and ePassport data held in a CardCredentials object. The
 * default keys A/B and the optional per-sector keys share the same two text fields. switchSector
 * saves the field text into the slot that is currently shown, then loads the slot for the new
 * choice. saveButton_Clicked gathers every field back into keySet and hands it to the application.
 * The two menu items start FilePicker with request codes 11 (load) and 12 (save), and
 * onActivityResult reads or writes the key set as XML.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

import at.valtedor.android.nfc.tag.CardCredentials;
import at.valtedor.android.util.HexInputFilter;
import at.valtedor.common.HexCodec;

/**
 * preferences for accessing MIFARE Classic and ePassport tags
 */
public class PrefsKeySetup extends Activity
{
	/**
	 * handleIntent reads this as an int with default 0. A value of 1 scrolls to the MIFARE Classic
	 * section and 2 to the ePassport section. Any other value leaves the scroll position alone.
	 */
	public static final String SCROLL_ITEM_EXTRA = (RecentChangesDialog.class.getName() + ".SCROLL_ITEM");

	private NFCTagInfoApplication app = null;

	/* preference contents */

	CardCredentials keySet = null;
	/**
	 * A value of -1 means the key fields show the default keys (keyAValue/keyBValue). Any other
	 * value is an index into keyASets/keyBSets.
	 */
	private int currentSector = -1;

	private EditText keyAInput;
	private EditText keyBInput;
	private View keysetsCaption;
	private View keysetsView;
	Checkable useKeysetsCheck;
	private Spinner sectorSpinner;
	/**
	 * These are working copies of the per-sector keys, indexed by sector. They are written back to
	 * keySet only in saveButton_Clicked.
	 */
	private byte[][] keyASets;
	private byte[][] keyBSets;
	/**
	 * These hold the default keys while a sector's keys occupy the input fields.
	 */
	private byte[] keyAValue;
	private byte[] keyBValue;

	private EditText passportNumberInput;
	private DatePicker birthDatePicker;
	private DatePicker expiryDatePicker;

	private void populateViews()
	{
		// Saves whatever the fields show and returns to slot -1. This makes the keyA/keyB texts
		// set below count as the default keys.
		switchSector(-1);
		// Only the outer array is copied, truncated or null-padded to SECTOR_COUNT. switchSector
		// replaces entries rather than writing into the byte arrays.
		keyASets = Arrays.copyOf(keySet.getKeySetA(), CardCredentials.SECTOR_COUNT);
		keyBSets = Arrays.copyOf(keySet.getKeySetB(), CardCredentials.SECTOR_COUNT);

		keyAInput.setText(HexCodec.toHex(keySet.getKeyA()));
		keyBInput.setText(HexCodec.toHex(keySet.getKeyB()));
		useKeysetsCheck.setChecked(keySet.isUseFullKeyset());
		// When enabled, this also moves the fields from the default keys to the sector currently
		// selected in the spinner.
		setKeysetsEnabled(keySet.isUseFullKeyset());

		passportNumberInput.setText(keySet.getPassportNumber());
		Calendar dob = keySet.getDateOfBirth();
		birthDatePicker.updateDate(
				dob.get(Calendar.YEAR),
				dob.get(Calendar.MONTH),
				dob.get(Calendar.DAY_OF_MONTH));
		Calendar doe = keySet.getDateOfExpiry();
		expiryDatePicker.updateDate(
				doe.get(Calendar.YEAR),
				doe.get(Calendar.MONTH),
				doe.get(Calendar.DAY_OF_MONTH));

		// This runs after setKeysetsEnabled, so the advanced-options setting has the final say
		// over the caption and checkbox visibility.
		final int visibility = app.getGeneralSettings().isAdvancedOptions() ? View.VISIBLE : View.GONE;
		keysetsCaption.setVisibility(visibility);
		keysetsView.setVisibility(visibility);
	}

	void switchSector(int newSector)
	{
		// Pads with zeros and cuts to 12 hex digits (6 bytes). For example, "A0A1" becomes
		// "A0A100000000", and an empty field becomes all zeros.
		String keyANew = (keyAInput.getText().toString() + "000000000000").substring(0, 12);
		String keyBNew = (keyBInput.getText().toString() + "000000000000").substring(0, 12);

		// Stores the outgoing slot. Sector indexes beyond an array's length are skipped.
		if (currentSector != -1)
		{
			if ((keyASets != null) && (keyBSets != null))
			{
				if (currentSector < keyASets.length) keyASets[currentSector] = HexCodec.fromHex(keyANew);
				if (currentSector < keyBSets.length) keyBSets[currentSector] = HexCodec.fromHex(keyBNew);
			}
		}
		else
		{
			keyAValue = HexCodec.fromHex(keyANew);
			keyBValue = HexCodec.fromHex(keyBNew);
		}

		// Loads the incoming slot. If the arrays or default values are still null, the fields keep
		// their current text.
		if (newSector != -1)
		{
			if ((keyASets != null) && (keyBSets != null))
			{
				if (newSector < keyASets.length) keyAInput.setText(HexCodec.toHex(keyASets[newSector]));
				if (newSector < keyBSets.length) keyBInput.setText(HexCodec.toHex(keyBSets[newSector]));
			}
		}
		else
		{
			if ((keyAValue != null) && (keyBValue != null))
			{
				keyAInput.setText(HexCodec.toHex(keyAValue));
				keyBInput.setText(HexCodec.toHex(keyBValue));
			}
		}

		currentSector = newSector;
	}

	private void handleIntent(Intent currentIntent)
	{
		setIntent(currentIntent);

		final ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);

		if (scrollView != null)
		{
			int scrollTo = currentIntent.getIntExtra(SCROLL_ITEM_EXTRA, 0);
			View scrollToView = null;

			switch (scrollTo)
			{
			case 1:
				scrollToView = findViewById(R.id.scroll_position_mifare_classic);
				break;
			case 2:
				scrollToView = findViewById(R.id.scroll_position_epassport);
				break;
			}

			if (scrollToView != null)
			{
				ViewTreeObserver vto = scrollToView.getViewTreeObserver();
				if ((vto != null) && vto.isAlive())
				{
					// Scrolling is handed to ScrollToViewListener through the target view's layout
					// observer, and only if the observer is still alive.
					vto.addOnGlobalLayoutListener(new ScrollToViewListener(this, scrollView, scrollToView));
				}
			}
		}
	}

	private void setKeysetsEnabled(boolean enabled)
	{
		// Turning the keysets off switches back to slot -1, so the fields show the default keys
		// again.
		sectorSpinner.setVisibility(enabled ? View.VISIBLE : View.GONE);
		if (enabled)
		{
			keysetsCaption.setVisibility(View.VISIBLE);
			keysetsView.setVisibility(View.VISIBLE);
			switchSector(sectorSpinner.getSelectedItemPosition());
		}
		else
		{
			switchSector(-1);
		}
	}

	public void checkOption_Clicked(View view)
	{
		if ((view == null) || !(view instanceof Checkable)) return;
		final Checkable checkable = (Checkable)view;
		// The handler toggles the state itself. Only the keysets checkbox triggers further work.
		checkable.toggle();

		if (view == useKeysetsCheck)
		{
			setKeysetsEnabled(useKeysetsCheck.isChecked());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Answers the FilePicker started for menu item 101. The loaded set replaces keySet and
		// populateViews refreshes every field. A failed parse leaves keySet as it was.
		case 11:
			if (resultCode == RESULT_OK)
			{
				Serializable fileOb = data.getSerializableExtra(FilePicker.EXTRA_FILE);
				if ((fileOb != null) && (fileOb instanceof File))
				{
					try (FileInputStream keySetXml = new FileInputStream((File)fileOb))
					{
						keySet = CardCredentials.fromXml(keySetXml);
						populateViews();
					}
					catch (Exception ignore)
					{
					}
				}
			}
			break;

		case 12:
			if (resultCode == RESULT_OK)
			{
				Serializable fileOb = data.getSerializableExtra(FilePicker.EXTRA_FILE);
				if ((fileOb != null) && (fileOb instanceof File))
				{
					try (FileOutputStream keySetXml = new FileOutputStream((File)fileOb))
					{
						// Pushes the current field contents into keySet (and the application)
						// without finishing the activity, so the file gets what is on screen.
						saveButton_Clicked(null);
						keySet.saveToStream(keySetXml);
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

		this.setContentView(R.layout.keysetup_dialog);

		keySet = app.getKeySets();

		keyAInput = (EditText)findViewById(R.id.pref_mifareclassic_access_keya);
		// These filters limit input to 12 hex characters, so the padding in switchSector always
		// yields exactly 12 digits.
		keyAInput.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(12),
				new HexInputFilter()});

		keyBInput = (EditText)findViewById(R.id.pref_mifareclassic_access_keyb);
		keyBInput.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(12),
				new HexInputFilter()});

		keysetsCaption = findViewById(R.id.pref_mifareclassic_use_keysets_caption);
		keysetsView = findViewById(R.id.pref_mifareclassic_use_keysets);
		// The checkbox is the same view as keysetsView, so hiding keysetsView hides the checkbox
		// too.
		useKeysetsCheck = (Checkable)keysetsView;

		sectorSpinner = (Spinner)findViewById(R.id.pref_mifareclassic_sectorselect);
		CharSequence[] sectorNumbers = new CharSequence[CardCredentials.SECTOR_COUNT];
		// The labels run from sector 0 to SECTOR_COUNT-1, so a spinner position equals the sector
		// index that switchSector expects.
		for (int i = 0; i < sectorNumbers.length; i++) sectorNumbers[i] = (getString(R.string.Sector) + ' ' + i);

		ArrayAdapter<CharSequence> sectorSpinnerAdapter = new ArrayAdapter<CharSequence>(this,
				R.layout.set_spinner_item, R.id.setSpinnerText, sectorNumbers);
		sectorSpinnerAdapter.setDropDownViewResource(R.layout.set_spinner_list_item);
		sectorSpinner.setAdapter(sectorSpinnerAdapter);
		currentSector = -1;
		// keyASets is still null at this point, so only the default slot is touched.
		switchSector(currentSector);

		sectorSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));

		passportNumberInput = (EditText)findViewById(R.id.pref_epassport_number);
		birthDatePicker = (DatePicker)findViewById(R.id.pref_epassport_birthdate);
		expiryDatePicker = (DatePicker)findViewById(R.id.pref_epassport_expirydate);

		populateViews();

		// This runs after populateViews so the scroll target refers to views that already have
		// their content.
		handleIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Item ids 101 and 102 become request codes 11 and 12 in onOptionsItemSelected.
		menu.add(0, 101, 0, getString(R.string.menu_load_keyset)).setIcon(R.drawable.ic_menu_archive);
		menu.add(0, 102, 0, getString(R.string.menu_save_keyset)).setIcon(android.R.drawable.ic_menu_save);

		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key returns the application to its initial screen state without saving the
			// edits.
			app.setState(Screen.eInitial);
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onNewIntent(Intent intent)
	{
		handleIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 101:
			// Opens the picker on the app's files directory in select-only mode with no overwrite
			// warning.
			startActivityForResult(new Intent(this, FilePicker.class)
					.putExtra(FilePicker.EXTRA_ACTION, getString(R.string.Open))
					.putExtra(FilePicker.EXTRA_WARN_EXIST, false)
					.putExtra(FilePicker.EXTRA_SELECT_ONLY, true)
					.putExtra(FilePicker.EXTRA_FILE, getFilesDir()), 11);
			break;

		case 102:
			// Proposes keyset.xml in the app's files directory and warns if it already exists.
			startActivityForResult(new Intent(this, FilePicker.class)
					.putExtra(FilePicker.EXTRA_ACTION, getString(R.string.Save))
					.putExtra(FilePicker.EXTRA_WARN_EXIST, true)
					.putExtra(FilePicker.EXTRA_SELECT_ONLY, false)
					.putExtra(FilePicker.EXTRA_FILE, new File(getFilesDir(), "keyset.xml")), 12);
			break;
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Foreground dispatch is disabled here and enabled again in onResume, so it is active only
		// while this screen is in front.
		app.disableForegroundDispatch(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		app.enableForegroundDispatch(this);
	}

	public void saveButton_Clicked(View view)
	{
		// silently finish editing
		final int oldSector = currentSector;
		// Saves the shown sector's keys into its slot and brings the default keys back into the
		// fields, so the text read below is the default keys.
		switchSector(-1);

		if (view != null)
		{
			keyBInput.requestFocus();
			keyAInput.requestFocus();
		}

		String keyA = (keyAInput.getText().toString() + "000000000000").substring(0, 12);
		keySet.setKeyA(HexCodec.fromHex(keyA));
		String keyB = (keyBInput.getText().toString() + "000000000000").substring(0, 12);
		keySet.setKeyB(HexCodec.fromHex(keyB));

		boolean useKeysets = useKeysetsCheck.isChecked();
		keySet.setUseFullKeyset(useKeysets);
		keySet.setKeySetA(keyASets);
		keySet.setKeySetB(keyBSets);

		keySet.setPassportNumber(passportNumberInput.getText().toString());
		// DatePicker months are zero-based, the same as the Calendar.MONTH values that
		// populateViews feeds in.
		keySet.setDateOfBirth(birthDatePicker.getYear(), birthDatePicker.getMonth(), birthDatePicker.getDayOfMonth());
		keySet.setDateOfExpiry(expiryDatePicker.getYear(), expiryDatePicker.getMonth(), expiryDatePicker.getDayOfMonth());

		app.saveKeySets(keySet);

		// A real button click closes the screen. A null view, as from onActivityResult, keeps
		// editing and restores the sector that was shown.
		if (view != null)
		{
			app.setState(Screen.eInitial);
			this.finish();
		}
		else
		{
			// continue editing
			switchSector(oldSector);
		}
	}
}
