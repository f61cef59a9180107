/*
 * Dialog button listener bound to a FilePicker. Its click handler takes no action.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.content.DialogInterface;

final class FilePickerCancelListener
    implements DialogInterface.OnClickListener
{
    FilePickerCancelListener(FilePicker picker)
    {
        this.picker = picker;
    }
    
    public final void onClick(DialogInterface dialog, int which)
    {
    }
 
    final FilePicker picker;
}
