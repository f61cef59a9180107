/*
 * Checks TagUriEncoder.toUri on bytes from HexCodec.fromHex: known encodings must give their exact
 * tag URI, and input it cannot turn into one must give null.
 */
package at.valtedor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** EPC binary encodings turned into EPC tag URIs (GS1 Tag Data Standard), as an NFC Barcode's payload shows them. */
public class TagUriEncoderTest {

	/** SGTIN-96, CPI-96 in two partitions (the part reference fills the 51 bits after the header fields with the company prefix), SGTIN-198 with escaped serial characters. */
	@Test
	public void tagUris() {
		// The serial 6789 is 0x1A85, the last two bytes of the input.
		assertEquals("urn:epc:tag:sgtin-96:3.0614141.812345.6789", TagUriEncoder.toUri(HexCodec.fromHex("3074257BF7194E4000001A85")));
		assertEquals("urn:epc:tag:cpi-96:0.0614141.5678.12345", TagUriEncoder.toUri(HexCodec.fromHex("3C14257BF4000B1700003039")));
		assertEquals("urn:epc:tag:cpi-96:1.012345.123456789.7", TagUriEncoder.toUri(HexCodec.fromHex("3C380C0E43ADE68A80000007")));
		assertEquals("urn:epc:tag:sgtin-198:3.0614141.812345.A%2F1%3Fx",
				TagUriEncoder.toUri(HexCodec.fromHex("3674257BF7194E60AF62FFC000000000000000000000000000000000")));
		// Eight bytes, fewer than the twelve of a 96-bit encoding, must give null.
		assertNull(TagUriEncoder.toUri(HexCodec.fromHex("3074257BF7194E40")));
		assertNull(TagUriEncoder.toUri(HexCodec.fromHex("000000000000000000000000")));
	}
}
