/*
 * Rebuilds a Java-serialized object from text in which each byte is written as two characters. A
 * null or empty string yields null. Any other string goes through decodeBytes and one readObject
 * call, and IO and class-lookup exceptions are passed on.
 */
package at.valtedor.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public final class ObjectDecoder
{
   public static Object deserialize(final String str_data) throws IOException,
                                                                  ClassNotFoundException
   {
      Object converted;
      ObjectInputStream ois;
      ByteArrayInputStream bais;
      byte[] data;

      converted = null;

      if ((str_data != null) && (str_data.length() != 0))
      {
         data = decodeBytes(str_data);
         bais = new ByteArrayInputStream(data);
         ois = new ObjectInputStream(bais);
         converted = ois.readObject();
      }
      return converted;
   }

   private static byte[] decodeBytes (final String data_str)
   {
      byte[] data;
      char inp;

      data = new byte[data_str.length() / 2];
      for (int i = 0; i < data_str.length(); i+=2)
      {
         inp = data_str.charAt(i);
         // Each character's distance from 'a' is one nibble: the first of a pair gives the high
         // four bits and the second is added as the low four.
         data[i/2] = (byte) ((inp - (char) 0x61) << 4);
         inp = data_str.charAt(i + 1);
         data[i/2] = (byte) ((inp - (char) 0x61) + data[i/2]);
      }

      return data;
   }
}
