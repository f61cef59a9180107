package at.valtedor.android.apps.nfctaginfo;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Confirms the picker: it returns RESULT_OK with the picker's own intent as result data and
 * finishes it.
 */
final class FilePickerOkListener
    implements DialogInterface.OnClickListener
{
    FilePickerOkListener(FilePicker picker)
    {
        this.picker = picker;
    }
    
    public final void onClick(DialogInterface dialog, int which)
    {
        this.picker.setResult(Activity.RESULT_OK, this.picker.getIntent());
        this.picker.finish();
    }
 
    final FilePicker picker;
}
