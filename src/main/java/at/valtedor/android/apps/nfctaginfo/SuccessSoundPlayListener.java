/*
 * Click handler that starts a SuccessSoundPlayThread for the activity's start and end sounds.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.view.View;

final class SuccessSoundPlayListener
    implements View.OnClickListener
{
    SuccessSoundPlayListener(NFCTagInfo activity)
    {
        this.activity = activity;
    }
    
    public final void onClick(View v)
    {
        // Playback runs on its own thread, so the pause between sounds does not block the UI.
        SuccessSoundPlayThread thread = new SuccessSoundPlayThread(this);
        thread.start();
    }
    
    /**
     * The thread reads soundPool and the sound ids through this reference.
     */
    final NFCTagInfo activity;
}
