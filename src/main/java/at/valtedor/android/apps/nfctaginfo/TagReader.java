/*
 * Reads a tag off the calling thread. start launches a worker thread whose run builds a TagInfo
 * from the tag, its NDEF messages and the card credentials. It then hands the TagInfo to the
 * listener.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.nfc.NdefMessage;
import android.nfc.Tag;

import at.valtedor.android.nfc.tag.CardCredentials;
import at.valtedor.android.nfc.tag.TagInfo;

public final class TagReader 
    implements Runnable
{
    public TagReader(
        Tag tag, 
        NdefMessage[] ndef, 
        CardCredentials cc, 
        TagResultListener listener)
    {
        this.tag = tag;
        this.ndef = ndef;
        this.cc = cc;
        this.listener = listener;
    }
    
    public final void start()
    {
        this.running = true;
        
        this.workerThread = new Thread(this);
        this.workerThread.start();
    }

    public final void run()
    {
        TagInfo result = new TagInfo(this.tag, this.ndef, this.cc);
        
        // The listener is called on the worker thread, not the thread that called start.
        this.listener.onTagResult(result);
    }
    
    private CardCredentials cc;
    private NdefMessage[] ndef;
    private Tag tag;
    private boolean running;
    private TagResultListener listener;
    private Thread workerThread;
}
