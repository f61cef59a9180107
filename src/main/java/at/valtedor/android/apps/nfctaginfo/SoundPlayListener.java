package at.valtedor.android.apps.nfctaginfo;

import android.view.View;

final class SoundPlayListener
    implements View.OnClickListener
{
    SoundPlayListener(NFCTagInfo activity)
    {
        this.activity = activity;
    }
    
    public final void onClick(View v)
    {
        // Playback runs on its own thread, so the pause between sounds does not block the UI.
        SoundPlayThread thread = new SoundPlayThread(this);
        thread.start();
    }
    
    final NFCTagInfo activity;
}
