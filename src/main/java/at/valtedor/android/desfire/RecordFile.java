/*
 * Reads all records of a record file from the card once, at construction, with command 0xBB, and
 * keeps them split by record size. The constructor hands the file's metadata to FileInfo, sends
 * the read and cuts the reply into recordCount slices, and getRecord serves those slices
 * afterward. When the read fails or returns too few bytes, writable is set false and getRecord
 * hands out zero-filled arrays of recordSize bytes instead.
 */
package at.valtedor.android.desfire;

import at.valtedor.common.ByteArrayUtils;

public final class RecordFile
extends FileInfo
{
    protected RecordFile(CardChannel cc, byte[] fileNo,
        int fileType, int fileCom, int rawAccessRights, int fileSize,
        int recordSize, int maxRecordCount, int recordCount, ApplicationInfo info)
    {
        super(fileNo, fileType, fileCom, rawAccessRights, fileSize, info);

        this.recordSize = recordSize;
        this.maxRecordCount = maxRecordCount;
        this.recordCount = recordCount;

        // An array of recordCount empty slots. A negative count would throw here.
        records = new byte[this.recordCount][];
        if(this.recordCount > 0)
        {
            byte[] data = null;

            try
            {
                byte[] cmd = ByteArrayUtils.concatArrays(fileNo,
                    new byte[]{0, 0, 0}, new byte[]{0, 0, 0});
                data = cc.sendCommand((byte)0xbb, cmd, fileCom);
            }
            catch(Exception exc)
            {
            }

            // The reply must hold at least recordCount times recordSize bytes, and bytes past that
            // are ignored. The check uses the recordSize that was passed in, even when fileSize is
            // -1.
            if(data != null && data.length >= this.recordCount * this.recordSize)
            {
                writable = true;

                // When the size is unknown (-1), the reply is split evenly into the records.
                if(fileSize == -1)
                {
                    // Example: 3 records and a 100-byte reply give recordSize 33, and the last
                    // byte falls in no record.
                    this.recordSize = data.length / this.recordCount;
                    setSize(data.length);
                }

                for(int recordNo = 0; recordNo < this.recordCount; recordNo++)
                {
                    records[recordNo] = java.util.Arrays.copyOfRange(
                        data,
                        this.recordSize * recordNo,
                        this.recordSize * (recordNo+1));
                }
            }
            else
            {
                writable = false;
            }
        }
        else
        {
            // With no records there is nothing to read, so the file counts as writable with an
            // empty record array.
            writable = true;
        }
    }

    public final int getRecordSize()
    {
        return recordSize;
    }

    public final byte[] getRecord(int index)
    {
        byte[] record;
        if(writable == false || index < 0 || index >= recordCount)
        {
            // Out-of-range indexes and unread files both get a new zero-filled array.
            record = new byte[recordSize];
        }
        else
        {
            // Returns the stored record array itself.
            record = records[index];
        }
        return record;
    }

    public final int getMaxRecordCount()
    {
        return maxRecordCount;
    }

    public final int getRecordCount()
    {
        return recordCount;
    }

    private int recordSize;
    private int maxRecordCount;
    private int recordCount;
    private byte[][] records;

}
