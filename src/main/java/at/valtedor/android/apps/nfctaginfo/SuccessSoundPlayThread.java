/*
 * Background thread that plays the activity's start sound and then its end sound, so a click never
 * waits for playback.
 */
package at.valtedor.android.apps.nfctaginfo;

final class SuccessSoundPlayThread
    extends Thread
{
    SuccessSoundPlayThread(SuccessSoundPlayListener owner)
    {
        this.owner = owner;
    }
    
    /**
     * Plays the first sound, waits 1.5 s, then plays the second. soundPool is checked for null
     * only once.
     */
    public final void run()
    {
        // Any failure, such as the pool being released during the pause, is swallowed.
        try {
            if (this.owner.activity.soundPool != null)
            {
                // Full volume on both channels, priority 0, no loop, normal rate.
                this.owner.activity.soundPool.play(this.owner.activity.startSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                
                try {
                    // An interrupt only cuts the pause short; the end sound is still played.
                    sleep(1500);
                }
                catch (Exception ignored)
                {
                }
                
                // This second play uses endSoundId, while the failure thread uses errorSoundId at
                // this point.
                this.owner.activity.soundPool.play(this.owner.activity.endSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
        catch (Exception ignored)
        {
        }
    }
    
    final SuccessSoundPlayListener owner;
}
