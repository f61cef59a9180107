/*
 * Click handler that starts a FailureSoundPlayThread, which plays the failure sound pair of the
 * given activity.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.view.View;

final class FailureSoundPlayListener
    implements View.OnClickListener
{
    FailureSoundPlayListener(NFCTagInfo activity)
    {
        this.activity = activity;
    }
    
    public final void onClick(View v)
    {
        // Same as SuccessSoundPlayListener, but the thread ends on the third sound.
        FailureSoundPlayThread thread = new FailureSoundPlayThread(this);
        thread.start();
    }
    
    /**
     * The thread reads soundPool and the sound ids through this reference.
     */
    final NFCTagInfo activity;
}
