/*
 * Joins byte arrays end to end into one new array, taking them from an ArrayList or a varargs
 * list. Each method makes two passes: the first sums the lengths of the non-null entries to size
 * the result, and the second copies them in order with System.arraycopy. Null entries are skipped,
 * and an input of nothing or only nulls yields a zero-length array. List elements are cast to
 * byte[]. concatLimited also caps the result at maxlen bytes.
 */
package at.valtedor.common;

import java.util.ArrayList;

public final class ByteArrayUtils
{
   public static byte[] concatLimited(int maxlen, ArrayList arrays)
   {
      byte[] concat_buf;
      byte[] current_array;
      int total_len, i;

      total_len = 0;

      // compute total length
      for (i = 0; i < arrays.size(); i++)
      {
         current_array = (byte[]) arrays.get(i);
         if (current_array != null)
         {
            total_len += current_array.length;
            // Summing stops once the cap is met. For example, lengths 3 and 4 with maxlen 5 reach
            // a total of 7, which is clamped to 5.
            if (total_len >= maxlen)
            {
               total_len = maxlen;
               break;
            }
         }
      }

      // concatenate
      concat_buf = new byte[total_len];
      i = 0;
      for (int j = 0; j < arrays.size(); j++)
      {
         current_array = (byte[]) arrays.get(j);
         if (current_array != null)
         {
            // The array that would cross the cap is copied only up to maxlen. With 3 bytes already
            // copied, an array of 4 contributes 2 bytes and the loop ends, exactly filling the
            // 5-byte buffer.
            if ((i + current_array.length) > maxlen)
            {
               System.arraycopy(current_array, 0, concat_buf, i, (maxlen-i));
               break;
            }
            else
            {
               System.arraycopy(current_array, 0, concat_buf, i, current_array.length);
               i += current_array.length;
            }
         }
      }

      return concat_buf;
   }

   public static byte[] concatList(ArrayList arrays)
   {
      byte[] concat_buf;
      byte[] current_array;
      int total_len, i;

      total_len = 0;

      // compute total length
      for (i = 0; i < arrays.size(); i++)
      {
         current_array = (byte[]) arrays.get(i);
         total_len = (current_array!=null)?total_len + current_array.length:total_len;
      }

      // concatenate
      concat_buf = new byte[total_len];
      i = 0;
      for (int j = 0; j < arrays.size(); j++)
      {
         current_array = (byte[]) arrays.get(j);
         if (current_array != null)
         {
            System.arraycopy(current_array, 0, concat_buf, i, current_array.length);
            i += current_array.length;
         }
      }

      return concat_buf;
   }

   public static byte[] concatArrays(byte[] ... arrays)
   {
      byte[] concat_buf;
      int total_len, i;

      total_len = 0;

      // compute total length
      for (i = 0; i < arrays.length; i++)
         total_len = (arrays[i]!=null)?total_len + arrays[i].length:total_len;

      // concatenate
      concat_buf = new byte[total_len];
      i = 0;
      for (int j = 0; j < arrays.length; j++)
      {
         if (arrays[j] != null)
         {
            System.arraycopy(arrays[j], 0, concat_buf, i, arrays[j].length);
            i += arrays[j].length;
         }
      }
      return concat_buf;
   }


}
