package at.valtedor.android.nfc.tag;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.common.HexCodec;
import at.valtedor.common.TagUriEncoder;
import at.valtedor.crc.Crc;
import at.valtedor.crc.Crc16Lsb;
import at.valtedor.status.StatusWords;

import java.util.Arrays;

/**
 * Class to determine and present information on NFC Barcode tags
 *
 */
public final class BarcodeInfo {

	private BarcodeTag tag = null;

	private byte id[];

	private boolean thinfilm; 
	private int byteLength;
	private boolean readOnly;

	private String manufacturerName;
	private byte family;
	private String title;

	private boolean checksumValid;
	private byte checksum[];

	private int scheme;
	private String payload;
	private boolean uri;
	private boolean text;

	public BarcodeInfo(BarcodeTag barcode) {
		// store reference to original BarcodeTag 
		this.tag = barcode;
		
		this.id = tag.getTag().getId();

		// store default values in variables
		this.thinfilm = false; 
		this.byteLength = -1;
		this.readOnly = false;
		this.manufacturerName = "";
		family = 0;
		this.title = "Unknown NFC Barcode";
		this.checksumValid = false;
		this.checksum = null;
		this.scheme = -1;
		this.payload = null;
		this.uri = false;
		this.text = true;
		
		if ((this.id != null)) {
			if (this.id.length > 4) {
				if ((this.id[0] == (byte)0xA0) && (this.id[1] == 0x37)) {
					family = 0x37;
					this.scheme = -1;
				} else {
					this.family = (byte)(this.id[0] & 0x7F);
					this.scheme = this.id[1] & 0xFF;
				}
				this.manufacturerName = (String) StatusWords.manufacturers.get(family); 
				if (this.manufacturerName == null) this.manufacturerName = "";

				switch (family) {
				case 0x37:
					/* handle Thinfilm/Kovio NFC Barcodes */
					this.title = "Thinfilm/Kovio NFC Barcode ";
					this.byteLength = this.id.length;
					this.readOnly = true;
					this.thinfilm = true;
					break;
				default:
					this.title = "Unknown NFC Barcode ";
					break;
				}
				this.title += Integer.toString(this.id.length * 8) + "-bit";
			}

			if (this.id.length >= 2) {
				Crc crc = new Crc16Lsb();
				crc.reset();
				crc.update(this.id, 0, this.id.length - 2);

				int sum = crc.getValue();

				crc.update(this.id[this.id.length - 1]); /* MSB */
				crc.update(this.id[this.id.length - 2]); /* LSB */

				this.checksumValid = (crc.finish() == 0) ? true : false;

				this.checksum = new byte[2];
				this.checksum[0] = (byte)((sum >>> 8) & 0xFF); /* MSB */
				this.checksum[1] = (byte)(sum & 0xFF);         /* LSB */
			} else {
				this.checksumValid = false;
			}

			switch (this.scheme) {
			case 0:
				/* Manufacturer-specific encoding */
				if (this.id.length > 4) {
					this.payload = HexCodec.toHex(Arrays.copyOfRange(this.id, 0x02, this.id.length - 2)); /* strip check-sum */
					this.text = true;
				}
				break;
			case 1:
				/* URL ASCII - http://www. */
				if (this.id.length > 4) {
					this.payload = "http://www." + HexCodec.toAscii(Arrays.copyOfRange(this.id, 0x02, this.id.length - 2)); /* strip check-sum */
                	this.uri = true;
                	this.text = false;
				}
				break;
			case 2:
				/* URL ASCII - https://www. */
				if (this.id.length > 4) {
					this.payload = "https://www." + HexCodec.toAscii(Arrays.copyOfRange(this.id, 0x02, this.id.length - 2)); /* strip check-sum */
                	this.uri = true;
                	this.text = false;
				}
				break;
			case 3:
				/* URL ASCII - http:// */
				if (this.id.length > 4) {
					this.payload = "http://" + HexCodec.toAscii(Arrays.copyOfRange(this.id, 0x02, this.id.length - 2)); /* strip check-sum */
                	this.uri = true;
                	this.text = false;
				}
				break;
			case 4:
				/* URL ASCII - https:// */
				if (this.id.length > 4) {
					this.payload = "https://" + HexCodec.toAscii(Arrays.copyOfRange(this.id, 0x02, this.id.length - 2)); /* strip check-sum */
                	this.uri = true;
                	this.text = false;
				}
				break;
			case 5:
				/* GS1 EPC */
				if (this.id.length > 4) {
					this.payload = TagUriEncoder.toUri(Arrays.copyOfRange(this.id, 0x02, this.id.length - 2)); /* strip check-sum */
                	this.text = false;
				}
				break;
			default:
				/* Other/unknown */
				if (this.id.length > 4) {
					this.payload = HexCodec.toHex(Arrays.copyOfRange(this.id, 0x02, this.id.length - 2)); /* strip check-sum */
                	this.text = true;
				}
				break;
			}
		}
	}

	/**
	 * is this a (printed) Thinfilm/Kovio NFC Barcode tag?
	 * @return true for Thinfilm/Kovio NFC Barcode tags
	 */
	public final boolean isThinfilm() {
		return this.thinfilm;
	}

	/**
	 * get length of encoded data in bytes (if known)
	 * @return length of encoded data in bytes; negative values are returned in case of unknown length
	 */
	public final int getByteLength() {
		return this.byteLength;
	}

	/**
	 * is this tag read-only?
	 * @return true, if the tag is read-only; false otherwise
	 */
	public final boolean isReadOnly() {
		return this.readOnly;
	}
	
	/**
	 * get name of manufacturer (as used in ISO/IEC 14443 UID)
	 * @return name of manufacturer
	 */
	public final String getManufacturerName() {
		return this.manufacturerName;
	}
	
	/**
	 * gets a more-or-less user-friendly title for this Barcode
	 * @return a title for this Barcode
	 */
	public final String getTitle() {
		return this.title;
	}

	/**
	 * gets a more-or-less user-friendly description of the (URI) scheme used
	 * @return scheme description
	 */
	public final String getSchemeDescription() {
		String scheme;
		switch(this.scheme) {
		case 0x00:
			scheme = NFCTagInfoApplication.getStringById(R.string.manufacturer_specific_scheme);
			break;
		case 0x01:
			scheme = NFCTagInfoApplication.getStringById(R.string.URL_ASCII_96bit_httpwww_prefix);
			break;
		case 0x02:
			scheme = NFCTagInfoApplication.getStringById(R.string.URL_ASCII_96bit_httpswww_prefix);
			break;
		case 0x03:
			scheme = NFCTagInfoApplication.getStringById(R.string.URL_ASCII_96bit_http_prefix);
			break;
		case 0x04:
			scheme = NFCTagInfoApplication.getStringById(R.string.URL_ASCII_96bit_https_prefix);
			break;
		case 0x05:
			scheme = NFCTagInfoApplication.getStringById(R.string.GS1_EPC_binary_96bit);
			break;
		default: 
			scheme = NFCTagInfoApplication.getStringById(R.string.reserved_for_future_use);
			break;
		}
		return scheme;
	}

	/**
	 * gets the URI scheme ID (if used)
	 * @return URI scheme ID; -1 if no scheme ID is known
	 */
	public final int getScheme() {
		return this.scheme;
	}
	
	/**
	 * get the Id of this NFC Barcode tag (including check-sum)
	 * @return byte array containing the id of this NFC Barcode tag
	 */
	public final byte[] getId() {
		return this.id;
	}
	
	/**
	 * get the encoded payload of this tag
	 * @return encoded payload
	 */
	public final String getPayload() {
		return this.payload;
	}
	
	/**
	 * is this a URI?
	 * @return true for URIs
	 */
	public final boolean isUri() {
		return this.uri;
	}
	
	/**
	 * is the encoded payload Text?
	 * @return true for text payloads
	 */
	public final boolean isText() {
		return (this.uri) ? false : this.text;
	}
	
	/**
	 * is the check-sum valid?
	 * @return true if the check-sum is valid
	 */
	public final boolean isChecksumValid() {
		return this.checksumValid;
	}
	
	/**
	 * get the check-sum computed over the data of this tag
	 * @return byte array containing the check-sum
	 */
	public final byte[] getChecksum() {
		return this.checksum;
	}
}
