/*
 * Background thread that plays the activity's start sound and, 1.5 s later, its error sound
 * through the shared soundPool, so the click handler returns at once.
 */
package at.valtedor.android.apps.nfctaginfo;

final class FailureSoundPlayThread
    extends Thread
{
    FailureSoundPlayThread(FailureSoundPlayListener owner)
    {
        this.owner = owner;
    }
    
    /**
     * Like SuccessSoundPlayThread, except that the second play uses errorSoundId. Failures, such as a
     * released pool, are swallowed.
     */
    public final void run()
    {
        try {
            if (this.owner.activity.soundPool != null)
            {
                // Full volume on both channels, priority 0, no loop, normal rate.
                this.owner.activity.soundPool.play(this.owner.activity.startSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                
                try {
                    // An interrupt only cuts the pause short; the error sound is still played.
                    sleep(1500);
                }
                catch (Exception ignored)
                {
                }
                
                this.owner.activity.soundPool.play(this.owner.activity.errorSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
        catch (Exception ignored)
        {
        }
    }
    
    /**
     * The thread reaches the activity through its listener.
     */
    final FailureSoundPlayListener owner;
}
