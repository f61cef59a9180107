/*
 * Holds a tag's memory as a list of byte blocks, plus parallel lists of description strings and
 * numbers. Concrete subclasses fill these in, and callers read them through bounds-checked final
 * getters. The static forTag factory looks at the connection's UID bytes to choose the subclass.
 * The per-block abstract queries for region, access and authentication return enum values that the
 * static describe helpers turn into localized text or colored HTML. A block that the page and
 * section counts allow but that the list does not yet hold reads as null.
 */
package at.valtedor.android.nfc.tag;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.nfc.signature.GenericType2Tag;
import at.valtedor.android.nfc.signature.KovioTag;
import at.valtedor.android.nfc.signature.MyDMoveTag;
import at.valtedor.android.nfc.signature.ProximityTag;
import at.valtedor.android.nfc.signature.TagConnection;
import at.valtedor.android.nfc.signature.UltralightEv1Connection;
import at.valtedor.android.nfc.signature.UltralightMemory;
import at.valtedor.android.nfc.signature.UltralightTag;

import java.util.ArrayList;

// Tag Memory
// Abstracts access to a tag's byte-blocks
public abstract class TagMemory {

    // Internal memory
    // derived classes must fill these members
    protected boolean             tagLost       = false;
    // block data
    protected ArrayList<byte[]>   blocks        = new ArrayList<byte[]>();
    // data description
    protected ArrayList<String>   strings       = new ArrayList<String>();    // Description of content
    /**
     * Read by position through getNumber, which turns any out-of-range index into 0, so a stored 0
     * and a missing entry look alike to callers.
     */
    protected ArrayList<Integer>  numbers       = new ArrayList<Integer>();
    /**
     * getBlock only serves indices below pageCount + sectionCount.
     */
    protected int                 pageCount     = 0;
    /**
     * Added to pageCount to form getBlock's upper bound; for example 16 pages and 4 sections allow
     * indices 0 to 19.
     */
    protected int                 sectionCount  = 0;

    /**
     * Protected so that only subclasses create instances; it leaves every list empty and both
     * counts at zero until the subclass fills them.
     */
    protected TagMemory() {
    }

    // Access block data
    public final boolean isTagLost() {
        return tagLost;
    }

	/**
	 * Example: with pageCount 16, sectionCount 0 and ten stored blocks, getBlock(12) passes the
	 * count test but fails the size test and returns null.
	 */
	public final byte[] getBlock(int block) {
		byte[] result = null;
		// Null unless the index is below both pageCount + sectionCount and the list size.
		if (block>=0 && block<pageCount+sectionCount && block<blocks.size()) {
			// The bounds test already excludes negative and too-large indices, so the catch only
			// absorbs unexpected failures and leaves the result null.
			try {
				result = blocks.get(block);
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	public abstract int getMemorySize();
	
	/**
	 * Returns 0 both for a stored zero and for an index outside 0 to size-1.
	 */
	public final int getNumber(int od) {
		int result = 0;
		if (od>=0 && od<numbers.size()) {
			try {
				result = numbers.get(od).intValue();
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	public final int getNumberCount() {return numbers.size();}
	
	/**
	 * Null for an index outside the list and also for a stored null entry, so callers must test
	 * the result before use.
	 */
	public final String getString(int bd) {
		String result = null;
		if (bd>=0 && bd<strings.size()) {
			try {
				result = strings.get(bd);
			} catch (Exception e) {
			}
		}
		
		return result;
	}
	/**
	 * Per-block queries that each subclass answers; their enum results are the inputs to
	 * describeAccess, describeArea and describeAuth.
	 */
	public abstract AccessRights getAccess(int block);
	public abstract TagRegion getArea(int block);
	public abstract AuthCondition getAuth(int block);
	public abstract int getPageSize();
	public abstract String getTypeName();
	public final int getPageCount() {return pageCount;}
	public final int getSectionCount() {return sectionCount;}
	
	/**
	 * A missing UID or one shorter than 7 bytes falls back to GenericType2Tag; otherwise the first
	 * UID byte selects the subclass. Every branch assigns a newly constructed object, so the
	 * factory never returns null.
	 */
	static public TagMemory forTag(TagConnection connection) {
		TagMemory result;
		byte[] uid=connection.getUid();
		if (uid==null || uid.length<7)
			result=new GenericType2Tag(connection);
		else switch (uid[0]&0xFF) {
			case 0x04: // NXP
				// UltralightEv1Connection.answersGetVersion decides on the connection; accepted tags are
				// wrapped in UltralightMemory.
				if (UltralightEv1Connection.answersGetVersion(connection))
					result= new UltralightMemory(new UltralightEv1Connection(connection));
				else
					result= new UltralightTag(connection);
				break;
			// 0x04+0x33 evaluates to 0x37 as the case label.
			case 0x04+0x33:
				result= new KovioTag(connection);
				break;
			// 0x04+0x1 evaluates to 0x05; here the high nibble of the second UID byte decides. For
			// example, uid[1]=0x2A masks to 0x20 and gives a ProximityTag, while 0x45 masks to
			// 0x40, falls to the default and gives a KovioTag.
			case 0x04+0x1:
				switch (uid[1]&0xf0) {
				case 0x10:
					result= new ProximityTag(connection);
					break;
				case 0x20:
					result= new ProximityTag(connection);
					break;
				case 0x30:
					result= new MyDMoveTag(connection);
					break;
				default:
					result= new KovioTag(connection);
				}
				break;
			default:
				result= new GenericType2Tag(connection);
				break;
		}
		
		return result;
	}
	/**
	 * Maps a region to localized text through NFCTagInfoApplication.getStringById; combined
	 * regions join two strings with "/" or ", ". Values without a case get the unknown string, and
	 * a null argument throws NullPointerException from the enum switch.
	 */
	public static String describeArea(TagRegion area) {
		String result;
		
		switch (area) {
		case eData:
			result=NFCTagInfoApplication.getStringById(R.string.data);
			break;
		case eExtendedData:
			result=NFCTagInfoApplication.getStringById(R.string.extended_data);
			break;
		case eExtendedDataOrCounter:
			// For example, eExtendedDataOrCounter yields the extended-data text, a slash, then the
			// counter-area text.
			result=NFCTagInfoApplication.getStringById(R.string.extended_data)+"/"+NFCTagInfoApplication.getStringById(R.string.counter_area);
			break;
		case eUserData:
			result=NFCTagInfoApplication.getStringById(R.string.data)+", "+NFCTagInfoApplication.getStringById(R.string.user_area);
			break;
		case eNFCData:
			result=NFCTagInfoApplication.getStringById(R.string.NFC_Forum_Tag_memory_data);
			break;
		case eOTP:
			result=NFCTagInfoApplication.getStringById(R.string.OTP);
			break;
		case eCC:
			result=NFCTagInfoApplication.getStringById(R.string.CC);
			break;
		case eUID:
			result=NFCTagInfoApplication.getStringById(R.string.UID);
			break;
		case eServiceUID:
			result=NFCTagInfoApplication.getStringById(R.string.UID)+", "+NFCTagInfoApplication.getStringById(R.string.service_area);
			break;
		case eLock:
			result=NFCTagInfoApplication.getStringById(R.string.lock_bits);
			break;
		case eConfigAndLock:
			result=NFCTagInfoApplication.getStringById(R.string.configuration)+"/"+NFCTagInfoApplication.getStringById(R.string.lock_bits);
			break;
		case eConfig:
			result=NFCTagInfoApplication.getStringById(R.string.configuration);
			break;
		case eReservedAndLock:
			result=NFCTagInfoApplication.getStringById(R.string.reserved)+"/"+NFCTagInfoApplication.getStringById(R.string.lock_bits);
			break;
		case eReserved:
			result=NFCTagInfoApplication.getStringById(R.string.reserved);
			break;
		case eCounter:
			result=NFCTagInfoApplication.getStringById(R.string.counter_area);
			break;
		case eManufacturer:
			result=NFCTagInfoApplication.getStringById(R.string.manufacturer_data);
			break;
		case eServiceManufacturer:
			result=NFCTagInfoApplication.getStringById(R.string.manufacturer_data)+", "+NFCTagInfoApplication.getStringById(R.string.service_area);
			break;
		case eAuthConfig:
			result=NFCTagInfoApplication.getStringById(R.string.authentication_configuration);
			break;
		case eAuthKey:
			result=NFCTagInfoApplication.getStringById(R.string.authentication_key);
			break;
		case ePassword:
			result=NFCTagInfoApplication.getStringById(R.string.authentication_password);
			break;
		case ePasswordRetryCounter:
			result=NFCTagInfoApplication.getStringById(R.string.password_retry_counter);
			break;
		case ePasswordAcknowledge:
			result=NFCTagInfoApplication.getStringById(R.string.password_acknowledge);
			break;
		case eSessionRegisters:
			result=NFCTagInfoApplication.getStringById(R.string.session_registers);
			break;
		default:
			result=NFCTagInfoApplication.getStringById(R.string.unknown);
			break;
		}
		
		return result;
	}
	/**
	 * Only the three authentication-required conditions produce text, formatted as the label, ":
	 * ", then read and/or write; every other condition returns null, which callers must handle.
	 */
	public static String describeAuth(AuthCondition auth) {
		String result=null;
		
		switch (auth) {
		case eAuthWrite:
			result=NFCTagInfoApplication.getStringById(R.string.Authentication_required)+": "+NFCTagInfoApplication.getStringById(R.string.write);
			break;
		case eAuthRead:
			result=NFCTagInfoApplication.getStringById(R.string.Authentication_required)+": "+NFCTagInfoApplication.getStringById(R.string.read);
			break;
		case eAuthReadWrite:
			result=NFCTagInfoApplication.getStringById(R.string.Authentication_required)+": "+NFCTagInfoApplication.getStringById(R.string.read)+", "+NFCTagInfoApplication.getStringById(R.string.write);
			break;
		default:
			break;
		}
		
		return result;
	}
	/**
	 * Builds an HTML fragment with font color tags. Green marks writable and not locked; red marks
	 * read-only, locked and no access; magenta marks partial or restricted write; blue marks
	 * write-only; grey marks not applicable or unknown. The result must go to an HTML-aware
	 * renderer, since plain text display would show the tags literally.
	 */
	public static String describeAccessHtml(AccessRights access) {
        String result;
        
        switch (access) {
        case eWriteableUnlocked:
            result="<font color=\"#00cc00\">"+NFCTagInfoApplication.getStringById(R.string.writable)+"</font> (<font color=\"#00cc00\">"+NFCTagInfoApplication.getStringById(R.string.not_locked)+"</font>)";
            break;
            
        case eWriteableLocked:
            result="<font color=\"#00cc00\">"+NFCTagInfoApplication.getStringById(R.string.writable)+"</font> (<font color=\"#cc0000\">"+NFCTagInfoApplication.getStringById(R.string.locked)+"</font>)";
            break;
            
        case eWriteablePartial:
            result="<font color=\"#cc00cc\">"+NFCTagInfoApplication.getStringById(R.string.partially_writable)+"</font>";
            break;
            
        case eWriteablePartialUnlocked:
            result="<font color=\"#cc00cc\">"+NFCTagInfoApplication.getStringById(R.string.partially_writable)+"</font> (<font color=\"#00cc00\">"+NFCTagInfoApplication.getStringById(R.string.not_locked)+"</font>)";
            break;

        case eWriteablePartialLocked:
            result="<font color=\"#cc00cc\">"+NFCTagInfoApplication.getStringById(R.string.partially_writable)+"</font> (<font color=\"#cc0000\">"+NFCTagInfoApplication.getStringById(R.string.locked)+"</font>)";
            break;

        case eReadOnlyUnlocked:
            result="<font color=\"#cc0000\">"+NFCTagInfoApplication.getStringById(R.string.read_only)+"</font> (<font color=\"#00cc00\">"+NFCTagInfoApplication.getStringById(R.string.not_locked)+"</font>)";
            break;
            
        case eReadOnlyLocked:
            result="<font color=\"#cc0000\">"+NFCTagInfoApplication.getStringById(R.string.read_only)+"</font> (<font color=\"#cc0000\">"+NFCTagInfoApplication.getStringById(R.string.locked)+"</font>)";
        	break;
            
        // The factory lock gets its own orange so it stands apart from the red used for an
        // ordinary lock.
        case eReadOnlyFactory:
            result="<font color=\"#cc0000\">"+NFCTagInfoApplication.getStringById(R.string.read_only)+"</font> (<font color=\"#ff6500\">"+NFCTagInfoApplication.getStringById(R.string.factory_locked)+"</font>)";
        	break;

        case eReadRestrictedWrite:
        	result="<font color=\"#cc00cc\">"+NFCTagInfoApplication.getStringById(R.string.read)+" / "+NFCTagInfoApplication.getStringById(R.string.restricted_write)+"</font>";
        	break;
        	
        case eWriteOnlyUnlocked:
            result="<font color=\"#6565ff\">"+NFCTagInfoApplication.getStringById(R.string.write_only)+"</font> (<font color=\"#00cc00\">"+NFCTagInfoApplication.getStringById(R.string.not_locked)+"</font>)";
        	break;
        	
        case eWriteOnlyLocked:
            result="<font color=\"#6565ff\">"+NFCTagInfoApplication.getStringById(R.string.write_only)+"</font> (<font color=\"#cc0000\">"+NFCTagInfoApplication.getStringById(R.string.locked)+"</font>)";
        	break;
        	
        case eNoAccessLocked:
            result="<font color=\"#cc0000\">"+NFCTagInfoApplication.getStringById(R.string.no_access)+"</font> (<font color=\"#cc0000\">"+NFCTagInfoApplication.getStringById(R.string.locked)+"</font>)";
        	break;
        	
        case eNoAccess:
            result="<font color=\"#cc0000\">"+NFCTagInfoApplication.getStringById(R.string.no_access)+"</font>";
        	break;
        	
        case eNotApplicable:
            result="<font color=\"#999999\">"+NFCTagInfoApplication.getStringById(R.string.not_applicable)+"</font>";
        	break;

        default:
            result="<font color=\"#999999\">"+NFCTagInfoApplication.getStringById(R.string.unknown)+"</font>";
        	break;
        }
        
        return result;
	}
    /**
     * Produces fixed English text that is not localized. Values with no case here, such as partial
     * write with lock state, restricted write and not applicable, return null. The HTML variant
     * covers those values.
     */
    public static String describeAccess(AccessRights access) {
    	String result=null;
    	switch (access) {
    	case eWriteableUnlocked:
    		result="read, write, unlocked"; break;
    	case eWriteableLocked:
    		result="read, write, locked"; break;
    	case eWriteablePartial:
    		result="read, partial-write"; break;
    	case eReadOnlyUnlocked:
    		result="read, no-write, unlocked"; break;
    	case eReadOnlyLocked:
    		result="read, no-write, locked"; break;
    	case eReadOnlyFactory:
    		result="read, no-write, factory-locked"; break;
    	case eWriteOnlyUnlocked:
    		result="no-read, write, unlocked"; break;
    	case eWriteOnlyLocked:
    		result="no-read, write, locked"; break;
    	case eNoAccessLocked:
    		result="no-read, no-write, locked"; break;
    	case eNoAccess:
    		result="no-access"; break;
    	default:
    		break;
    	}
    	
    	return result;
    }
}
