/*
 * Returns eight pseudo-random bytes per call from one java.util.Random that is created on the
 * first call and then shared.
 */
package at.valtedor.common;

import java.util.Random;

public final class RandomBytes
{
   private static Random random;

   public static byte[] generate()
   {
      byte[] random_bytes;

      if (random == null)
         random = new Random();

      random_bytes = new byte[8];
      random.nextBytes(random_bytes);

      return random_bytes;
   }
}
