/*
 * Turns an Android NdefRecord into captions and text for display. fromRecord copies the record's
 * TNF, type, id and payload, with null arrays replaced by empty ones. It then picks a record kind
 * from the TNF, the type name and the parent kind, and runs the matching decoder. The decoder
 * fills type, options and text, and clears valid when the payload breaks its kind's layout.
 * Container kinds parse the rest of the payload into an NdefMessageWrapper, passing a parent kind
 * so that local type names inside it are resolved against that container.
 */
package at.valtedor.android.ndef;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.text.TextUtils;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.common.HexCodec;

import java.util.Arrays;

/**
 * Wrapper for an NdefRecord that holds its decoded, displayable information: a type caption, an
 * options line, the id, the payload as text (plain or HTML) and, for container records, the
 * nested message.
 */
public final class NdefRecordWrapper {
	/**
	 * URI identifier codes of the NFC Forum URI record type definition; the index is the code.
	 */
	private static final String[] uriPrefixes = new String[] {
		"",
		"http://www.",
		"https://www.",
		"http://",
		"https://",
		"tel:",
		"mailto:",
		"ftp://anonymous:anonymous@",
		"ftp://ftp.",
		"ftps://",
		"sftp://",
		"smb://",
		"nfs://",
		"ftp://",
		"dav://",
		"news:",
		"telnet://",
		"imap:",
		"rtsp://",
		"urn:",
		"pop:",
		"sip:",
		"sips:",
		"tftp:",
		"btspp://",
		"btl2cap://",
		"btgoep://",
		"tcpobex://",
		"irdaobex://",
		"file://",
		"urn:epc:id:",
		"urn:epc:tag:",
		"urn:epc:pat:",
		"urn:epc:raw:",
		"urn:epc:",
		"urn:nfc:"
	};

	/**
	 * Raw record fields; the constructor replaces null arrays with empty ones, so the decoders
	 * never see null.
	 */
	private short tnf;
	private byte[] typeBytes;
	private byte[] idBytes;
	private byte[] payloadBytes;

	/**
	 * Display fields, each left null when the decoder for the kind does not set it.
	 */
	private String type = null;
	private String options = null;
	private String id = null;
	private String text = null;
	private boolean textHtml = false;
	/**
	 * Starts true and is only ever cleared by the decoders.
	 */
	private boolean valid = true;
	private NdefMessageWrapper nestedMessage = null;

	private NdefRecordWrapper(NdefRecord record) {
		this.tnf = record.getTnf();
		this.typeBytes = record.getType();
		this.idBytes = record.getId();
		this.payloadBytes = record.getPayload();
		if (this.typeBytes == null)
			this.typeBytes = new byte[0];
		if (this.idBytes == null)
			this.idBytes = new byte[0];
		if (this.payloadBytes == null)
			this.payloadBytes = new byte[0];
	}

	// ----------------------------- PRIVATE ------------------------------------------
	/**
	 * Finds the kind of a record from its TNF and type; the well-known types "act", "s", "t", "a"
	 * and "d" only have a meaning inside a Smart Poster or a Generic Control record.
	 */
	private static RecordType kindOf(short tnf, String typeName, RecordType parent) {
		// Example: TNF_WELL_KNOWN with type "t" is a Smart Poster type record under a Smart Poster
		// and a Generic Control target under a Generic Control. Anywhere else it is a plain eWkt.
		switch (tnf) {
			case NdefRecord.TNF_EMPTY:
				return RecordType.eEmpty;
			case NdefRecord.TNF_WELL_KNOWN:
				// Well-known type names are compared case-sensitively, unlike the external type
				// below.
				if ("U".equals(typeName))
					return RecordType.eWktUri;
				if ("T".equals(typeName))
					return RecordType.eWktText;
				if ("Sp".equals(typeName))
					return RecordType.eWktSmartPoster;
				if ("Gc".equals(typeName))
					return RecordType.eWktGenericControl;
				if ("Hr".equals(typeName))
					return RecordType.eWktHandoverRequest;
				if ("Hs".equals(typeName))
					return RecordType.eWktHandoverSelect;
				if ("Sig".equals(typeName))
					return RecordType.eWktSignature;
				if (parent == RecordType.eWktSmartPoster) {
					if ("act".equals(typeName))
						return RecordType.eWktSmartPosterAction;
					if ("s".equals(typeName))
						return RecordType.eWktSmartPosterSize;
					if ("t".equals(typeName))
						return RecordType.eWktSmartPosterType;
				} else if (parent == RecordType.eWktGenericControl) {
					if ("t".equals(typeName))
						return RecordType.eWktGenericControlTarget;
					if ("a".equals(typeName))
						return RecordType.eWktGenericControlAction;
					if ("d".equals(typeName))
						return RecordType.eWktGenericControlData;
				}
				return RecordType.eWkt;
			case NdefRecord.TNF_MIME_MEDIA:
				return RecordType.eMime;
			case NdefRecord.TNF_ABSOLUTE_URI:
				return RecordType.eUri;
			case NdefRecord.TNF_EXTERNAL_TYPE:
				// external type names are case-insensitive
				if ("android.com:pkg".equalsIgnoreCase(typeName))
					return RecordType.eExtAndroidApp;
				return RecordType.eExt;
			case NdefRecord.TNF_UNCHANGED:
				return RecordType.eUnchanged;
			default:
				return RecordType.eUnknown;
		}
	}

	/**
	 * Parses data as an NDEF message in the context of parent; null if it is no valid message.
	 */
	private static NdefMessageWrapper parseMessage(byte[] data, RecordType parent) {
		try {
			// parent is passed on into the nested message, so its records resolve local type names
			// against it.
			return NdefMessageWrapper.fromMessage(new NdefMessage(data), parent);
		} catch (FormatException e) {
			return null;
		}
	}

	private static String toLink(String uri) {
		// Encoding the URI first keeps quotes and angle brackets from breaking the markup; the
		// same encoded text serves as both href and label.
		String encoded = TextUtils.htmlEncode(uri);
		return "<a href=\"" + encoded + "\">" + encoded + "</a>";
	}

	/**
	 * Only codes 0 to 2 have names; any other value reads "Unknown action" but still shows its
	 * hex.
	 */
	private static String actionName(int action) {
		switch (action) {
			case 0:
				return "Do the action";
			case 1:
				return "Save for later";
			case 2:
				return "Open for editing";
			default:
				return "Unknown action";
		}
	}

	private static String hexByte(int value) {
		// Masks to one byte, so a negative byte such as p[0] = -1 is shown as the hex of 255.
		return "0x" + HexCodec.toHex(new byte[] {(byte) (value & 0xff)});
	}

	/**
	 * Shows the payload, or the part of it from offset, as hex; an empty part gives no text.
	 */
	private void setHexText(int offset) {
		// An offset at or past the end leaves text null, for example for a Signature record that
		// has only its version byte.
		if (this.payloadBytes.length > offset)
			this.text = HexCodec.toHex(Arrays.copyOfRange(this.payloadBytes, offset, this.payloadBytes.length));
	}

	/**
	 * Takes the part of the payload from offset as nested message; if it does not parse, the
	 * record is invalid and that part is shown as hex.
	 */
	private void setNestedMessage(int offset, RecordType parent) {
		// An empty part is still handed to the parser, which decides whether it forms a message.
		byte[] data = (this.payloadBytes.length > offset) ? Arrays.copyOfRange(this.payloadBytes, offset, this.payloadBytes.length) : new byte[0];

		this.nestedMessage = parseMessage(data, parent);
		if (this.nestedMessage == null) {
			// valid is cleared only when the nested part does not parse.
			this.valid = false;
			setHexText(offset);
		}
	}

	private void decodeText() {
		byte[] p = this.payloadBytes;

		if (p.length < 1) {
			this.valid = false;
			return;
		}
		// status byte: bit 7 selects UTF-16, bit 6 is reserved, bits 5-0 are the length of the
		// language code
		boolean utf16 = (p[0] & 0x80) != 0;
		int langLen = p[0] & 0x3f;

		// A set reserved bit, or a language code longer than the payload, makes the record invalid
		// and shows it as hex. Example: status 0x05 needs at least 6 bytes.
		if ((p[0] & 0x40) != 0 || (1 + langLen) > p.length) {
			this.valid = false;
			setHexText(0);
			return;
		}
		String lang = HexCodec.toAscii(Arrays.copyOfRange(p, 1, 1 + langLen));
		// Everything after the language code is the text, which may be empty.
		byte[] body = Arrays.copyOfRange(p, 1 + langLen, p.length);

		this.options = "Language: " + lang + ", "
				+ NFCTagInfoApplication.getStringById(R.string.Encoding) + ": "
				+ NFCTagInfoApplication.getStringById(utf16 ? R.string.utf16 : R.string.utf8);
		this.text = utf16 ? HexCodec.toUtf16(body) : HexCodec.toUtf8(body);
	}

	private void decodeUri() {
		byte[] p = this.payloadBytes;

		if (p.length < 1) {
			this.valid = false;
			return;
		}
		int code = p[0] & 0xff;
		// codes beyond the table are reserved and are read like 0x00, without a prefix
		String prefix = (code < uriPrefixes.length) ? uriPrefixes[code] : "";

		this.options = "URI identifier code: " + hexByte(code) + ((code < uriPrefixes.length) ? "" : " (reserved)");
		// The whole URI goes through toLink, so the text is HTML and textHtml is set.
		this.text = toLink(prefix + HexCodec.toUtf8(Arrays.copyOfRange(p, 1, p.length)));
		this.textHtml = true;
	}

	private void decodeAction(int offset) {
		// Exactly one byte must follow offset, so a Generic Control action with a flag byte needs
		// a payload of length 2. On a mismatch the whole payload, not just the part after offset,
		// is shown as hex.
		if (this.payloadBytes.length != offset + 1) {
			this.valid = false;
			setHexText(0);
			return;
		}
		int action = this.payloadBytes[offset] & 0xff;

		this.text = actionName(action) + " (" + hexByte(action) + ")";
	}

	private void decode(RecordType kind, RecordType parent, String typeName) {
		byte[] p = this.payloadBytes;

		switch (kind) {
			case eEmpty:
				this.type = "Empty record";
				break;
			case eWktUri:
				this.type = "URI record (urn:nfc:wkt:" + typeName + ")";
				decodeUri();
				break;
			case eWktText:
				this.type = ((parent == RecordType.eWktSmartPoster) ? "Smart Poster title record" : "Text record") + " (urn:nfc:wkt:" + typeName + ")";
				decodeText();
				break;
			case eWktSmartPoster:
				this.type = "Smart Poster record (urn:nfc:wkt:" + typeName + ")";
				setNestedMessage(0, RecordType.eWktSmartPoster);
				break;
			case eWktSmartPosterAction:
				this.type = "Smart Poster action record (urn:nfc:wkt:" + typeName + ")";
				decodeAction(0);
				break;
			case eWktSmartPosterSize:
				this.type = "Smart Poster size record (urn:nfc:wkt:" + typeName + ")";
				if (p.length == 4) {
					// Unsigned 32-bit big-endian. The first byte is widened to long so that values
					// from 2^31 up stay positive, for example FF 00 00 00 gives 4278190080.
					long size = ((long) (p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff);
					this.text = size + " " + NFCTagInfoApplication.getStringById(R.string.Byte);
				} else {
					this.valid = false;
					setHexText(0);
				}
				break;
			case eWktSmartPosterType:
				this.type = "Smart Poster type record (urn:nfc:wkt:" + typeName + ")";
				this.text = HexCodec.toUtf8(p);
				break;
			case eWktGenericControl:
				this.type = "Generic Control record (urn:nfc:wkt:" + typeName + ")";
				// configuration byte, then the message with the target, action and data records
				if (p.length < 1) {
					this.valid = false;
					break;
				}
				// p[0] is a signed byte, and hexByte masks it back to the range 0 to 255.
				this.options = "Configuration byte: " + hexByte(p[0]);
				setNestedMessage(1, RecordType.eWktGenericControl);
				break;
			case eWktGenericControlTarget:
				this.type = "Generic Control target record (urn:nfc:wkt:" + typeName + ")";
				// Target, data and action messages are parsed with parent eNone, so their records
				// decode like top-level ones.
				setNestedMessage(0, RecordType.eNone);
				break;
			case eWktGenericControlAction:
				this.type = "Generic Control action record (urn:nfc:wkt:" + typeName + ")";
				// action flag: bit 0 clear gives a numeric action byte, set gives an action message
				if (p.length < 1) {
					this.valid = false;
					break;
				}
				this.options = "Action flag: " + hexByte(p[0]);
				if ((p[0] & 0x01) == 0)
					decodeAction(1);
				else
					setNestedMessage(1, RecordType.eNone);
				break;
			case eWktGenericControlData:
				this.type = "Generic Control data record (urn:nfc:wkt:" + typeName + ")";
				setNestedMessage(0, RecordType.eNone);
				break;
			case eWktHandoverRequest:
			case eWktHandoverSelect:
				this.type = ((kind == RecordType.eWktHandoverRequest) ? "Handover Request record" : "Handover Select record") + " (urn:nfc:wkt:" + typeName + ")";
				// version byte (major in the upper, minor in the lower nibble), then the message
				// with the carrier records, which a Handover Select may leave out
				if (p.length < 1) {
					this.valid = false;
					break;
				}
				// Example: 0x12 reads "Version: 1.2".
				this.options = "Version: " + ((p[0] >> 4) & 0x0f) + "." + (p[0] & 0x0f);
				// A Handover Select that has only the version byte gets no nested message and
				// stays valid; a Handover Request always parses one.
				if (p.length > 1 || kind == RecordType.eWktHandoverRequest)
					setNestedMessage(1, kind);
				break;
			case eWktSignature:
				this.type = "Signature record (urn:nfc:wkt:" + typeName + ")";
				if (p.length < 1) {
					this.valid = false;
					break;
				}
				this.options = "Version: " + hexByte(p[0]);
				setHexText(1);
				break;
			case eWkt:
				this.type = "Well-known type record (urn:nfc:wkt:" + typeName + ")";
				setHexText(0);
				break;
			case eMime:
				this.type = "MIME type record (" + typeName + ")";
				// Only text/ MIME types are decoded as UTF-8, and the check ignores case.
				if (typeName.toLowerCase().startsWith("text/"))
					this.text = HexCodec.toUtf8(p);
				else
					setHexText(0);
				break;
			case eUri:
				this.type = "Absolute URI record";
				// An absolute URI is held in the type field, so the payload is not shown.
				this.text = toLink(typeName);
				this.textHtml = true;
				break;
			case eExtAndroidApp:
				this.type = "Android Application Record (urn:nfc:ext:" + typeName + ")";
				this.text = HexCodec.toUtf8(p);
				break;
			case eExt:
				this.type = "External type record (urn:nfc:ext:" + typeName + ")";
				setHexText(0);
				break;
			case eUnchanged:
				// only allowed for the middle and last chunks of a chunked record
				this.type = "Unchanged type record";
				this.valid = false;
				setHexText(0);
				break;
			default:
				this.type = "Unknown type record";
				// TNF 5 is "unknown", TNF 7 is reserved
				if (this.tnf != NdefRecord.TNF_UNKNOWN)
					this.valid = false;
				setHexText(0);
				break;
		}
	}

	// ----------------------------- PUBLIC -------------------------------------------
	/**
	 * Decode an NdefRecord by its TNF and type.
	 * @param record I: The NdefRecord to decode.
	 * @param parent I: Type of the record whose payload holds this record, eNone for a record of
	 * a top-level message; it gives meaning to the types that are local to a Smart Poster or a
	 * Generic Control.
	 * @return NdefRecordWrapper object with current information, null for a null record.
	 */
	public static NdefRecordWrapper fromRecord(NdefRecord record, RecordType parent) {
		if (record == null)
			return null;
		NdefRecordWrapper r = new NdefRecordWrapper(record);
		// The type bytes are read as UTF-8 and used for both kind matching and captions.
		String typeName = HexCodec.toUtf8(r.typeBytes);

		// The kind is decided before decoding; the id is handled separately and never affects
		// valid.
		r.decode(kindOf(r.tnf, typeName, parent), parent, typeName);
		if (r.idBytes.length > 0)
			r.id = "ID: " + HexCodec.toUtf8(r.idBytes);

		return r;
	}

	/**
	 * Caption naming the kind of record and its type.
	 */
	public final String getType() {
		return this.type;
	}

	/**
	 * Header fields of the payload (encoding, language, version...), null if there are none.
	 */
	public final String getOptions() {
		return this.options;
	}

	/**
	 * The record id as text, null if the record has no id.
	 */
	public final String getId() {
		return this.id;
	}

	/**
	 * The payload as text, null if it has none; HTML if isTextHtml.
	 */
	public final String getText() {
		return this.text;
	}

	public final boolean isTextHtml() {
		return this.textHtml;
	}

	/**
	 * False if the record breaks its type's format.
	 */
	public final boolean isValid() {
		return this.valid;
	}

	/**
	 * The message inside the payload of a container record, null for any other record.
	 */
	public final NdefMessageWrapper getNestedMessage() {
		return this.nestedMessage;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this wrapper.
	 */
	public final byte[] getTypeBytes() {
		return this.typeBytes;
	}

	public final byte[] getIdBytes() {
		return this.idBytes;
	}

	public final byte[] getPayloadBytes() {
		return this.payloadBytes;
	}

	public final short getTnf() {
		return this.tnf;
	}
}
