/*
 * Probes one application on a card through a CardChannel and keeps what it finds for display.
 * Static helpers turn key numbers and authentication modes into localized labels. The constructor
 * names the application from the registry and the directory table, then selects it with command
 * 0x5A, and stops there if the select reports status 0xA0 or -1. Otherwise it authenticates with
 * the given key, reads the key settings (0x45) and one key version per declared key (0x64), lists
 * the file IDs (0x6F) and builds a FileInfo for each. Failures of these later commands are
 * swallowed, which leaves the matching fields at their defaults, and the getters return only what
 * the constructor stored.
 */
package at.valtedor.android.desfire;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.appid.DirectoryEntry;
import at.valtedor.common.HexCodec;

public class CardInfo
{
    /**
     * Gathers the 13 application IDs defined in CardType into one array.
     */
    public static final byte[][] knownAids =
        new byte[][]
        {
            CardType.LEGIC_AID, CardType.OYSTER_AID,
            CardType.NORTIC_ISSUER_AID, CardType.NORTIC_TRANSPORT_AID,
            CardType.NOL_AID, CardType.PINGPING_AID,
            CardType.PINGPING_AID_0, CardType.PINGPING_AID_1,
            CardType.PINGPING_AID_2, CardType.NDEF_AID,
            CardType.ORCA_AID, CardType.CLIPPER_AID,
            CardType.GENERAL_ISSUER_AID
        };

    /**
     * Read-only view of the registry, keyed by the uppercase hex string the constructor builds
     * from the aid.
     */
    public static final java.util.Map applications =
        java.util.Collections.unmodifiableMap(new ApplicationRegistry());

    /**
     * Turns a key number into a localized label. Key 0 gets the master-key label, 14 and 15 get
     * their own texts, 1 to 13 are shown as a plain key number and any other number as unknown.
     */
    public static String describeKeyNumber(int keyNo)
    {
        String keyNumberString;

        if(keyNo == 0)
        {
            keyNumberString =
                NFCTagInfoApplication.getStringById(R.string.authenticate_key) + " " +
                keyNo + " (" + NFCTagInfoApplication.getStringById(R.string.Application_master_key) + ")";
        }
        else if(keyNo == 14)
        {
            keyNumberString =
                NFCTagInfoApplication.getStringById(R.string.authenticate_key_to_be_changed);
        }
        else if(keyNo == 15)
        {
            keyNumberString =
                NFCTagInfoApplication.getStringById(R.string.keys_are_frozen);
        }
        else if(keyNo < 0 || keyNo > 15)
        {
            // Example: -1 gives the unknown label followed by " (-1)".
            keyNumberString =
                NFCTagInfoApplication.getStringById(R.string.unknown) +
                " (" + keyNo + ")";
        }
        else
        {
            keyNumberString =
                NFCTagInfoApplication.getStringById(R.string.authenticate_key) + " " + keyNo;
        }

        return keyNumberString;
    }

    /**
     * Wraps the text from describeKeyNumber in a font color, with one color for 14, one for 15 and
     * one for 0 to 13. Numbers outside 0 to 15 come back without markup.
     */
    public static String describeKeyNumberHtml(int keyNo)
    {
        String keyNumberString = describeKeyNumber(keyNo);
        if(keyNo == 14)
        {
            keyNumberString = "<font color=\"#6666ff\">" + keyNumberString + "</font>";
        }
        else if(keyNo == 15)
        {
            keyNumberString = "<font color=\"#cc0000\">" + keyNumberString + "</font>";
        }
        else if(keyNo >= 0 && keyNo < 15)
        {
            keyNumberString = "<font color=\"#33ffff\">" + keyNumberString + "</font>";
        }

        return keyNumberString;
    }

    /**
     * Takes the two-bit mode read from the second key-settings byte. 0 is legacy DES/3DES, 1 is
     * ISO DES/3DES and 2 is AES, while 3 or any other value gets the unknown label with the
     * number.
     */
    public static String describeAuthMode(int cryptMode)
    {
        String authMode;

        if(cryptMode == 0)
        {
            authMode =
                NFCTagInfoApplication.getStringById(R.string.DES_3DES_legacy_authentication_mode);
        }
        else if(cryptMode == 1)
        {
            authMode =
                NFCTagInfoApplication.getStringById(R.string.DES_3DES_ISO_authentication_mode);
        }
        else if(cryptMode == 2)
        {
            authMode =
                NFCTagInfoApplication.getStringById(R.string.AES_authentication_mode);
        }
        else
        {
            authMode =
                NFCTagInfoApplication.getStringById(R.string.unknown) +
                " (" + cryptMode + ")";
        }

        return authMode;
    }

    /**
     * Every command after the select is sent only when the select did not clear valid. The aid
     * must not be null.
     */
    public CardInfo(CardChannel cc, byte[] aid, byte[] key)
    {
        keySettingsKnown = false;

        // Keeps exactly three bytes, so a shorter aid is padded with zero bytes and a longer one
        // is cut. appIdHex is built from the full aid instead.
        aidBytes = java.util.Arrays.copyOf(aid, 3);

        // This uppercase string is the key for the registry lookup and for both directory lookups
        // below.
        appIdHex = HexCodec.toReversedHex(aid).toUpperCase();
        ApplicationInfo info = (ApplicationInfo)applications.get(appIdHex);
        if(info != null)
        {
            description = info.name;
        }
        else
        {
            // Unknown IDs get an empty description so the directory fallback below can test it
            // with isEmpty.
            description = "";
        }

        // Only when all three bytes are 0xff is the group looked up under "00".
        if(aidBytes[2] == (byte)0xff &&
          aidBytes[1] == (byte)0xff &&
          aidBytes[0] == (byte)0xff)
        {
            group = (String)DirectoryEntry.APP_NAMES.get("00");
            if(group == null)
            {
                group = "";
            }
        }
        else if((aidBytes[2] & 0xf0) == 0xf0)
        {
            group = "";
            if(description.isEmpty())
            {
                description = (String)DirectoryEntry.APP_NAMES.get(appIdHex.substring(1, 5));
                if(description == null)
                {
                    description = "";
                }
            }
            // Example: for "F21030" the group key is "21".
            group = (String)DirectoryEntry.APP_NAMES.get(appIdHex.substring(1, 3));
            if(group == null)
            {
                group = "";
            }
        }
        else
        {
            // Every other ID has no group.
            group = "";
        }

        // Only status 0xA0 or -1 from the select clears valid. Any other status or any other
        // exception still lets probing go on.
        valid = true;
        try
        {
            cc.sendCommand((byte)0x5a, aid);
        }
        catch(CardException ex)
        {
            if(ex.getCode() == (byte)0xa0)
            {
                valid = false;
            }
            else if(ex.getCode() == (byte)0xffffffff)
            {
                valid = false;
            }
        }
        catch(Exception ex)
        {
        }

        if(valid)
        {
            // A failed authentication is recorded rather than raised, and the key settings, key
            // versions and file list are still requested.
            boolean auth = cc.authenticate(key);
            if(auth)
            {
                // 0 marks that the given key was accepted, and -1 that it was not.
                currentKey = 0;
                keyType = CardChannel.keyTypeFor(key, cc.getAuthType());
                // The copy means later changes to the caller's key array do not reach keyData.
                keyData = java.util.Arrays.copyOf(key, key.length);
            }
            else
            {
                currentKey = -1;
                keyType = KeyType.eKeyTypeNone;
                keyData = null;
            }

            byte[] keySettings = null;
            try
            {
                keySettings = cc.sendCommand((byte)0x45, null);
            }
            catch(Exception e)
            {
            }
            if(keySettings != null)
            {
                // Only a two-byte reply is used. The first byte holds access flags and the
                // change-key number, and the second holds the key count and the auth mode.
                if(keySettings.length == 2)
                {
                    keySettingsKnown = true;
                    // Example: with byte 0x2B, configChangeable and masterKeyChangeable are true,
                    // masterKeyRequiredForCreateDelete is true, masterKeyRequiredForList is false,
                    // and changeKeyAccess is 2.
                    configChangeable = (keySettings[0] & 8) == 8;
                    // These two flags are true when their bit is clear, the opposite of the flags
                    // on either side.
                    masterKeyRequiredForCreateDelete = (keySettings[0] & 4) != 4;
                    masterKeyRequiredForList = (keySettings[0] & 2) != 2;
                    masterKeyChangeable = (keySettings[0] & 1) == 1;
                    // The mask after the shift removes sign extension, so (byte)0xE0 still gives
                    // 14.
                    changeKeyAccess = (keySettings[0] >>> 4) & 0x0f;
                    // Example: byte 0x85 gives declaredKeyCount 5 and authMode (0x80 >>> 6) = 2.
                    declaredKeyCount = keySettings[1] & 0x0f;
                    authMode = (keySettings[1] & 0xc0) >>> 6;

                    // A version that cannot be read stays 0, so 0 can mean version 0 or no answer.
                    keyVersions = new int[declaredKeyCount];
                    for(int keyNo = 0; keyNo < declaredKeyCount; keyNo++)
                    {
                        byte[] keyVersionRaw = null;
                        try
                        {
                            keyVersionRaw = cc.sendCommand((byte) 0x64,
                                new byte[]{(byte) (keyNo & 0xff)});
                        }
                        catch(Exception ex)
                        {
                        }

                        if(keyVersionRaw != null)
                        {
                            if(keyVersionRaw.length == 1)
                            {
                                // Masked so the byte reads as 0 to 255.
                                keyVersions[keyNo] = (int)keyVersionRaw[0] & 0xff;
                            }
                        }
                    }
                }
            }

            byte[] fileIds = null;
            try
            {
                // An empty listing is kept as it is, so no IDs are tried and files ends up empty.
                fileIds = cc.sendCommand((byte)0x6f, null);
            }
            catch(Exception ex)
            {
            }

            // This is passed to FileInfo.createFile, so it can tell a listed ID from one that was only
            // tried.
            boolean fileIdsGuessed;
            if(fileIds == null)
            {
                // the file IDs could not be listed, so all 16 possible IDs are tried
                fileIds = new byte[16];
                for(int i = 0; i < fileIds.length; i++)
                {
                    fileIds[i] = (byte)(i & 0xff);
                }
                fileIdsGuessed = true;
            }
            else
            {
                fileIdsGuessed = false;
            }

            // Each ID is passed as a one-byte array. A null from createFile drops that ID, so the
            // list keeps the fileIds order without gaps.
            files = new java.util.ArrayList();
            for(int i = 0; i < fileIds.length; i++)
            {
                FileInfo file = FileInfo.createFile(cc,
                    java.util.Arrays.copyOfRange(fileIds, i, i+1),
                    fileIdsGuessed, info);
                if(file != null)
                {
                    files.add(file);
                }
            }
        }
    }

    public final boolean isValid()
    {
        return valid;
    }

    public final byte[] getAid()
    {
        // Returns the stored array itself.
        return aidBytes;
    }

    public final String getAppIdHex()
    {
        return appIdHex;
    }

    /**
     * Returns -1 for out-of-range numbers. It also returns -1 for every number when the key
     * settings were not read, because declaredKeyCount is then 0.
     */
    public final int getKeyVersion(int keyNo)
    {
        int keyVersion;

        if(keyNo < 0 || keyNo >= declaredKeyCount)
        {
            keyVersion = -1;
        }
        else
        {
            keyVersion = keyVersions[keyNo];
        }

        return keyVersion;
    }

    public final String getDescription()
    {
        return description;
    }

    public final FileInfo getFile(int index)
    {
        FileInfo file;

        // files is still null when the select cleared valid. That case and an index out of range
        // both give null.
        if(files == null || index < 0 || index >= files.size())
        {
            file = null;
        }
        else
        {
            file = (FileInfo)files.get(index);
        }

        return file;
    }

    public final String getGroup()
    {
        return group;
    }

    public final boolean hasKeyData()
    {
        return keyData != null;
    }

    public final int getCurrentKey()
    {
        return currentKey;
    }

    /**
     * Builds the key bytes in hex followed by the key-type label in parentheses.
     */
    public final String getKeyTypeDescription()
    {
        String keyDescription = HexCodec.toHex(keyData) + " (";
        switch(keyType)
        {
            case eKeyTypeDES:
                keyDescription += NFCTagInfoApplication.getStringById(R.string.DES);
                break;
            case eKeyType3DES2K:
                keyDescription += NFCTagInfoApplication.getStringById(R.string._3DES_2keys);
                break;
            case eKeyType3DES3K:
                keyDescription += NFCTagInfoApplication.getStringById(R.string._3DES_3keys);
                break;
            case eKeyTypeAES:
                keyDescription += NFCTagInfoApplication.getStringById(R.string.AES);
                break;
            default:
                keyDescription += NFCTagInfoApplication.getStringById(R.string.unknown);
                break;
        }
        keyDescription += ")";

        return keyDescription;
    }

    /**
     * When this is false, the settings getters below return their defaults, false or 0.
     */
    public final boolean hasKeySettings()
    {
        return keySettingsKnown;
    }

    public final boolean isConfigChangeable()
    {
        return configChangeable;
    }

    public final boolean isMasterKeyRequiredForCreateDelete()
    {
        return masterKeyRequiredForCreateDelete;
    }

    public final boolean isMasterKeyRequiredForList()
    {
        return masterKeyRequiredForList;
    }

    public final boolean isMasterKeyChangeable()
    {
        return masterKeyChangeable;
    }

    /**
     * 0 to 15, taken from the high four bits of the first settings byte.
     */
    public int getChangeKeyAccess()
    {
        return changeKeyAccess;
    }

    /**
     * 0 to 3, to be passed to describeAuthMode for a label.
     */
    public final int getAuthMode()
    {
        return authMode;
    }

    /**
     * The key count taken from the key settings.
     */
    public final int getDeclaredKeyCount()
    {
        return declaredKeyCount;
    }

    public final int getFileCount()
    {
        int count;
        if(files == null)
        {
            count = 0;
        }
        else
        {
            count = files.size();
        }

        return count;
    }

    private boolean valid;

    private byte[] aidBytes;
    private String appIdHex;
    private String description;
    private String group;

    private boolean keySettingsKnown;
    /**
     * Indexed by key number, and created only when two-byte key settings were read.
     */
    private int keyVersions[];
    private int currentKey;
    private KeyType keyType;
    /**
     * Copy of the key used, or null when authentication failed or was never tried.
     */
    private byte[] keyData;
    private int authMode;
    private int changeKeyAccess;
    private boolean configChangeable;
    private boolean masterKeyRequiredForCreateDelete;
    private boolean masterKeyRequiredForList;
    private boolean masterKeyChangeable;
    private int declaredKeyCount;

    /**
     * Stays null when the application could not be selected.
     */
    private java.util.ArrayList files;
}
