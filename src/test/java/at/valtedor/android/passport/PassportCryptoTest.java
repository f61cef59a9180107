/*
 * Steps through BAC: the key seed from MRZ data, the derived keys, and the MUTUAL AUTHENTICATE
 * cryptograms and MACs. It then wraps SELECT and READ BINARY commands and checks the MACs of their
 * answers. The send sequence counter is shared by all commands and rises by one for each command
 * and each response, so the tests pass ssc + 1 through ssc + 6 in order.
 */
package at.valtedor.android.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;
import standin.Phone;

/** Basic Access Control and secure messaging against the worked example of ICAO Doc 9303 part 11, appendix D. */
@RunWith(RobolectricTestRunner.class)
public class PassportCryptoTest {
	private static String hex(byte[] data) {
		// Vectors are written in upper case, so the output is converted to match.
		return HexCodec.toHex(data).toUpperCase();
	}

	private static byte[] bytes(String hex) {
		return HexCodec.fromHex(hex);
	}

	/** The data objects of a protected response, as SecureChannel parses them. */
	private static ArrayList<Tlv> objects(String hex) {
		// Splits a response into its data objects, each parsed from the bytes the previous one
		// leaves. One object is always added before the check, so the input must hold at least
		// one.
		ArrayList<Tlv> list = new ArrayList<>();
		for (Tlv tlv = new Tlv(bytes(hex)); ; tlv = new Tlv(tlv.getRemaining())) {
			list.add(tlv);
			if (!tlv.hasRemaining())
				return list;
		}
	}

	@Test
	public void basicAccessControlKeysAndMutualAuthentication() {
		new Phone(true);
		// MRZ information L898902C<369080619406236: the check digits 3, 1 and 6 are the record's own
		byte[] seed = new MrzRecord("L898902C<", new GregorianCalendar(1969, 7, 6), new GregorianCalendar(1994, 5, 23)).getKeyHash();
		assertEquals("239AB9CB282DAF66231DC5A4DF6BFBAE", hex(seed));
		// The same seed gives the encryption key with COUNTER_1 and the MAC key with COUNTER_2.
		byte[] kEnc = PassportCrypto.deriveKey(seed, PassportCrypto.COUNTER_1);
		byte[] kMac = PassportCrypto.deriveKey(seed, PassportCrypto.COUNTER_2);
		assertEquals("AB94FDECF2674FDFB9B391F85D7F76F2", hex(kEnc));
		assertEquals("7962D9ECE03D1ACD4C76089DCE131543", hex(kMac));
		// MUTUAL AUTHENTICATE: RND.IFD || RND.ICC || K.IFD encrypted and MACed
		byte[] eIfd = PassportCrypto.tdesEncryptCbc(kEnc, bytes("781723860C06C2264608F919887022120B795240CB7049B01C19B33E32804F0B"), true);
		assertEquals("72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F2", hex(eIfd));
		assertEquals("5F1448EEA8AD90A7", hex(PassportCrypto.computeMac(kMac, eIfd)));
		// the chip's answer: its MAC, then RND.ICC || RND.IFD || K.ICC
		byte[] eIcc = bytes("46B9342A41396CD7386BF5803104D7CEDC122B9132139BAF2EEDC94EE178534F");
		assertEquals("2F2D235D074D7449", hex(PassportCrypto.computeMac(kMac, eIcc)));
		// The chip's plaintext swaps the two randoms and ends with its own K.ICC.
		assertEquals("4608F91988702212781723860C06C2260B4F80323EB3191CB04970CB4052790B", hex(PassportCrypto.tdesDecryptCbc(kEnc, eIcc)));
		// session keys from K.IFD xor K.ICC, send sequence counter from the randoms
		assertEquals("979EC13B1CBFE9DCD01AB0FED307EAE5", hex(PassportCrypto.deriveKey(bytes("0036D272F5C350ACAC50C3F572D23600"), PassportCrypto.COUNTER_1)));
		assertEquals("F1CB1F1FB5ADF208806B89DC579DC1F8", hex(PassportCrypto.deriveKey(bytes("0036D272F5C350ACAC50C3F572D23600"), PassportCrypto.COUNTER_2)));
		// Takes the last four bytes of each random: 88702212 from RND.ICC, then 0C06C226 from
		// RND.IFD.
		assertEquals("887022120C06C226", PassportCrypto.combineToBigInteger(bytes("4608F91988702212"), bytes("781723860C06C226")).toString(16).toUpperCase());
	}

	@Test
	public void secureMessagingWrapsCommandsAndUnwrapsAnswers() {
		new Phone(true);
		byte[] ksEnc = bytes("979EC13B1CBFE9DCD01AB0FED307EAE5");
		byte[] ksMac = bytes("F1CB1F1FB5ADF208806B89DC579DC1F8");
		BigInteger ssc = new BigInteger("887022120C06C226", 16);
		// SELECT EF.COM
		assertEquals("0CA4020C158709016375432908C044F68E08BF8B92D635FF24F800", hex(PassportCrypto.buildSecureApdu(ksEnc, ksMac,
				ssc.add(BigInteger.valueOf(1)), (byte) 0, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, bytes("011E"), 0)));
		assertTrue(PassportCrypto.verifyMac(ksMac, objects("990290008E08FA855A5D4C50A8ED"), ssc.add(BigInteger.valueOf(2))));
		// Changing one MAC byte, or using the wrong counter value, makes verification fail.
		assertFalse(PassportCrypto.verifyMac(ksMac, objects("990290008E08FA855A5D4C50A8EE"), ssc.add(BigInteger.valueOf(2))));
		assertFalse(PassportCrypto.verifyMac(ksMac, objects("990290008E08FA855A5D4C50A8ED"), ssc.add(BigInteger.valueOf(3))));
		// READ BINARY of the first four bytes
		assertEquals("0CB000000D9701048E08ED6705417E96BA5500", hex(PassportCrypto.buildSecureApdu(ksEnc, ksMac,
				ssc.add(BigInteger.valueOf(3)), (byte) 0x0C, (byte) 0xB0, (byte) 0, (byte) 0, new byte[0], 4)));
		ArrayList<Tlv> answer = objects("8709019FF0EC34F9922651990290008E08AD55CC17140B2DED");
		assertTrue(PassportCrypto.verifyMac(ksMac, answer, ssc.add(BigInteger.valueOf(4))));
		// The first object is the 87 cryptogram, and decrypting it gives exactly the four bytes
		// requested.
		assertEquals("60145F01", hex(new DecryptedData(answer.get(0).getValue(), ksEnc).getData()));
		// READ BINARY of the remaining 18 bytes from offset 4
		assertEquals("0CB000040D9701128E082EA28A70F3C7B53500", hex(PassportCrypto.buildSecureApdu(ksEnc, ksMac,
				ssc.add(BigInteger.valueOf(5)), (byte) 0x0C, (byte) 0xB0, (byte) 0, (byte) 4, new byte[0], 18)));
		answer = objects("871901FB9235F4E4037F2327DCC8964F1F9B8C30F42C8E2FFF224A990290008E08C8B2787EAEA07D74");
		assertTrue(PassportCrypto.verifyMac(ksMac, answer, ssc.add(BigInteger.valueOf(6))));
		// The 18 decrypted bytes complete the file after its first four.
		assertEquals("04303130365F36063034303030305C026175", hex(new DecryptedData(answer.get(0).getValue(), ksEnc).getData()));
	}
}
