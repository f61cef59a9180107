/*
 * Converts between byte arrays and hexadecimal text, and decodes bytes as ASCII, UTF-8 or UTF-16
 * strings. The hex writers emit two lowercase digits per byte, either in array order or last byte
 * first. fromHex reads two digits per byte and writes zero for digits it cannot parse. The text
 * decoders return an empty string instead of throwing.
 */
package at.valtedor.common;

import java.nio.charset.Charset;

public final class HexCodec
{
   public static String toHex(byte[] data)
   {
      String s, str;
      int len;

      str = "";

      if (data != null)
      {

         StringBuilder _builder;

         _builder = new StringBuilder(data.length * 2);
         for (int i = 0; i < data.length; i++)
         {
            // toHexString sign-extends negative bytes, so -128 gives "ffffff80" and only the last
            // two characters are kept. A small value such as 5 gives "5" and is padded to "05".
            s = Integer.toHexString(data[i]);
            len = s.length();
            if (len > 2)
               _builder.append(s.substring(len - 2));
            else
            {
               if (len == 1)
                  _builder.append("0");
               _builder.append(s);
            }
         }

         str = _builder.toString();
      }

      return str;
   }

   public static byte[] fromHex(String data)
   {
      int odd_len;
      byte[] data_bytes;

      // An odd-length string puts its first digit alone in byte 0 and shifts every pair along by
      // one, so "abc" gives {0x0a, (byte) 0xbc}. The input must not be null.
      odd_len = data.length() % 2;
      data_bytes = new byte[(data.length() / 2) + odd_len];

      if (odd_len != 0)
      {
         try
         {
            data_bytes[0] = (byte) (Integer.parseInt(data.substring(0, 1), 16) & 0xF);
         }
         catch (Exception pe)
         {
            data_bytes[0] = (byte) (0 & 0xF);
         }
      }

      for (int i = odd_len; i < data.length(); i += 2)
      {
         try
         {
            data_bytes[(i / 2) + odd_len] = (byte) (Integer.parseInt(data.substring(i, i + 2), 16) & 0xff);
         }
         catch (Exception pe)
         {
            // A pair that is not valid hex becomes 0 rather than failing the whole conversion.
            data_bytes[(i / 2) + odd_len] = (byte) (0 & 0xFF);
         }
      }
      return data_bytes;
   }

   public static String toReversedHex(byte[] data)
   {
      String s, str;
      int len;

      str = "";

      if (data != null)
      {

         StringBuilder _builder;

         _builder = new StringBuilder(data.length * 2);
         // The loop walks from the last byte, so {0x12, 0x34} gives "3412".
         for (int i = (data.length - 1); i >= 0; i--)
         {
            s = Integer.toHexString(data[i]);
            len = s.length();
            if (len > 2)
               _builder.append(s.substring(len - 2));
            else
            {
               if (len == 1)
                  _builder.append("0");
               _builder.append(s);
            }
         }

         str = _builder.toString();
      }

      return str;
   }

   public static String toAscii(byte[] data)
   {
      String result;

      result = "";

      // A null array throws inside the try, and the caught exception leaves the empty result.
      try
      {
         result = new String(data, Charset.forName("US-ASCII"));
      }
      catch (Exception e)
      {
      }

      return result;
   }

   public static String toUtf8(byte[] data)
   {
      String result;

      result = "";

      try
      {
         result = new String(data, Charset.forName("UTF-8"));
      }
      catch (Exception e)
      {
      }

      return result;
   }

   public static String toUtf16(byte[] data)
   {
      String result;

      result = "";

      try
      {
         result = new String(data, Charset.forName("UTF-16"));
      }
      catch (Exception e)
      {
      }

      return result;
   }
}
