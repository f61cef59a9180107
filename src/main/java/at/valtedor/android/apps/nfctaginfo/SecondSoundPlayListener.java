package at.valtedor.android.apps.nfctaginfo;

import android.view.View;

final class SecondSoundPlayListener
    implements View.OnClickListener
{
    SecondSoundPlayListener(NFCTagInfo activity)
    {
        this.activity = activity;
    }
    
    public final void onClick(View v)
    {
        // Same as SoundPlayListener, but the thread ends on the third sound.
        SecondSoundPlayThread thread = new SecondSoundPlayThread(this);
        thread.start();
    }
    
    final NFCTagInfo activity;
}
