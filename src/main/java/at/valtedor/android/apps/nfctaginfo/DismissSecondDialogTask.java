package at.valtedor.android.apps.nfctaginfo;

/**
 * Runnable that dismisses the viewer's dialog with id 2 and discards any exception that
 * dismissDialog throws.
 */
final class DismissSecondDialogTask
    implements Runnable
{
    DismissSecondDialogTask(TagViewer viewer)
    {
        this.viewer = viewer;
    }
    
    public final void run()
    {
        try {
            this.viewer.dismissDialog(2);
        }
        catch (Exception ignored)
        {
        }
    }
    
    final TagViewer viewer;
}
