/*
 * Lists the tag encoding schemes that TagUriEncoder.toUri picks from a tag's first byte; the two
 * eRFU values cover header bytes with no listed scheme.
 */
package at.valtedor.common;

public enum EpcScheme
{
   eUnprogrammed,
   eRFU, // an RFU scheme with a basic header
   eRFUExtendedHeader, // an RFU scheme with extended header
   eADIvar,
   eCPI96,
   eCPIvar,
   eDOD64, // Department of Defense ID, 64-bit
   eUSDOD96,
   eGDTI96,
   eGDTI113,
   eGIAI64,
   eGIAI96,
   eGIAI202,
   eGID96,
   eGRAI64,
   eGRAI96,
   eGRAI170,
   eGSRN96,
   eSGLN64,
   eSGLN96,
   eSGLN195,
   eSGTIN64,
   eSGTIN96,
   eSGTIN198,
   eSSCC64,
   eSSCC96,
}
