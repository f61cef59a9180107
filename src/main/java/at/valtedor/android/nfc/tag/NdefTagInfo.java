/*
 * Takes a one-time snapshot of NDEF details, either from a live Ndef tag or from messages that
 * arrived without a tag, which are labelled as the push protocol. Known raw type identifiers are
 * swapped for localized labels. Capability values come from the tag or are fixed defaults.
 * Messages are always turned into records through NdefMessageWrapper.fromMessages, and null or
 * absent messages become an empty array.
 */
package at.valtedor.android.nfc.tag;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.ndef.NdefMessageWrapper;

public final class NdefTagInfo {
	private String type;
	private boolean tagBased;
	private boolean readOnlyCapable;
	private boolean writable;
	private int maxSize;
	private NdefMessage[] messages;
	private NdefMessageWrapper[] records;
	
	public NdefTagInfo(Ndef ndefTag) {
		this.tagBased = true;
    	
		this.type = ndefTag.getType();
		
		// Type strings not listed here are kept exactly as the tag reported them.
		if("org.nfcforum.ndef.type1".equals(this.type))
			this.type = NFCTagInfoApplication.getStringById(R.string.nfc_forum_type_tag_1);
		else if("org.nfcforum.ndef.type2".equals(this.type))
			this.type = NFCTagInfoApplication.getStringById(R.string.nfc_forum_type_tag_2);
		else if("org.nfcforum.ndef.type3".equals(this.type))
			this.type = NFCTagInfoApplication.getStringById(R.string.nfc_forum_type_tag_3);
		else if("org.nfcforum.ndef.type4".equals(this.type))
			this.type = NFCTagInfoApplication.getStringById(R.string.nfc_forum_type_tag_4);
		else if("com.nxp.ndef.mifareclassic".equals(this.type))
			this.type = NFCTagInfoApplication.getStringById(R.string.mifare_classic_type_tag);
		else if("com.nxp.ndef.icodesli".equals(this.type))
			this.type = NFCTagInfoApplication.getStringById(R.string.icode_sli_type_tag);
		else if("android.ndef.unknown".equals(this.type))
			this.type = NFCTagInfoApplication.getStringById(R.string.unknown_type_tag);
		
        // A failure while asking the tag is reported as not capable rather than aborting
        // construction.
        try {
        	this.readOnlyCapable = ndefTag.canMakeReadOnly();
        } catch (Exception e) {
        	this.readOnlyCapable = false;
        }
		this.writable = ndefTag.isWritable();
		this.maxSize = ndefTag.getMaxSize();
        
		// Only the message cached at discovery is used. A null cached message becomes an empty
		// array, so fromMessages never gets a null element.
		this.messages = new NdefMessage[] { ndefTag.getCachedNdefMessage() };
		if(this.messages[0] == null)
			this.messages = new NdefMessage[0];
		this.records = NdefMessageWrapper.fromMessages(messages);
	}
	
	public NdefTagInfo(NdefMessage[] ndefMessages) {
		this.tagBased = false;
    	
		this.type = NFCTagInfoApplication.getStringById(R.string.NDEF_Push_Protocol);
		
        // No tag stands behind pushed messages, so the capabilities are fixed to false and the
        // size to 0.
        this.readOnlyCapable = false;
		this.writable = false;
		this.maxSize = 0;
        
		// The caller's array is kept without copying; null is replaced by an empty array.
		this.messages = ndefMessages;
		if(this.messages == null)
			this.messages = new NdefMessage[0];
		this.records = NdefMessageWrapper.fromMessages(messages);
	}
	
	public final String getType() {
		return this.type;
	}

	public final boolean isTagBased() {
		return this.tagBased;
	}

	public final boolean canMakeReadOnly() {
		return this.readOnlyCapable;
	}
	
	public final boolean isWritable() {
		return this.writable;
	}

	public final int getMaxSize() {
		return this.maxSize;
	}

	public final NdefMessageWrapper[] getRecords() {
		return this.records;
	}
}
