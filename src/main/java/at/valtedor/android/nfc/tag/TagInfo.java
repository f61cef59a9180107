/*
 * Builds, in one constructor pass, everything shown about a discovered NFC tag: a labelled hex
 * identifier, the tag's technology list as text, a primary RF type name, and one helper object for
 * each supported Android technology the tag exposes. The constructor probes each technology class
 * in turn and stores what it finds; a helper that reports a lost tag or failed communication sets
 * a shared protected flag. No setters exist, so after construction the object is read through its
 * getters: hasX reports whether a helper was built, and getSummary and getDescription join helper
 * names into display text.
 */
package at.valtedor.android.nfc.tag;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.felica.FeliCaCard;
import at.valtedor.android.nfc.signature.TagConnection;
import at.valtedor.common.HexCodec;

public final class TagInfo
{
  private byte[] uid;
  /**
   * This default is always replaced in the constructor, either by the first matching technology in
   * the loop or by the unknown-type fallback.
   */
  private String uidLabel = NFCTagInfoApplication.getStringById(R.string.UID);
  /**
   * Usually plain hex of uid, but byte-reversed for NfcV and recomputed when a Type 1 read
   * replaces uid.
   */
  private String uidHex;
  private String[] techList;
  private String typeName;
  private String techListText;

  private NdefTagInfo ndefInfo = null;
  private MifareClassicInfo mifareClassicInfo = null;
  private Type3Tag felicaTag = null;
  private TagMemory ultralightInfo = null;
  private TagMemoryReader type1Tag = null;
  private NfcATagInfo nfcAInfo = null;
  private ByteArrayPair nfcBInfo = null;
  private FeliCaTagInfo nfcFInfo = null;
  private NfcVTagInfo nfcVInfo = null;
  private IsoTagInfo isoDepInfo = null;
  private BarcodeInfo barcodeInfo = null;
  /**
   * Set by the constructor when any technology helper reports a lost tag or failed communication,
   * or when the FeliCa info reports isAllReadable.
   */
  private boolean protectedData = false;
  private boolean readable = true;
  private boolean randomUid = false;

  /**
   * Create tag information for the discovered tag.
   *
   * @param tag unique tag ID and technology information.
   * @param ndefMessage the NDEF information.
   * @param credentials the credential information.
   */
  public TagInfo(Tag tag, NdefMessage[] ndefMessage, CardCredentials credentials)
  {
    // A null tag gives an empty id and tech list, which lands in the tag == null branch below
    // because the single-zero-byte check needs a length of 1.
    uid = (tag != null)?tag.getId():new byte[0];
    uidHex = HexCodec.toHex(uid);
    this.techList = (tag != null)?tag.getTechList():new String[0];
    this.techListText = "";
    this.typeName = "";
    // Joins every technology name with ",\n" into techListText, while typeName and uidLabel come
    // only from the first entry that matches a known RF type. For example, [IsoDep, NfcA, Ndef]
    // yields the type A name and three lines of text.
    for (int i = 0; i < techList.length; ++i)
    {
      if (i != 0)
      {
        this.techListText = this.techListText + ",\n";
      }
      this.techListText = this.techListText + techList[i];
      if (this.typeName.length() == 0)
      {
        if (techList[i].equals(NfcA.class.getName()))
        {
          typeName = NFCTagInfoApplication.getStringById(R.string.rf_technology_type_a);
          // Four-byte ids get the NUID label, others the UID label, and both are suffixed with the
          // length, so a 7-byte id gives the UID string followed by "[7]".
          uidLabel = NFCTagInfoApplication.getStringById((uid.length == 4)?R.string.NUID:R.string.UID) + "[" + uid.length + "]";
        }
        else if (techList[i].equals(NfcB.class.getName()))
        {
          typeName = NFCTagInfoApplication.getStringById(R.string.rf_technology_type_b);
          uidLabel = NFCTagInfoApplication.getStringById(R.string.PUPI);
        }
        else if (techList[i].equals(NfcF.class.getName()))
        {
          typeName = NFCTagInfoApplication.getStringById(R.string.rf_technology_type_f);
          uidLabel = NFCTagInfoApplication.getStringById(R.string.NFCID2);
        }
        else if (techList[i].equals(NfcV.class.getName()))
        {
          typeName = NFCTagInfoApplication.getStringById(R.string.rf_technology_type_v);
          uidLabel = NFCTagInfoApplication.getStringById(R.string.UID);
          // NfcV identifiers are displayed in reversed byte order.
          uidHex = HexCodec.toReversedHex(uid);
        }
        else if (techList[i].equals("android.nfc.tech.NfcBarcode"))
        {
          typeName = NFCTagInfoApplication.getStringById(R.string.rf_technology_type_barcode);
          uidLabel = NFCTagInfoApplication.getStringById(R.string.Code);
        }
      }
    }
    if (typeName.length() == 0)
    {
      typeName = NFCTagInfoApplication.getStringById(R.string.rf_technology_unknown);
      uidLabel = NFCTagInfoApplication.getStringById(R.string.UID);
    }

    // A tag with no technologies and a one-byte zero id is marked unreadable, and only the NDEF
    // messages passed in by the caller are kept.
    if ((techList.length == 0) && (uid.length == 1) && (uid[0] == 0x00))
    {
      this.typeName = "";
      this.uidLabel = "";
      this.readable = false;

      ndefInfo = new NdefTagInfo(ndefMessage);
    }
    else if (tag == null)
    {
      this.typeName = "";
      this.uidLabel = "";
      this.readable = false;

      ndefInfo = new NdefTagInfo(ndefMessage);
    }
    else if ((techList.length == 0) && (uid.length == 16 || uid.length == 32) && ((uid[0] & ~0x7f) == -128))
    {
      this.typeName = NFCTagInfoApplication.getStringById(R.string.rf_technology_type_barcode);
      this.uidLabel = NFCTagInfoApplication.getStringById(R.string.Code);

      barcodeInfo = new BarcodeInfo(new BarcodeTag(tag));
    }
    else
    {
      // Each technology below is probed on its own, so a single tag can fill several helpers at
      // once.
      Ndef ndef = Ndef.get(tag);
      if (ndef != null)
      {
        ndefInfo = new NdefTagInfo(ndef);
      }
      else
      {
        ndefInfo = null;
      }

      BarcodeTag barcodeTag = BarcodeTag.newIfBarcode(tag);
      if (barcodeTag != null)
      {
        barcodeInfo = new BarcodeInfo(barcodeTag);
      }
      else
      {
        barcodeInfo = null;
      }

      MifareClassic mfClassic = null;
      // Any exception from the lookup is swallowed, leaving the helper null so probing of the
      // other technologies continues.
      try { mfClassic = MifareClassic.get(tag); } catch (Exception e) { }
      if (mfClassic != null)
      {
        mifareClassicInfo = new MifareClassicInfo(mfClassic, credentials);
        if (mifareClassicInfo.isTagLost())
        {
          protectedData = true;
        }
      }
      else
      {
        mifareClassicInfo = null;
      }

      MifareUltralight mfUltralight = null;
      try { mfUltralight = MifareUltralight.get(tag); } catch (Exception e) { }
      if (mfUltralight != null)
      {
        // forTag can return null, which is why the lost-tag check guards against it.
        ultralightInfo = TagMemory.forTag(new TagConnection(mfUltralight));
        if (ultralightInfo != null && ultralightInfo.isTagLost())
        {
          protectedData = true;
        }
      }
      else
      {
        ultralightInfo = null;
      }

      // The NfcA type decides which extra memory read runs. The Type 2 branches run only when the
      // Ultralight path built nothing, and the Classic fallback runs only when no MifareClassic
      // helper exists and the device reports no MIFARE support.
      NfcA nfcA = NfcA.get(tag);
      if (nfcA != null)
      {
        nfcAInfo = new NfcATagInfo(nfcA, uid);

        TagType type = nfcAInfo.getType();
        if (type == TagType.eType1)
        {
          type1Tag = new TagMemoryReader(nfcA);
          // Type 1 replaces uid with the id read from tag memory, so the chip name, hex and length
          // label are all refreshed from it.
          uid = type1Tag.getUid();
          nfcAInfo.lookupChipName(uid);
          uidHex = HexCodec.toHex(uid);
          uidLabel = NFCTagInfoApplication.getStringById(R.string.UID) + "[" + uid.length + "]";
        }
        else if ((ultralightInfo == null) && (type == TagType.eType2))
        {
          ultralightInfo = TagMemory.forTag(new TagConnection(nfcA));
          if (ultralightInfo != null && ultralightInfo.isTagLost())
          {
            protectedData = true;
          }
        }
        else if ((ultralightInfo == null) && (type == TagType.eType2Check))
        {
          TagConnection connection = new TagConnection(nfcA);
          // For this type, memory is read only after the connection passes the readability check.
          if (TagConnection.isReadable(connection))
          {
            ultralightInfo = TagMemory.forTag(connection);
            if (ultralightInfo != null && ultralightInfo.isTagLost())
            {
              protectedData = true;
            }
          }
        }
        else if ((mifareClassicInfo == null) && (type == TagType.eMifareClassic) && !MifareClassicInfo.isMifareSupported(NFCTagInfoApplication.getAppContext()))
        {
          mifareClassicInfo = new MifareClassicInfo(nfcA);
        }
      }
      else
      {
        nfcAInfo = null;
      }

      NfcB nfcB = NfcB.get(tag);
      if (nfcB != null)
      {
        // Stores NfcB application data and protocol info as one pair.
        nfcBInfo = new ByteArrayPair(nfcB.getApplicationData(), nfcB.getProtocolInfo());
      }
      else
      {
        nfcBInfo = null;
      }

      NfcF nfcF = NfcF.get(tag);
      if (nfcF != null)
      {
        // Receives the tag's own id rather than uid, which may already have been replaced by a
        // Type 1 read.
        nfcFInfo = new FeliCaTagInfo(nfcF, tag.getId());

        if (nfcFInfo.hasLiteSystem())
        {
          // A Lite system takes precedence over an NDEF system; the card is still told whether
          // NDEF exists.
          felicaTag = new FeliCaCard(nfcF, nfcFInfo.getLiteSystemBlock(), nfcFInfo.hasNdefSystem());
        }
        else if (nfcFInfo.hasNdefSystem())
        {
          felicaTag = new Type3Tag(nfcF, nfcFInfo.getNdefSystemBlock());
        }

        if (nfcFInfo.isAllReadable())
        {
          protectedData = true;
        }
      }
      else
      {
        nfcFInfo = null;
      }

      NfcV nfcV = NfcV.get(tag);
      if (nfcV != null)
      {
        nfcVInfo = new NfcVTagInfo(nfcV);

        if (nfcVInfo.isTagLost())
        {
          protectedData = true;
        }
      }
      else
      {
        nfcVInfo = null;
      }

      IsoDep isoDep = IsoDep.get(tag);
      if (isoDep != null)
      {
        isoDepInfo = new IsoTagInfo(isoDep, credentials);

        if (isoDepInfo.hasCommFailed())
        {
          protectedData = true;
        }
      }
      else
      {
        isoDepInfo = null;
      }

      // Detect randomly generated 4-byte UIDs by their first byte
      if (uid != null && uid.length == 4)
      {
        // When ISO-DEP specific info is present, a first byte of 0x80 marks the id as random;
        // otherwise 0x08 does.
        if (isoDepInfo != null && isoDepInfo.hasSpecificInfo())
        {
          if ((uid[0] & 0xFF) == 0x80)
          {
            randomUid = true;
          }
        }
        else
        {
          if ((uid[0] & 0xFF) == 0x08)
          {
            randomUid = true;
          }
        }
      }
    }
  }

  public final boolean hasNfcV()
  {
    return nfcVInfo != null;
  }

  public final NfcVTagInfo getNfcV()
  {
    return nfcVInfo;
  }

  public final boolean hasBarcode()
  {
    return barcodeInfo != null;
  }

  public final BarcodeInfo getBarcode()
  {
    return barcodeInfo;
  }

  public final boolean hasIsoDep()
  {
    return isoDepInfo != null;
  }

  public final IsoTagInfo getIsoDep()
  {
    return isoDepInfo;
  }

  public final boolean isProtected()
  {
    return protectedData;
  }

  /**
   * False only for the single-zero-byte tag and a null tag.
   */
  public final boolean isReadable()
  {
    return readable;
  }

  public final String getUidLabel()
  {
    return uidLabel;
  }

  public final String getUidHex()
  {
    return uidHex;
  }

  public final boolean isRandomUid()
  {
    return randomUid;
  }

  public final String getTechListText()
  {
    return techListText;
  }

  /**
   * Picks the first available of the NfcA chip name, the NfcV IC manufacturer and the barcode
   * manufacturer, and returns "" when none applies.
   */
  public final String getDescription()
  {
    return hasNfcA() ? nfcAInfo.getChipName() : hasNfcV() ? nfcVInfo.getIcManufacturerName() : hasBarcode() ? barcodeInfo.getManufacturerName() : "";
  }

  /**
   * Appends names in a fixed order, separated by ",\n": ISO-DEP name and its specific type,
   * Ultralight type, MIFARE Classic description, Type 1 name, NfcV IC type, then barcode title.
   * The NfcA type name is used only when nothing else was added; an IsoDep and Ultralight tag
   * gives "isoName,\nultralightType".
   */
  public final String getSummary()
  {
    String summary = "";

    if (hasIsoDep())
    {
      if (!summary.isEmpty())
      {
        summary += ",\n";
      }
      summary += isoDepInfo.getName();
      if (isoDepInfo.hasSpecificInfo())
      {
        if (!summary.isEmpty())
        {
          summary += ",\n";
        }
        summary += isoDepInfo.getSpecificInfo().getTypeName();
      }
    }
    if (hasUltralight())
    {
      if (!summary.isEmpty())
      {
        summary += ",\n";
      }
      summary += ultralightInfo.getTypeName();
    }

    if (hasMifareClassic())
    {
      if (!summary.isEmpty())
      {
        summary += ",\n";
      }
      summary += mifareClassicInfo.getDescription();
    }

    if (hasType1())
    {
      if (!summary.isEmpty())
      {
        summary += ",\n";
      }
      summary += type1Tag.getName();
    }

    if (hasNfcV())
    {
      // Empty NfcV and barcode names are skipped so no stray separator is added.
      String typeName = nfcVInfo.getIcTypeName();
      if (!typeName.isEmpty())
      {
        if (!summary.isEmpty())
        {
          summary += ",\n";
        }
        summary += typeName;
      }
    }

    if (hasBarcode())
    {
      String typeName = barcodeInfo.getTitle();
      if (!typeName.isEmpty())
      {
        if (!summary.isEmpty())
        {
          summary += ",\n";
        }
        summary += typeName;
      }
    }

    // Serves as a fallback, so a plain NfcA tag still gets a non-empty summary.
    if (hasNfcA() && summary.isEmpty())
    {
      summary += nfcAInfo.getTypeName();
    }

    return summary;
  }

  public final String getTypeName()
  {
    return typeName;
  }

  public final boolean hasNdef()
  {
    return ndefInfo != null;
  }

  public final NdefTagInfo getNdef()
  {
    return ndefInfo;
  }

  public final boolean hasMifareClassic()
  {
    return mifareClassicInfo != null;
  }

  public final MifareClassicInfo getMifareClassic()
  {
    return mifareClassicInfo;
  }

  public final boolean hasFelica()
  {
    return felicaTag != null;
  }

  public final Type3Tag getFelica()
  {
    return felicaTag;
  }

  public final boolean hasUltralight()
  {
    return ultralightInfo != null;
  }

  public final TagMemory getUltralight()
  {
    return ultralightInfo;
  }

  public final boolean hasType1()
  {
    return type1Tag != null;
  }

  public final TagMemoryReader getType1()
  {
    return type1Tag;
  }

  public final boolean hasNfcA()
  {
    return nfcAInfo != null;
  }

  public final NfcATagInfo getNfcA()
  {
    return nfcAInfo;
  }

  public final boolean hasNfcB()
  {
    return nfcBInfo != null;
  }

  public final ByteArrayPair getNfcB()
  {
    return nfcBInfo;
  }

  public final boolean hasNfcF()
  {
    return nfcFInfo != null;
  }

  public final FeliCaTagInfo getNfcF()
  {
    return nfcFInfo;
  }
}
