package at.valtedor.android.passport;

import at.valtedor.common.Tlv;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provides an abstract elementary file.
 */
public abstract class ElementaryFile {
    /**
     * Creates a new ElementaryFile instance for the specified file name.
     *
     * @param _fileName file name
     * @param _source source descriptor (may be <code>null</code>)
     */
    protected ElementaryFile(String _fileName, String _source) {
        // A file created from a description only has no bytes, so its TLV element list is empty.
        this(_fileName, new byte[0], _source);
    }
    
    /**
     * Creates a new ElementaryFile instance for the specified file name.
     *
     * @param _fileName file name
     * @param _bytes file bytes
     */
    protected ElementaryFile(String _fileName, byte[] _bytes) {
        this(_fileName, _bytes, null);
    }

    /**
     * Creates a new ElementaryFile instance for the specified file name.
     *
     * @param _fileName file name
     * @param _bytes file bytes
     * @param _source source descriptor (may be <code>null</code>)
     */
    private ElementaryFile(String _fileName,
            byte[] _bytes, String _source) {
        // A null name becomes empty, so getFileName never returns null.
        if (_fileName != null) {
            this.fileName = _fileName;
        } else {
            this.fileName = "";
        }
        // The tag and label are looked up in TagConstants.dataGroupInfos by file name. An unknown
        // name gives an empty tag and an empty label.
        DataGroupInfo dgInfo = (DataGroupInfo) TagConstants.dataGroupInfos.get(this.fileName);
        if ((dgInfo != null) && (dgInfo.groupTag != null)) {
            this.fileTag = dgInfo.groupTag;
        } else {
            this.fileTag = new byte[0];
        }
        if ((dgInfo != null) && (dgInfo.groupName != null)) {
            this.fileLabel = dgInfo.groupName;
        } else {
            this.fileLabel = "";
        }
        this.fileSource = _source;
        // The copy keeps later changes to the caller's array away from fileBytes. getFileBytes
        // hands out this copy itself.
        this.fileBytes = Arrays.copyOf(_bytes, _bytes.length);
        // parse TLV data
        Tlv parsedData = new Tlv(_bytes);
        // Children are exposed only if the outer element is valid, carries this file's tag and is
        // constructed. Otherwise the list is empty and subclasses find no fields.
        if (parsedData.isValid() && parsedData.matchesTag(this.fileTag) && parsedData.isConstructed()) {
            this.tlvElements = parsedData.getChildren();
        } else {
            this.tlvElements = new ArrayList();
        }
    }

    /**
     * Obtains the name of this file.
     *
     * @return the file name
     */
    public final String getFileName() {
        return this.fileName;
    }

    /**
     * Obtains the label of this file.
     *
     * @return the file label
     */
    public final String getFileLabel() {
        return this.fileLabel;
    }
    
    /**
     * Obtains the top-level TLV data of this file.
     *
     * @return the tlvElements
     */
    public final ArrayList getTlvElements() {
        // Returns the stored list itself, not a copy.
        return this.tlvElements;
    }

    /**
     * Obtains the raw bytes of this file.
     *
     * @return the raw bytes
     */
    public final byte[] getFileBytes() {
        return this.fileBytes;
    }

    /**
     * Determines whether this file has a source descriptor.
     *
     * @return <code>true</code> if a source descriptor is set
     */
    public final boolean hasSource() {
        return this.fileSource != null;
    }

    /**
     * Obtains the source descriptor.
     *
     * @return the source descriptor or <code>null</code> if none is set
     */
    public final String getSource() {
        return this.fileSource;
    }

    private final String fileName;
    private final String fileLabel;
    private final byte[] fileTag;
    private final String fileSource;
    private final ArrayList tlvElements;
    private final byte[] fileBytes;
}
