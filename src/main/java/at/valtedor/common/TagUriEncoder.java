/*
 * Decodes the binary contents of an EPC tag into a Tag URI of the form
 * urn:epc:tag:<scheme>:<fields>. toUri names the scheme from the header byte and rejects data too
 * short for that scheme. It then emits dot-separated fields, each cut from the bit string at a
 * fixed offset and width. readNumeric renders a bit field as zero-padded decimal, readAlphanumeric
 * unpacks 7-bit characters, and partitionBits sizes the field at bit 14. Bits are counted from the
 * most significant bit of byte 0.
 */
package at.valtedor.common;

import java.math.BigInteger;
import java.util.Arrays;

// Turns binary tag data into a Tag URI; the reverse transformation is not implemented.

public final class TagUriEncoder
{
   /**
    * Maps the 3-bit partition value to the width in bits of the field starting at bit 14. Callers
    * pad that field to 12-partition digits, so partition 5 gives 24 bits shown as 7 digits.
    * Partition 7, or any other value, gives width 0.
    */
   private static int partitionBits(int partition)
   {
      switch (partition)
      {
         case 0:  return 40;
         case 1:  return 37;
         case 2:  return 34;
         case 3:  return 30;
         case 4:  return 27;
         case 5:  return 24;
         case 6:  return 20;
         default: return 0;
      }
   }

   public static String toUri(byte[] tag_data)
   {
      EpcScheme scheme;
      StringBuilder output_buf;
      int bits_len, part;

      // A null or empty array has no header byte to classify, so no URI is produced.
      if ((tag_data == null) || (tag_data.length < 1))
         return null;

      // Any first byte whose top two bits are 10 (0x80 to 0xBF) is SGTIN-64. This test runs before
      // the switch, so those bytes never reach it.
      if ((tag_data[0] & 0xC0) == 0x80)
         scheme = EpcScheme.eSGTIN64;
      else
      {
         // Masking with 0xFF turns the signed byte into 0..255 so that 0xCE and 0xff can match;
         // unlisted bytes fall to eRFU.
         switch(tag_data[0] & 0xFF)
         {
            case 0:
               scheme = EpcScheme.eUnprogrammed;
               break;
            case 0x08:
               scheme = EpcScheme.eSSCC64;
               break;
            case 0x09:
               scheme = EpcScheme.eSGLN64;
               break;
            case 0x0a:
               scheme = EpcScheme.eGRAI64;
               break;
            case 0x0b:
               scheme = EpcScheme.eGIAI64;
               break;
            case 0x2c:
               scheme = EpcScheme.eGDTI96;
               break;
            case 0x2d:
               scheme = EpcScheme.eGSRN96;
               break;
            case 0x2f:
               scheme = EpcScheme.eUSDOD96;
               break;
            case 0x30:
               scheme = EpcScheme.eSGTIN96;
               break;
            case 0x31:
               scheme = EpcScheme.eSSCC96;
               break;
            case 0x32:
               scheme = EpcScheme.eSGLN96;
               break;
            case 0x33:
               scheme = EpcScheme.eGRAI96;
               break;
            case 0x34:
               scheme = EpcScheme.eGIAI96;
               break;
            case 0x35:
               scheme = EpcScheme.eGID96;
               break;
            case 0x36:
               scheme = EpcScheme.eSGTIN198;
               break;
            case 0x37:
               scheme = EpcScheme.eGRAI170;
               break;
            case 0x38:
               scheme = EpcScheme.eGIAI202;
               break;
            case 0x39:
               scheme = EpcScheme.eSGLN195;
               break;
            case 0x3a:
               scheme = EpcScheme.eGDTI113;
               break;
            case 0x3b:
               scheme = EpcScheme.eADIvar;
               break;
            case 0x3c:
               scheme = EpcScheme.eCPI96;
               break;
            case 0x3d:
               scheme = EpcScheme.eCPIvar;
               break;
            case 0xCE:
               scheme = EpcScheme.eDOD64;
               break;
            case 0xff:
               scheme = EpcScheme.eRFUExtendedHeader;
               break;
            default:
               scheme = EpcScheme.eRFU;
               break;
         }
      }
      // Sets the minimum bit length per scheme. eADIvar gets 0 and every unlisted scheme gets -1,
      // so the length check below always passes for them.
      switch (scheme)
      {
         case eDOD64:
         case eGIAI64:
         case eGRAI64:
         case eSGLN64:
         case eSGTIN64:
         case eSSCC64:
            bits_len = 64;
            break;
         case eGDTI96:
         case eGIAI96:
         case eGID96:
         case eGRAI96:
         case eGSRN96:
         case eSGLN96:
         case eSGTIN96:
         case eSSCC96:
         case eUSDOD96:
            bits_len = 96;
            break;
         case eGDTI113:
            bits_len = 113;
            break;
         case eGRAI170:
            bits_len = 170;
            break;
         case eSGLN195:
            bits_len = 195;
            break;
         case eSGTIN198:
            bits_len = 198;
            break;
         case eGIAI202:
            bits_len = 202;
            break;

         case eADIvar:
            bits_len = 0;
            break;
         default:
            bits_len = -1;
            break;
      }
      // For example, an SGTIN-96 header with 11 bytes (88 bits) returns null, and GDTI-113 needs
      // at least 15 bytes (120 bits).
      if ((tag_data.length * 8) < bits_len)
         return null;
      output_buf = new StringBuilder("urn:epc:tag:");
      switch (scheme)
      {
         case eGDTI96:
            output_buf.append("gdti-96:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            // The partition value sits in bits 11 to 13, which are bits 4 to 2 of byte 1. The & 7
            // also drops the byte's sign extension.
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            // This field takes whatever remains of 41 bits after the partition field, so it always
            // ends at bit 55. With part 5 it reads 17 bits from bit 38, padded to 5 digits. With
            // part 0 it is 1 bit padded to 0 digits, so a zero value prints nothing.
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (41-partitionBits(part)), part/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, 55, 41, 1/*fill*/));
            return output_buf.toString();
         case eGIAI96:
            output_buf.append("giai-96:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            // All remaining 82-part bits form one unpadded number ending at bit 96.
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (82-partitionBits(part)), 1/*fill*/));
            return output_buf.toString();
         case eGID96:
            output_buf.append("gid-96:");
            // GID-96 has no filter or partition: it has three fixed fields of 28, 24 and 36 bits
            // starting at bit 8.
            output_buf.append(readNumeric(tag_data, 8, 28, 1/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, 36, 24, 1/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, 60, 36, 1/*fill*/));
            return output_buf.toString();
         case eGRAI96:
            output_buf.append("grai-96:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            // This field ends at bit 58 and is padded to part digits; with part 5 it reads 20 bits
            // from bit 38 as 5 digits.
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (44-partitionBits(part)), part/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, 58, 38, 1/*fill*/));
            return output_buf.toString();
         case eGSRN96:
            output_buf.append("gsrn-96:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            // This field ends at bit 72 and is padded to part+5 digits; with part 5 it reads 34
            // bits from bit 38 as 10 digits.
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (58-partitionBits(part)), (part+5)/*fill*/));
            return output_buf.toString();
         case eSGLN96:
            output_buf.append("sgln-96:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (41-partitionBits(part)), part/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, 55, 41, 1/*fill*/));
            return output_buf.toString();
         case eSGTIN96:
            output_buf.append("sgtin-96:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            // SGTIN pads this field to part+1 digits, one more than GRAI, so part 5 shows its 20
            // bits as 6 digits.
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (44-partitionBits(part)), (part+1)/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, 58, 38, 1/*fill*/));
            return output_buf.toString();
         case eSSCC96:
            output_buf.append("sscc-96:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (58-partitionBits(part)), (part+5)/*fill*/));
            return output_buf.toString();
         case eGDTI113:
            output_buf.append("gdti-113:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (41-partitionBits(part)), part/*fill*/));
            output_buf.append(".");
            output_buf.append(readTrimmedDigits(tag_data));
            return output_buf.toString();
         case eGRAI170:
            output_buf.append("grai-170:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (44-partitionBits(part)), part/*fill*/));
            output_buf.append(".");
            // Reads 16 characters of 7 bits from bit 58, ending at bit 170.
            output_buf.append(readAlphanumeric(tag_data, 58, 112));
            return output_buf.toString();
         case eSGLN195:
            output_buf.append("sgln-195:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (41-partitionBits(part)), part/*fill*/));
            output_buf.append(".");
            output_buf.append(readAlphanumeric(tag_data, 55, 140));
            return output_buf.toString();
         case eSGTIN198:
            output_buf.append("sgtin-198:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (44-partitionBits(part)), (part+1)/*fill*/));
            output_buf.append(".");
            output_buf.append(readAlphanumeric(tag_data, 58, 140));
            return output_buf.toString();
         case eGIAI202:
            output_buf.append("giai-202:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            // Reads (188-part)/7 characters right after the partition field. Part 0 leaves 148
            // bits, which gives 21 characters (147 bits) and one unused bit.
            output_buf.append(readAlphanumeric(tag_data, (14+partitionBits(part)), (188-partitionBits(part))));
            return output_buf.toString();
         case eCPI96:
            output_buf.append("cpi-96:");
            output_buf.append(readNumeric(tag_data, 8, 3, 1/*fill*/));
            output_buf.append(".");
            part = ((tag_data[1] >>> 2) & 7);
            output_buf.append(readNumeric(tag_data, 14, partitionBits(part), (12-part)/*fill*/));
            output_buf.append(".");
            // CPI-96 reads the bits after the partition field as one unpadded number ending at bit
            // 65, then a 31-bit serial up to bit 96.
            output_buf.append(readNumeric(tag_data, (14+partitionBits(part)), (51-partitionBits(part)), 1/*fill*/));
            output_buf.append(".");
            output_buf.append(readNumeric(tag_data, 65, 31, 1/*fill*/));
            return output_buf.toString();
      }

      // the 64-bit schemes, eADIvar, eCPIvar and eUSDOD96 are not decoded

      return null;
   }

   private static String readAlphanumeric(byte[] data, int offset, int len)
   {
      int num_chars;
      byte[] alphanum_data;

      // Only whole 7-bit characters are read. For example, len 140 gives 20 characters, and len
      // 148 gives 21 with one bit left unread.
      num_chars = len / 7;

      alphanum_data = new byte[num_chars];

      // 7-bit characters, most significant bit first, up to the first zero character
      for (int i = 0; i < 7 * num_chars; i++)
         alphanum_data[i / 7] |= ((data[(offset + i) / 8] >>> (7 - (offset + i) % 8)) & 1) << (6 - i % 7);
      int count = 0;
      // The text ends at the first zero character, so trailing zero padding is not printed, and an
      // all-zero field gives an empty string.
      while (count < num_chars && alphanum_data[count] != 0)
         count++;

      // Seven-bit values are all valid ASCII. The % sign is escaped first so that the % signs
      // added by the later replacements are not escaped again.
      return HexCodec.toAscii(Arrays.copyOf(alphanum_data, count)).replace("%", "%25").replace("\"", "%22").replace("&", "%26").replace("/", "%2F").replace("<", "%3C").replace(">", "%3E").replace("?", "%3F");
   }

   /**
    * Reads bits offset to offset+length-1 as an unsigned big-endian number and prints it in
    * decimal, zero-padded to at least numeric_len digits.
    */
   private static String readNumeric(byte[] data, int offset, int length, int numeric_len)
   {
      int array_offset1;
      int array_offset2;
      int first_bit;
      int last_bit;
      int mask_first;
      int mask_last;
      int shift;
      int val;

      // array_offset1 and array_offset2 are the first and last bytes touched. mask_first clears
      // the bits before the field, mask_last clears the bits after it, and shift right-aligns the
      // value. The %8 lets a field that ends on a byte boundary keep its whole last byte with no
      // shift.
      array_offset1 = (offset / 8);
      array_offset2 = ((offset + length - 1) / 8);
      first_bit = (offset % 8);
      last_bit = ((offset + length) % 8);
      mask_first = ((1 << (8-first_bit)) - 1);
      mask_last = (0xFF & (~((1 << ((8-last_bit) % 8)) - 1)));
      shift = ((8-last_bit) % 8);
      // For example, offset 8 and length 3 give both offsets as 1, mask_first 0xFF, mask_last 0xE0
      // and shift 5, so the value is the top three bits of byte 1. mask_first also removes the
      // byte's sign extension.
      if (array_offset2 == array_offset1)
      {
         val = ((data[array_offset1] & mask_first & mask_last) >>> shift);
         return (numeric_len == 0 && val == 0) ? "" : String.format("%0"+numeric_len+"d", val);
      }
      else if(array_offset2 < array_offset1)
         return (numeric_len == 0) ? "" : "0";
      else
      {
         // Multi-byte fields are assembled in a BigInteger: the end bytes are masked, the middle
         // bytes are copied, and signum 1 keeps the top bit from acting as a sign. For example,
         // offset 14 and length 24 span bytes 1 to 4 with mask_first 0x03, mask_last 0xFC and
         // shift 2.
         BigInteger val2;
         byte[] val_buf;

         val_buf = new byte[array_offset2 - array_offset1 + 1];
         val_buf[0] = (byte) (data[array_offset1] & mask_first);
         for(int i = 1; i < (val_buf.length - 1); i++)
            val_buf[i] = data[array_offset1 + i];
         val_buf[val_buf.length - 1] = (byte) (data[array_offset2] & mask_last);
         val2 = (new BigInteger(1, val_buf)).shiftRight(shift);
         return (numeric_len == 0 && BigInteger.ZERO.equals(val2)) ? "" : String.format("%0"+numeric_len+"d", val2);
      }

   }

   // reads the 58-bit serial at bit 55 and drops a leading '1'
   private static String readTrimmedDigits(byte[] data)
   {
      String s;
      // With padding 1 the leading digit is the value's own, so a value of 1000123 returns
      // "000123"; a value not starting with 1 is returned unchanged.
      s = readNumeric(data, 55, 58, 1/*size_hint*/);
      return (s.startsWith("1"))?s.substring(1):s;
   }
}
