/*
 * Serializable pair of a name and an arbitrary value, read through final getters.
 */
package at.valtedor.common;

import java.io.Serializable;

public final class NameValuePair implements Serializable
{
   private String name;
   private Object value;

   public final String getName()
   {
      return name;
   }

   public final Object getValue()
   {
      return value;
   }
}
