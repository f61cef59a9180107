package at.valtedor.android.apps.nfctaginfo;

import android.content.DialogInterface;

/**
 * the dialog gets simply closed without changing anything after a button click
 */
final class NegativeClickListener implements DialogInterface.OnClickListener
{
	final FilePicker picker;

	NegativeClickListener(FilePicker thePicker)
	{
		picker = thePicker;
	}

	@Override
	public final void onClick(DialogInterface dialog, int button)
	{
	}
}
