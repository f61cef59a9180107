package at.valtedor.android.apps.nfctaginfo;

import android.content.DialogInterface;

final class SecondDialogDismissListener
    implements DialogInterface.OnClickListener 
{
    SecondDialogDismissListener(TagViewer viewer)
    {
        this.viewer = viewer;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // Only closes the dialog; nothing on viewer is touched.
        dialog.dismiss();
    }

    final TagViewer viewer;
}
