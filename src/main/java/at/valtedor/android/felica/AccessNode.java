/*
 * Models one entry of a FeliCa area or service list as a node. parse turns a 2- or 4-byte
 * little-endian code into a FileRange or into a service subclass chosen by the low six attribute
 * bits. Each node keeps the upper ten bits in code and a list of six-bit ids, so nodes with the
 * same upper bits can be merged into one, with merge adding the other node's ids. load then asks
 * the card, through FelicaReader, for the key versions of each code|id pair and stores them in two
 * lists parallel to ids, which the getters read by index.
 */
package at.valtedor.android.felica;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.common.HexCodec;

import java.util.ArrayList;

public abstract class AccessNode {
	/**
	 * Reads two bytes little-endian, e.g. {0x48, 0x10} gives 0x1048; returns 0 for null data, a
	 * negative offset or fewer than two bytes left.
	 */
	private static int readShort(byte[] data, int offset) {
		int value = 0;
		if (data != null && offset >= 0 && data.length >= offset + 2) {
			value  = (data[offset+1] & 0xff) << 8;
			value |= (data[offset  ] & 0xff);
		}
		return value;
	}
	
	/**
	 * Returns null for null input, for lengths other than 2 or 4, and for the two-byte value FF
	 * FF; a 4-byte input becomes a FileRange from its first code to its second.
	 */
	public static AccessNode parse(byte[] data) {
		AccessNode access = null;
		if (data != null && (data.length == 2 || data.length == 4)) {
			if (data.length != 2 || data[0] != -1 || data[1] != -1) {
				boolean isRange = (data.length == 4);
				int first = AccessNode.readShort(data, 0);
				if (isRange) {
					int last = AccessNode.readShort(data, 2);
					access = new FileRange(first, last);
				}
				else {
					// The low six bits pick the node type. E.g. 0x100F gives 0x0F; 0x0F & 0x38 =
					// 0x08 and 0x0F & 0x0C = 0x0C, so it becomes a CyclicFile. 0x1009 gives a
					// RandomServiceInfo, and 0x1011 (0x11 & 0x38 = 0x10) gives a PurseService.
					int attribute = first & 0x3f;
					switch (attribute & 0x38) {
						case 8:
							if ((attribute & 0x0c) == 0x0c)
								access = new CyclicFile(first);
							else
								access = new RandomServiceInfo(first);
							break;
						case 16:
							access = new PurseService(first);
							break;
						default:
							// Any other value of bits 3 to 5, including zero, gives a plain
							// ServiceInfo.
							access = new ServiceInfo(first);
							break;
					}
				}
			}
		}
		return access;
	}

	/**
	 * Maps a six-bit attribute to a localized label; in each listed pair the odd value means no
	 * authentication, several attributes share one label, and unlisted values give the unknown
	 * label.
	 */
	public static String describeAccess(int access) {
		String desc = null;
		switch (access) {
			case 0x01: desc = NFCTagInfoApplication.getStringById(R.string.area_that_cannot_create_sub_area); break;
			case 0x00: desc = NFCTagInfoApplication.getStringById(R.string.area_that_can_create_sub_area); break;
			case 0x0a: desc = NFCTagInfoApplication.getStringById(R.string.read_only_access_authentication_required); break;
			case 0x0b: desc = NFCTagInfoApplication.getStringById(R.string.read_only_access_no_authentication_required); break;
			case 0x0e: desc = NFCTagInfoApplication.getStringById(R.string.read_only_access_authentication_required); break;
			case 0x0f: desc = NFCTagInfoApplication.getStringById(R.string.read_only_access_no_authentication_required); break;
			case 0x16: desc = NFCTagInfoApplication.getStringById(R.string.read_only_access_authentication_required); break;
			case 0x17: desc = NFCTagInfoApplication.getStringById(R.string.read_only_access_no_authentication_required); break;
			case 0x08: desc = NFCTagInfoApplication.getStringById(R.string.read_write_access_authentication_required); break;
			case 0x09: desc = NFCTagInfoApplication.getStringById(R.string.read_write_access_no_authentication_required); break;
			case 0x0c: desc = NFCTagInfoApplication.getStringById(R.string.read_write_access_authentication_required); break;
			case 0x0d: desc = NFCTagInfoApplication.getStringById(R.string.read_write_access_no_authentication_required); break;
			case 0x12: desc = NFCTagInfoApplication.getStringById(R.string.cashback_access_authentication_required); break;
			case 0x13: desc = NFCTagInfoApplication.getStringById(R.string.cashback_access_no_authentication_required); break;
			case 0x10: desc = NFCTagInfoApplication.getStringById(R.string.direct_access_authentication_required); break;
			case 0x11: desc = NFCTagInfoApplication.getStringById(R.string.direct_access_no_authentication_required); break;
			case 0x14: desc = NFCTagInfoApplication.getStringById(R.string.decrement_access_authentication_required); break;
			case 0x15: desc = NFCTagInfoApplication.getStringById(R.string.decrement_access_no_authentication_required); break;
			default: desc = NFCTagInfoApplication.getStringById(R.string.unknown); break;
		}
		return desc;
	}

	/**
	 * Upper bits of the node code (input & 0xffc0 in this class); the low six bits live in ids.
	 */
	protected int code;
	/**
	 * Low six bits of every code merged into this node, in the order added; after load, index i
	 * here matches index i in both key-version lists.
	 */
	protected ArrayList ids;
	/**
	 * Key versions per id, -1 where the card reported none or gave no usable answer.
	 */
	private ArrayList desKeyVersions;
	private ArrayList aesKeyVersions;
	
	protected AccessNode(int code) {
		// Splits the code, e.g. 0x100B gives code 0x1000 and ids [0x0B].
		this.code = (code & 0xffc0);
		this.ids = new ArrayList();
		this.ids.add(code & 0x3f);
		this.desKeyVersions = new ArrayList();
		this.aesKeyVersions = new ArrayList();
	}
	
	/**
	 * Recombines code with the first id only, e.g. code 0x1000 and ids [0x0B, 0x09] give 0x100B.
	 */
	public final int getCode() {
		int c = this.code;
		if (this.ids != null && this.ids.size() > 0)
			c |= (Integer)this.ids.get(0);
		return c;
	}
	
	/**
	 * Must run before the key-version getters return anything but -1; each id adds exactly one
	 * entry to both lists, so their indexes line up with ids.
	 */
	public void load(FelicaReader io) {
		if (this.ids == null)
			return;
		for (Integer id : (ArrayList<Integer>)this.ids) {
			int access = this.code | id;
			byte[] keyVersionsV2 = io.requestServiceV2(access);
			int desKeyVersion = -1;
			int aesKeyVersion = -1;
			// The V2 query is tried first; a null answer or one shorter than four bytes falls back
			// to the plain request, which yields only a DES key version.
			if (!(keyVersionsV2 != null && keyVersionsV2.length >= 4)) {
				byte[] keyVersions = io.requestService(access);
				// FF FF means no key; otherwise bytes 0-1 are read little-endian, e.g. 05 00 gives
				// 5.
				if (keyVersions != null && keyVersions.length >= 2 && (keyVersions[0] != -1 || keyVersions[1] != -1))
					desKeyVersion = (keyVersions[1] & 0xff) << 8 | (keyVersions[0] & 0xff);
			}
			else if (keyVersionsV2[0] == 0x41) {
				// With leading byte 0x41, bytes 1-2 hold the AES version and, when a fifth byte
				// exists, bytes 3-4 hold the DES version, both little-endian with FF FF meaning
				// none.
				if (keyVersionsV2[1] != -1 || keyVersionsV2[2] != -1)
					aesKeyVersion = (keyVersionsV2[2] & 0xff) << 8 | (keyVersionsV2[1] & 0xff);
				if (keyVersionsV2.length >= 5 && (keyVersionsV2[3] != -1 || keyVersionsV2[4] != -1))
					desKeyVersion = (keyVersionsV2[4] & 0xff) << 8 | (keyVersionsV2[3] & 0xff);
			}
			else if (keyVersionsV2[0] == 0x4f) {
				// With 0x4f only the AES version is present; any other leading byte leaves both
				// versions at -1.
				if (keyVersionsV2[1] != -1 || keyVersionsV2[2] != -1)
					aesKeyVersion = (keyVersionsV2[2] & 0xff) << 8 | (keyVersionsV2[1] & 0xff);
			}
			this.desKeyVersions.add(desKeyVersion);
			this.aesKeyVersions.add(aesKeyVersion);
		}
	}
	
	/**
	 * True when any id combined with code equals blockno, e.g. code 0x1000 with ids [0x0B]
	 * contains 0x100B only.
	 */
	public final boolean contains(int blockno) {
		boolean contains = false;
		for (Integer id : (ArrayList<Integer>)this.ids) {
			int accessno = this.code | id;
			if (accessno == blockno) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	/**
	 * Compares only the code fields and ignores ids; true only when ar is non-null and its code is
	 * strictly above this node's.
	 */
	public final boolean isGreaterThan(AccessNode ar) {
		boolean gt = false;
		if (ar != null && ar.code > this.code)
			gt = true;
		return gt;
	}
	
	/**
	 * When ar is a FileRange and this is not, the range takes this node in and this is still
	 * returned; otherwise ar's ids are added where missing. Key versions are not merged, so load
	 * belongs after merging.
	 */
	public AccessNode merge(AccessNode ar) {
		if (ar != null) {
			if (ar instanceof FileRange && !(this instanceof FileRange))
				((FileRange)ar).merge(this);
			else {
				for (Integer newbn : (ArrayList<Integer>)ar.ids) {
					int bni = this.ids.indexOf(newbn);
					if (bni < 0)
						this.ids.add(newbn);
					else
						this.ids.set(bni, newbn);
				}
			}
		}
		return this;
	}
	
	public final String getDescription() {
		int access = this.getCode();
		byte[] data = new byte[0];
		return HexCodec.toHex(data);
	}
	
	public final String describeItem(int item) {
		int access = this.code;
		if (item >= 0 && item < this.ids.size())
			access |= (Integer)this.ids.get(item);
		byte[] data = new byte[0];
		return HexCodec.toHex(data);
	}
	
	public final int getCount() {
		return this.ids.size();
	}
	
	/**
	 * Returns the six-bit id at item, or -1 when item is out of range.
	 */
	public final int getAttribute(int item) {
		int bi = -1;
		if (item >= 0 && item < this.ids.size()) {
			Integer n = (Integer)this.ids.get(item);
			if (n != null)
				bi = n;
		}
		return bi;
	}
	
	/**
	 * -1 for an out-of-range item, before load, or when no DES key was reported.
	 */
	public final int getDesKeyVersion(int item) {
		int value = -1;
		if (item >= 0 && item < this.desKeyVersions.size()) {
			Integer l = (Integer)this.desKeyVersions.get(item);
			if (l != null)
				value = l;
		}
		return value;
	}
	
	public final int getAesKeyVersion(int item) {
		int value = -1;
		if (item >= 0 && item < this.aesKeyVersions.size()) {
			Integer h = (Integer)this.aesKeyVersions.get(item);
			if (h != null)
				value = h;
		}
		return value;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equal = o == this;
		// isInstance accepts o of this node's class or any subclass of it; only code is compared,
		// ids are ignored.
		if (!equal && o != null && o instanceof AccessNode && this.getClass().isInstance(o)) {
			AccessNode that = (AccessNode)o;
			equal = that.code == this.code;
		}
		return equal;
	}
	
	@Override
	public int hashCode() {
		// Built from code only, so equal nodes hash alike.
		int hash = 37;
		hash = 5 * hash + this.code;
		return hash;
	}
}
