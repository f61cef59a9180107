/*
 * Holds an Android Tag. newIfBarcode wraps a tag only when its tech list names NfcBarcode, and
 * otherwise returns null, including for a null tag.
 */
package at.valtedor.android.nfc.tag;

import android.nfc.Tag;

public final class BarcodeTag {
	private Tag tag;

    public BarcodeTag(Tag tag) {
    	this.tag = tag;
    }
    
    public static BarcodeTag newIfBarcode(Tag tag) {
    	BarcodeTag barcode = null;
    	String[] techList = new String[0];
    	if(tag != null)
    		techList = tag.getTechList();
    	for(int i = 0; i < techList.length; ++i) {
    		if(techList[i].equals("android.nfc.tech.NfcBarcode")) {
    			barcode = new BarcodeTag(tag);
    			break;
    		}
    	}
    	return barcode;
    }

    public final Tag getTag() {
    	return this.tag;
    }

}
