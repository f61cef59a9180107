/*
 * Assembles DG2 facial records from hex pieces and parses them with ImageBlock.parse. The tests
 * check the header text, the image count, and each image's type and bytes. The second case
 * declares a block length that ends before the JPEG end marker.
 */
package at.valtedor.android.passport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.valtedor.common.HexCodec;

/** The facial record of ISO/IEC 19794-5 in DG2: header, image blocks, their image data. */
@RunWith(RobolectricTestRunner.class)
public class ImageBlockTest {
	/** A facial information block (20 bytes, feature points) and image information (12 bytes), then the image. */
	private static String block(int points, int type, String image) {
		// The length field counts the whole block: a 20-byte facial information block, 8 bytes per
		// feature point, 12 bytes of image information, then the image. For block(2, 1,
		// "FF4FFF51AA") this is 32 + 16 + 5 = 53, written 00000035 and followed by the point count
		// 0002.
		StringBuilder out = new StringBuilder(String.format("%08X%04X", 32 + 8 * points + image.length() / 2, points));
		out.append("020304" + "000000" + "0001" + "000000" + "000000");
		// Each feature point adds 8 bytes, as the length above assumes.
		for (int i = 0; i < points; i++)
			out.append("0101001000200000");
		// The image type is the second byte of the image information.
		return out.append(String.format("01%02X006000800102", type)).append("00000000").append(image).toString();
	}

	@Test
	public void facialRecordGivesEachImageWithItsType() {
		String header = "46414300" + "30313000" + "00000000";
		// A 12-byte header, then the number of images (0002), then one block per image.
		ImageBlock record = ImageBlock.parse(HexCodec.fromHex(header + "0002" + block(2, 1, "FF4FFF51AA") + block(0, 0, "FFD8BBFFD9")));
		assertEquals("FAC", record.primaryText);
		assertEquals("010", record.secondaryText);
		assertEquals(2, record.entries.length);
		assertEquals(1, record.entries[0].imageType);
		assertArrayEquals(HexCodec.fromHex("FF4FFF51AA"), record.entries[0].imageData);
		assertEquals(0, record.entries[1].imageType);
		assertArrayEquals(HexCodec.fromHex("FFD8BBFFD9"), record.entries[1].imageData);
		assertFalse(record.entries[1].jpegExceedsSize);
		// a last JPEG whose block length stops short of its end marker is taken whole, and flagged
		ImageBlock cut = ImageBlock.parse(HexCodec.fromHex(header + "0001" + block(0, 0, "FFD8BB") + "FFD9"));
		assertArrayEquals(HexCodec.fromHex("FFD8BBFFD9"), cut.entries[0].imageData);
		assertTrue(cut.entries[0].jpegExceedsSize);
	}
}
