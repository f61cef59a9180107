package at.valtedor.android.apps.nfctaginfo;

/**
 * Runnable that dismisses the viewer's dialog with id 1 and discards any exception that
 * dismissDialog throws.
 */
final class DismissFirstDialogTask
    implements Runnable
{
    DismissFirstDialogTask(TagViewer viewer)
    {
        this.viewer = viewer;
    }
    
    public final void run()
    {
        try {
            this.viewer.dismissDialog(1);
        }
        catch (Exception ignored)
        {
        }
    }
    
    final TagViewer viewer;
}
