/*
 * Keeps NameValuePair entries in a serializable list. findValue scans from the end, so the latest
 * entry with an equal name wins, and it returns null when none matches.
 */
package at.valtedor.common;

import java.io.Serializable;
import java.util.ArrayList;

public class ValueStore implements Serializable
{

   private ArrayList entries = new ArrayList();

   public final Object findValue(String name)
   {
      Object value;
      NameValuePair entry;

      value = null;
      for (int i = (entries.size()-1); i >= 0; i--)
      {
         entry = (NameValuePair) entries.get(i);
         if (entry.getName().equals(name))
         {
            value = entry.getValue();
            break;
         }
      }

      return value;
   }
}
