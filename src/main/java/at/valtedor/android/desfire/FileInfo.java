package at.valtedor.android.desfire;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.common.HexCodec;

import java.util.Arrays;

/**
 * File superclass.
 */
public class FileInfo {

    /**
     * Constructor.
     *
     * @param fileId file id
     * @param appInfo application meta data
     *
     */
    private FileInfo(final byte[] fileId, final ApplicationInfo appInfo) {
        // The id bytes are copied, so later changes to the caller's array do not reach this
        // object.
        this.fileId = Arrays.copyOf(fileId, fileId.length);
        this.id = HexCodec.toReversedHex(this.fileId);
        String sid = this.id.toUpperCase();
        // The label is looked up by the id string. With no application info or no entry, it falls
        // back to the empty string, never null.
        if( (appInfo != null) && (appInfo.files != null) ) {
            this.label = (String)appInfo.files.get(sid);
        } 
        if( (this.label == null) ) {
            this.label = "";
        }
        // This is the placeholder for a file whose settings could not be parsed: not valid, not
        // readable, and -1 in every numeric field.
        this.valid = false;
        this.readable = false;
        this.writable = false;
        this.fileType = -1;
        this.commMode = -1;
        this.accessRights = -1;
        this.size = -1;
    }


    /**
     * Constructor.
     * @param fileId file id
     * @param fileType file type
     * @param commMode file communication mode
     * @param accessRights file permissions
     * @param size storage size in bytes
     * @param appInfo application meta data
     *
     */
    protected FileInfo(final byte[] fileId, final int fileType, final int commMode, final int accessRights, final int size, final ApplicationInfo appInfo) {
        this.fileId = Arrays.copyOf(fileId, fileId.length);
        this.id = HexCodec.toReversedHex(this.fileId);
        String sid = this.id.toUpperCase();
        if( (appInfo != null) && (appInfo.files != null) ) {
            this.label = (String)appInfo.files.get(sid);
        } 
        if( (this.label == null) ) {
            this.label = "";
        }
        // Parsed files start valid and readable. Writable stays false unless changed through the
        // protected field.
        this.valid = true;
        this.readable = true;
        this.writable = false;
        this.fileType = fileType;
        this.commMode = commMode;
        this.accessRights = accessRights;
        this.size = size;
    }


    /**
     * Create file object by identifier and fetch content.
     *
     * @param fileId file id
     * @param probe probe file content
     * @param appInfo application meta data
     * @param cardChannel card channel
     * @return file object, or null if probing found no file
     *
     */
    public static FileInfo createFile(final CardChannel cardChannel, final byte[] fileId, final boolean probe, final ApplicationInfo appInfo) {
        // Any failure of the command is swallowed and treated like no response, which leads to
        // probing or a placeholder.
        byte[] data = null;
        try { 
            data = cardChannel.sendCommand((byte)0xf5, fileId); 
        } catch(Exception e) {
        }
        FileInfo file = null;
        if( data != null ) {
            final int fileType = data[0]&0xff;
            final int commMode = data[1]&0xff;
            // Multi-byte fields are little-endian. For example, bytes 12 E0 give access rights
            // 0xE012, whose top nibble 0xE (14) is the read key.
            final int accessRights = (data[2]&0xff)<<0 | (data[3]&0xff)<<8;
            // Each type is accepted only with its exact response length. Any other type or length
            // yields an invalid placeholder.
            if( ((fileType == 0) || (fileType == 1)) && (data.length == 7) ) {
                // This is a 24-bit size: bytes 20 00 00 give 32.
                final int fileSize = (data[4]&0xff)<<0 | (data[5]&0xff)<<8 | (data[6]&0xff)<<16; // bytes
                file = new BinaryRecord(cardChannel, fileId, fileType, commMode, accessRights, fileSize, appInfo);
            } else if( ((fileType == 3) || (fileType == 4)) && (data.length == 13) ) {
                final int recSize = (data[ 4]&0xff)<<0 | (data[5] &0xff)<<8 | (data[ 6]&0xff)<<16; // bytes
                final int maxNum  = (data[ 7]&0xff)<<0 | (data[8] &0xff)<<8 | (data[ 9]&0xff)<<16; // records
                final int curNum  = (data[10]&0xff)<<0 | (data[11]&0xff)<<8 | (data[12]&0xff)<<16; // records
                // The size counts only the records in use, not the maximum: 32-byte records with 5
                // in use give 160.
                final int fileSize = recSize * curNum; // bytes
                file = new RecordFile(cardChannel, fileId, fileType, commMode, accessRights, fileSize, recSize, maxNum, curNum, appInfo);
            } else if( (fileType == 2) && (data.length == 17) ) {
                final int lower = (data[4]&0xff)<<0 | (data[5]&0xff)<<8 | (data[6]&0xff)<<16 | (data[7]&0xff)<<24;
                final int upper = (data[8]&0xff)<<0 | (data[9]&0xff)<<8 | (data[10]&0xff)<<16 | (data[11]&0xff)<<24;
                final int value = (data[12]&0xff)<<0 | (data[13]&0xff)<<8 | (data[14]&0xff)<<16 | (data[15]&0xff)<<24;
                final boolean free = (data[16]&0xff) != 0;
                // Value files always report a size of 4 bytes.
                file = new ValueFile(cardChannel, fileId, fileType, commMode, accessRights, 4 /* bytes */, lower, upper, value, free, appInfo);
            } else {
                file = new FileInfo(fileId, appInfo);
            }
        } else if( probe ) {
            // With no settings, the file is probed as a data file, then a record file, then a
            // value file. Types 0x100, 0x103 and 0x102 mark probed results so they stay distinct
            // from the reported types 0 to 4.
            file = new BinaryRecord(cardChannel, fileId, 0x100, 0, -1, -1, appInfo);
            if( (! file.isValid()) || (! file.isWritable()) ) {
                file = new RecordFile(cardChannel, fileId, 0x103, 0, -1, -1, -1, 1, 1, appInfo);
                if( (! file.isValid()) || (! file.isWritable()) ) {
                    file = new ValueFile(cardChannel, fileId, 0x102, 0, -1, -1, 0, 0, 0, false, appInfo);
                }
            }
            // A probe counts only if the object ends valid and writable; its readable flag is then
            // cleared. Otherwise null is returned.
            if( (! file.isValid()) || (! file.isWritable()) ) {
                file = null;
            } else {
                file.readable = false;
            }
        } else {
            file = new FileInfo(fileId, appInfo);
        }
        return file;
    }


    /**
     * Return key string for user display.
     *
     * @param num key number
     * @return key string
     */
    public static String describeKey(final int num) {
        // 0 is the application master key, 14 is free access, 15 is no access, and 1 to 13 are
        // numbered keys. Anything else is shown as unknown with its value.
        String key = null;
        if( num == 0 ) {
            key = NFCTagInfoApplication.getStringById(R.string.Key) + " 0 (" + NFCTagInfoApplication.getStringById(R.string.Application_master_key) + ")";
        } else if( num == 14 ) {
            key = NFCTagInfoApplication.getStringById(R.string.Free_access);
        } else if( num == 15 ) {
            key = NFCTagInfoApplication.getStringById(R.string.No_access);
        } else if( (num > 0) && (num < 15) ) {
            key = NFCTagInfoApplication.getStringById(R.string.Key) + " " + num;
        } else {
            key = NFCTagInfoApplication.getStringById(R.string.unknown) + " (" + num + ")";
        }
        return key;
    }


    /**
     * Return color-coded key string for user display.
     *
     * @param num key number
     * @return key string
     */
    public static String describeKeyHtml(final int num) {
        String s = describeKey(num);
        if( num == 14 ) { // free
            s = "<font color=\"#00cc00\">"+s+"</font>";
        } else if( num == 15 ) {
            s = "<font color=\"#cc0000\">"+s+"</font>";
        } else if( (num >= 0) && (num < 15) ) {
            s = "<font color=\"#33ffff\">"+s+"</font>";
        }
        return s;
    }


    /**
     * Return file id bytes.
     *
     * @return file id
     */
    public final byte[] getFileId() {
        // This returns the internal array, not a copy, so changes by the caller alter this object.
        return this.fileId;
    }


    /**
     * Return file id.
     *
     * @return id
     */
    public final String getId() {
        return this.id;
    }


    /**
     * Set file size.
     * @param size new file size
     */
    protected final void setSize(int size) {
        this.size = size;
    }


    /**
     * Return file label.
     *
     * @return label
     */
    public final String getLabel() {
        return this.label;
    }


    /**
     * Return whether this file appears to be legitimate.
     *
     * @return true if this is a valid file
     */
    public final boolean isValid() {
        return this.valid;
    }


    /**
     * Return whether this file can be read.
     *
     * @return true if reading this file appears to succeed
     */
    public final boolean isReadable() {
        return this.readable;
    }


    /**
     * Return whether this file can be written.
     *
     * @return true if writing to this file appears to succeed
     */
    public final boolean isWritable() {
        return this.writable;
    }


    /**
     * Return file type.
     * @return file type
     */
    public final int getFileType() {
        return this.fileType;
    }


    /**
     * Describe file type.
     * @return type description
     */
    public final String describeFileType() {
        String s = null;
        switch( this.fileType ) {
        case 0 : s = NFCTagInfoApplication.getStringById(R.string.Standard_data_file); break;
        case 1 : s = NFCTagInfoApplication.getStringById(R.string.Backup_data_file); break;
        // Probed types share a description with a reported type where one matches.
        case 2 : case 0x102 : s = NFCTagInfoApplication.getStringById(R.string.Value_file_with_backup); break;
        case 3 : s = NFCTagInfoApplication.getStringById(R.string.Linear_record_file_with_backup); break;
        case 4 : s = NFCTagInfoApplication.getStringById(R.string.Cyclic_record_file_with_backup); break;
        case 0x100 : s = NFCTagInfoApplication.getStringById(R.string.Data_file); break;
        case 0x103 : s = NFCTagInfoApplication.getStringById(R.string.Record_file_with_backup); break;
        default : s = NFCTagInfoApplication.getStringById(R.string.Unknown_file) + " (" + this.fileType + ")"; break;
        }
        return s;
    }


    /**
     * Return file communication mode.
     * @return mode
     */
    public final int getCommMode() {
        return this.commMode;
    }


    /**
     * Describe file communication mode.
     * @return mode description
     */
    public final String describeCommMode() {
        String s = null;
        switch( this.commMode ) {
        // Modes 0 and 2 are both shown as plain text.
        case 0 : case 2 : s = NFCTagInfoApplication.getStringById(R.string.Plain_text); break;
        case 1 : s = NFCTagInfoApplication.getStringById(R.string.DES_3DES_AES_MAC); break;
        case 3 : s = NFCTagInfoApplication.getStringById(R.string.DES_3DES_AES_enciphered); break;
        default : s = NFCTagInfoApplication.getStringById(R.string.Unknown_mode) + " (" + this.commMode + ")";
        }
        return s;
    }


    /**
     * Return access rights.
     * @return rights
     */
    public final int getReadAccess() {
        // The read key is bits 12 to 15, write bits 8 to 11, read-write bits 4 to 7, and change
        // bits 0 to 3. With rights of -1 every nibble is 15, so an unparsed file shows no access.
        return (accessRights >>> 12) & 0xf;
    }

    public String describeRead() {
        return NFCTagInfoApplication.getStringById(R.string.Read);
    }


    public final int getWriteAccess() {
        return (accessRights >>> 8) & 0xf;
    }

    public String describeWrite() {
        return NFCTagInfoApplication.getStringById(R.string.Write);
    }


    public final int getReadWriteAccess() {
        return (accessRights >>> 4) & 0xf;
    }

    public String describeReadWrite() {
        return NFCTagInfoApplication.getStringById(R.string.Read_and_write);
    }


    public final int getChangeAccess() {
        return (accessRights >>> 0) & 0xf;
    }


    /**
     * Return data size as reported by the card.
     * @return file size
     */
    public final int getSize() {
        return this.size;
    }


    /**
     * A value of -1 in the numeric fields means unknown.
     */
    private byte[] fileId   = null;
    private String id       = null;
    private String label    = null;
    private boolean valid   = false;
    protected boolean readable = false;
    protected boolean writable = false;
    private int fileType    = -1;
    private int commMode    = -1;
    private int accessRights = -1;
    private int size        = -1;
}
