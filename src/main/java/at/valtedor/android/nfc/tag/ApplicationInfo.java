package at.valtedor.android.nfc.tag;

/**
 * Class to store information on an application found on a NFC tag
 *
 */
public final class ApplicationInfo {
	
	public final String aid;
	public final String description;
	
	public ApplicationInfo(String aid, String description) {
		this.aid = aid;
		this.description = description;
	}

}
