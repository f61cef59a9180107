/*
 * Stand-in plumbing, not a shadow of behaviour: Robolectric's own shadow of BasicTagTechnology keeps
 * connect/close as a flag and never reaches the tag. This empty shadow (listed in
 * src/test/resources/robolectric.properties) replaces it, so the real android.nfc.tech code runs
 * against the stand-in tag.
 */
package standin;

import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class TechShadow {
}
