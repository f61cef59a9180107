/*
 * Stand-in plumbing: Robolectric's own IsoDep shadow answers transceive from a canned queue. This
 * empty shadow (listed in src/test/resources/robolectric.properties) replaces it, so the real
 * IsoDep code talks to the stand-in card.
 */
package standin;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

@Implements(IsoDep.class)
public class IsoDepShadow {
}
