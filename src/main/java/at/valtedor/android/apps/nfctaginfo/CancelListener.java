package at.valtedor.android.apps.nfctaginfo;

import android.content.DialogInterface;

/**
 * the dialog gets simply closed without changing anything after cancelling
 */
final class CancelListener implements DialogInterface.OnCancelListener
{
	/**
	 * Kept from the constructor, but onCancel does not read it.
	 */
	final FilePicker picker;

	CancelListener(FilePicker thePicker)
	{
		picker = thePicker;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
	}
}
