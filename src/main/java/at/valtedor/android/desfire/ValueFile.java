/*
 * Reads a value file's current value from the card at construction with command 0x6C, and keeps it
 * with the limits passed in from the file settings. The first four bytes of the reply are decoded
 * as a signed 32-bit little-endian number. A failed or short reply leaves the value at 0 and
 * writable false. The describe methods override FileInfo and return localized labels for the read,
 * write and read-write cases.
 */
package at.valtedor.android.desfire;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;

public final class ValueFile
extends FileInfo
{
    protected ValueFile(CardChannel cc, byte[] fileNo,
        int fileType, int fileCom, int rawAccessRights, int fileSize,
        int lowerLimit, int upperLimit, int limitedCredit, boolean limitedCreditEnabled,
        ApplicationInfo info)
    {
        super(fileNo, fileType, fileCom, rawAccessRights, fileSize, info);

        // The lower limit is kept as valueLimit and the upper limit as maxValue.
        this.valueLimit = lowerLimit;
        this.maxValue = upperLimit;
        this.limitedCreditLimit = limitedCredit;
        this.limitedCreditEnabled = limitedCreditEnabled;

        byte[] data = null;

        try
        {
            data = cc.sendCommand((byte)0x6c, fileNo, fileCom);
        }
        catch(Exception exc)
        {
        }

        if(data != null && data.length >= 4)
        {
            writable = true;
            // An unknown size (-1) is set to the reply length, which can be more than 4.
            if(fileSize == -1)
            {
                setSize(data.length);
            }
            // little-endian 32-bit value
            currentValue =
                ((int)data[0] & 0xff) << 0 |
                ((int)data[1] & 0xff) << 8 |
                ((int)data[2] & 0xff) << 16|
                ((int)data[3] & 0xff) << 24;
        }
        else
        {
            writable = false;
            currentValue = 0;
        }
    }

    public final int getValueLimit()
    {
        return valueLimit;
    }

    @Override
    public final String describeRead()
    {
        return NFCTagInfoApplication.getStringById(R.string.GetValue_Debit);
    }

    @Override
    public final String describeWrite()
    {
        return NFCTagInfoApplication.getStringById(R.string.GetValue_Debit_LimitedCredit);
    }

    @Override
    public final String describeReadWrite()
    {
        return NFCTagInfoApplication.getStringById(R.string.GetValue_Debit_LimitedCredit_Credit);
    }

    public final int getMaxValue()
    {
        return maxValue;
    }

    public final boolean isLimitedCreditEnabled()
    {
        return limitedCreditEnabled;
    }

    public final int getLimitedCreditLimit()
    {
        return limitedCreditLimit;
    }

    public final int getCurrentValue()
    {
        return currentValue;
    }

    private int valueLimit;
    private int maxValue;
    private int limitedCreditLimit;
    private boolean limitedCreditEnabled;
    private int currentValue;
}
