/*
 * Checks a tag's originality signature. The constructor rewrites a raw signature (first half r,
 * second half s) into a DER ECDSA sequence, and create supplies the tag UID as the signed data.
 * verify tries each known tag model in turn. For each one, verifyWith picks the model's public key
 * and curve, buildCurveSpec builds and caches the secp128r1 parameters, toPublicKeySpec turns the
 * key bytes into a point, and verifySignature runs NONEwithECDSA over the UID. The combined
 * outcome and the model, key and curve of the latest decided attempt are kept in fields, so the
 * getters only have meaning after verify.
 */
package at.valtedor.android.nfc.signature;

import at.valtedor.common.Tlv;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

public final class OriginalityChecker
{
	// Public key for NXP MIFARE Ultralight EV1 (MF0ULx1) tags
	private static final byte[] MF0ULX1_KEY = new byte[] {4, -112, -109, 59, -36, -42, -23, -101, 78, 37, 94, 61, -91, 83, -119, -88, 39, 86, 78, 17, 113, -114, 1, 114, -110, -6, -14, 50, 38, -87, 102, 20, -72};
	// Public key for NXP NTAG21x tags
	private static final byte[] NTAG21X_KEY = new byte[] {4, 73, 78, 26, 56, 109, 61, 60, -2, 61, -63, 14, 93, -26, -118, 73, -101, 28, 32, 45, -75, -79, 50, 57, 62, -119, -19, 25, -2, 91, -24, -68, 97};
	private static final byte[] derSeparator = new byte[] {(byte)0x00, (byte)0x0E, (byte)0x0D, (byte)0x4D, (byte)0x69, (byte)0x6E, (byte)0x67, (byte)0x68, (byte)0x75, (byte)0x61, (byte)0x51, (byte)0x75, (byte)0x0C, (byte)0xC0, (byte)0x3A, (byte)0x44, (byte)0x73, (byte)0xD0, (byte)0x36, (byte)0x79};

	// ECC secp128r1 - 0x FF FF FF FD FF FF FF FF FF FF FF FF FF FF FF FF
	private static final byte[] curvePrime = new byte[]  {-1, -1, -1, -3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	// ECC secp128r1 - 0x FF FF FF FD FF FF FF FF FF FF FF FF FF FF FF FC
	private static final byte[] curveA = new byte[] {-1, -1, -1, -3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -4};
	// ECC secp128r1 - 0x E8 75 79 C1 10 79 F4 3D D8 24 99 3C 2C EE 5E D3
	private static final byte[] curveB = new byte[] {-24, 117, 121, -63, 16, 121, -12, 61, -40, 36, -103, 60, 44, -18, 94, -45};
	// ECC secp128r1 base point (G) x - 0x 16 1F F7 52 8B 89 9B 2D 0C 28 60 7C A5 2C 5B 86
	private static final byte[] basePointX = new byte[] {22, 31, -9, 82, -117, -119, -101, 45, 12, 40, 96, 124, -91, 44, 91, -122};
	// ECC secp128r1 base point (G) y
	private static final byte[] basePointY = new byte[] {-49, 90, -56, 57, 91, -81, -21, 19, -64, 45, -94, -110, -35, -19, 122, -125};
	// ECC secp128r1 - 0x FF FF FF FE 00 00 00 00 75 A3 0D 1B 90 38 A1 15
	private static final byte[] curveOrder = new byte[] {-1, -1, -1, -2, 0, 0, 0, 0, 117, -93, 13, 27, -112, 56, -95, 21};

	/**
	 * Built on first use by buildCurveSpec and shared by all instances; stays null while no build
	 * has succeeded.
	 */
	private static ECParameterSpec cachedCurveSpec = null;

	/**
	 * Overwritten by each verifyWith call and then by verify with the combined outcome; eUndecided
	 * until verify runs.
	 */
	private VerifyResult result = VerifyResult.eUndecided;
	private byte[] signature;
	/**
	 * publicKey, tagModel and curve stay null until an attempt gives eSuccess or eFailure; after
	 * that they describe the latest such attempt.
	 */
	private byte[] publicKey;
	private TagModel tagModel;
	private Curve curve;
	/**
	 * DER form of signature, or null when the signature is null or shorter than two bytes.
	 */
	private byte[] derSignature;
	/**
	 * The bytes the signature must cover; create fills this with the tag UID.
	 */
	private byte[] signedData;

	private OriginalityChecker(byte[] signature, byte[] signedData)
	{
		// The raw signature is r followed by s; for an odd length r takes the shorter half, so 33
		// bytes give 16 for r and 17 for s.
		if (signature != null && signature.length > 1) {
			int i = 0;
			int signLengthPlain = signature.length;
			// A DER INTEGER is signed, so a half whose first byte has the top bit set gets one
			// extra leading zero. Example: a 32-byte signature starting with 0x9A, with a byte
			// below 0x80 at index 16, gives lengthR 17 and lengthS 16.
			int lengthR = ((signature[i++] & 0x80) == 0) ? (signLengthPlain / 2) : (1 + (signLengthPlain / 2));
			int lengthS = ((signature[signLengthPlain / 2] & 0x80) == 0) ? (signLengthPlain - (signLengthPlain / 2)) : (1 + (signLengthPlain - (signLengthPlain / 2)));

			byte[] lengthRDER = Tlv.encodeLength(lengthR);
			byte[] lengthSDER = Tlv.encodeLength(lengthS);
			// Content length of the outer SEQUENCE: both INTEGER tags, both encoded lengths and
			// both values.
			int lengthDataDER = Tlv.INTEGER_TAG.length + lengthRDER.length + lengthR + Tlv.INTEGER_TAG.length + lengthSDER.length + lengthS;
			byte[] lengthDataDER_enc = Tlv.encodeLength(lengthDataDER);
			byte[] derSig = new byte[Tlv.SEQUENCE_TAG.length + lengthDataDER_enc.length + lengthDataDER];

			i = 0;

			System.arraycopy(Tlv.SEQUENCE_TAG, 0, derSig, i, Tlv.SEQUENCE_TAG.length);
			i += Tlv.SEQUENCE_TAG.length;

			System.arraycopy(lengthDataDER_enc, 0, derSig, i, lengthDataDER_enc.length);
			i += lengthDataDER_enc.length;

			System.arraycopy(Tlv.INTEGER_TAG, 0, derSig, i, Tlv.INTEGER_TAG.length);
			i += Tlv.INTEGER_TAG.length;
			System.arraycopy(lengthRDER, 0, derSig, i, lengthRDER.length);
			i += lengthRDER.length;
			// Pre-writes the pad byte. When no pad is needed, the copy below starts at this same
			// slot and overwrites it. Otherwise the copy starts one byte later and the zero stays
			// as the sign pad.
			derSig[i] = 0x00;
			System.arraycopy(signature, 0, derSig, i + (lengthR - (signLengthPlain / 2)), (signLengthPlain / 2));
			i += lengthR;

			System.arraycopy(Tlv.INTEGER_TAG, 0, derSig, i, Tlv.INTEGER_TAG.length);
			i += Tlv.INTEGER_TAG.length;
			System.arraycopy(lengthSDER, 0, derSig, i, lengthSDER.length);
			i += lengthSDER.length;
			// Same pad handling for s, copied from the second half of the raw signature.
			derSig[i] = 0x00;
			System.arraycopy(signature, (signature.length / 2), derSig, i + (lengthS - (signLengthPlain - (signLengthPlain / 2))), (signLengthPlain - (signLengthPlain / 2)));

			this.derSignature = derSig;
		}
		else {
			this.derSignature = null;
		}
		this.signature = signature;
		this.signedData = signedData;
	}

	/**
	 * The signed data is whatever tag.getUid() returns, so the signature is checked against that
	 * tag's UID.
	 */
	public static OriginalityChecker create(byte[] signature, UltralightEv1Connection tag)
	{
		return new OriginalityChecker(signature, tag.getUid());
	}

	private VerifyResult verifyWith(TagModel tagModel)
	{
		byte[] publicKey;
		Curve curve;

		// A model with no key here yields a null key and eNone. That leaves curveSpec null, so
		// toPublicKeySpec returns null.
		switch (tagModel) {
			case eNXP_MF0ULx1_2013:
				publicKey = OriginalityChecker.MF0ULX1_KEY;
				curve = Curve.eSECP128r1;
				break;
			case eNXP_NTAG21x_2013:
				publicKey = OriginalityChecker.NTAG21X_KEY;
				curve = Curve.eSECP128r1;
				break;
			default:
				publicKey = null;
				curve = Curve.eNone;
				break;
		}

		ECParameterSpec curveSpec = null;
		switch (curve) {
			case eSECP128r1:
				curveSpec = OriginalityChecker.buildCurveSpec();
				break;
		}

		VerifyResult ret = OriginalityChecker.verifySignature(OriginalityChecker.toPublicKeySpec(publicKey, curveSpec), this.derSignature, this.signedData);
		this.result = ret;

		// An eUndecided attempt leaves the model, key and curve of an earlier decided attempt in
		// place.
		if (ret != VerifyResult.eUndecided) {
			this.tagModel = tagModel;
			this.publicKey = publicKey;
			this.curve = curve;
		}

		return ret;
	}

	private static VerifyResult verifySignature(ECPublicKeySpec key, byte[] derSignature, byte[] data)
	{
		KeyFactory kf = null;
		try {
			// Falls back to the name "ECDSA" when "EC" is not available; if both fail, the result
			// is eUndecided.
			kf = KeyFactory.getInstance("EC");
		}
		catch (Exception ex1) {
			try {
				kf = KeyFactory.getInstance("ECDSA");
			}
			catch (Exception ex2) {
				kf = null;
			}
		}

		if (kf != null) {
			Signature sg = null;
			try {
				// NONEwithECDSA verifies the given bytes without hashing them first, so the UID
				// bytes themselves are what the signature covers.
				sg = Signature.getInstance("NONEwithECDSA");
			}
			catch (Exception ex) {
				sg = null;
			}

			if (sg != null) {
				try {
					// A key that cannot be built ends as eUndecided, not eFailure.
					sg.initVerify(kf.generatePublic(key));
				}
				catch (Exception ex) {
					return VerifyResult.eUndecided;
				}

				// Once a key is in place, a false verify or any exception during update or verify
				// counts as eFailure.
				try {
					sg.update(data);
					if (sg.verify(derSignature)) {
						return VerifyResult.eSuccess;
					}
				}
				catch (Exception ex) {
					// Nothing
				}

				return VerifyResult.eFailure;
			}
		}

		return VerifyResult.eUndecided;
	}

	private static ECPublicKeySpec toPublicKeySpec(byte[] publicKey, ECParameterSpec spec)
	{
		// Accepts only an uncompressed point: a 0x04 prefix followed by x and y of equal length,
		// so the total length is odd. The 33-byte keys here give x from bytes 1 to 16 and y from
		// bytes 17 to 32.
		if (spec != null && publicKey != null && publicKey.length > 1 && publicKey[0] == 0x04 && (publicKey.length % 2) != 0) {
			BigInteger x = new BigInteger(1, Arrays.copyOfRange(publicKey, 1, ((publicKey.length - 1) / 2) + 1));
			BigInteger y = new BigInteger(1, Arrays.copyOfRange(publicKey, ((publicKey.length - 1) / 2) + 1, publicKey.length));

			try {
				ECPoint w = new ECPoint(x, y);
				return new ECPublicKeySpec(w, spec);
			}
			catch (Exception ex) {
				;
			}
		}
		return null;
	}

	private static ECParameterSpec buildCurveSpec()
	{
		ECParameterSpec ret = null;
		if (OriginalityChecker.cachedCurveSpec != null) {
			ret = OriginalityChecker.cachedCurveSpec;
		}
		else {
			try {
				BigInteger a = new BigInteger(1, OriginalityChecker.curveA);
				BigInteger b = new BigInteger(1, OriginalityChecker.curveB);
				BigInteger p = new BigInteger(1, OriginalityChecker.curvePrime);
				ECFieldFp field = new ECFieldFp(p);
				EllipticCurve curve = new EllipticCurve(field, a, b);

				BigInteger gX = new BigInteger(1, OriginalityChecker.basePointX);
				BigInteger gY = new BigInteger(1, OriginalityChecker.basePointY);
				ECPoint basePoint = new ECPoint(gX, gY);

				BigInteger order = new BigInteger(1, OriginalityChecker.curveOrder);

				// The last argument is the cofactor, 1 for this curve.
				ret = new ECParameterSpec(curve, basePoint, order, 1);
			}
			catch (Exception ex) {
				ret = null;
			}
			// A failed build stores null, so each later call tries again.
			OriginalityChecker.cachedCurveSpec = ret;
		}
		return ret;
	}

	public VerifyResult verify()
	{
		// Gives eSuccess if either model verifies, otherwise eFailure if either attempt failed,
		// and eUndecided only when both were undecided. Example: MF0ULx1 fails and NTAG21x
		// succeeds, giving eSuccess with the fields describing NTAG21x. If both fail, the fields
		// also describe NTAG21x, the later attempt.
		VerifyResult ret = VerifyResult.eUndecided;
		// do/while(false) serves as a block that break can leave at the first success.
		do {
			VerifyResult res = this.verifyWith(TagModel.eNXP_MF0ULx1_2013);
			if (res == VerifyResult.eSuccess) {
				ret = VerifyResult.eSuccess;
				break;
			}
			// Use failure if any
			if (ret == VerifyResult.eUndecided) {
				ret = res;
			}

			res = this.verifyWith(TagModel.eNXP_NTAG21x_2013);
			if (res == VerifyResult.eSuccess) {
				ret = VerifyResult.eSuccess;
				break;
			}
			// Use failure if any
			if (ret == VerifyResult.eUndecided) {
				ret = res;
			}
		} while (false);
		// Replaces the result left by the last verifyWith call with the combined one.
		this.result = ret;
		return ret;
	}

	public byte[] getSignature()
	{
		// The raw signature as passed in, not the DER form; may be null.
		return this.signature;
	}

	public byte[] getPublicKey()
	{
		// Returns the class's own key constant for the matched model, not a copy; null before any
		// decided attempt.
		return this.publicKey;
	}

	public String getTagModelName()
	{
		String ret = null;
		// tagModel is null before a decided attempt, and switching on a null enum throws
		// NullPointerException, so call this only after verify gave eSuccess or eFailure.
		switch (this.tagModel) {
			case eNXP_MF0ULx1_2013:
				ret = "NXP MIFARE Ultralight EV1 (MF0ULx1) 2013";
				break;
			case eNXP_NTAG21x_2013:
				ret = "NXP NTAG21x 2013";
				break;
		}
		return ret;
	}

	public String getCurveName()
	{
		String ret = null;
		// Same precondition as getTagModelName: curve is null until an attempt is decided.
		switch (this.curve) {
			case eSECP128r1:
				ret = "secp128r1";
				break;
		}
		return ret;
	}

	public VerifyResult getResult()
	{
		return result;
	}
}
