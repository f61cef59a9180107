/*
 * Callback that receives the TagInfo built by TagReader, invoked on its worker thread.
 */
package at.valtedor.android.apps.nfctaginfo;

import at.valtedor.android.nfc.tag.TagInfo;

public interface TagResultListener 
{
    public void onTagResult(TagInfo result);
}
