/*
 * Wraps a TagConnection and reads pages with a 3-byte command carrying a 16-bit page number; every
 * other method passes straight through to the connection.
 */
package at.valtedor.android.nfc.signature;

import android.nfc.TagLostException;

public final class PageReader
{
	private TagConnection tag;

	public PageReader(TagConnection connection)
	{
		tag = connection;
	}

	public byte[] getUid()
	{
		return tag.getUid();
	}

	public byte[] readPage(int page)
		throws TagLostException
	{
		if (page >= 0 && page < 65536) {
			byte[] readPageCmd = new byte[3];
			readPageCmd[0] = 0x10;
			// The page number goes little-endian, so page 0x0102 sends {0x10, 0x02, 0x01}.
			readPageCmd[1] = (byte) ((page >>> 0) & 0xff);
			readPageCmd[2] = (byte) ((page >>> 8) & 0xff);
			byte[] resp = tag.transceive(readPageCmd);
			if (resp == null) {
				throw new TagLostException();
			}
			else if (resp.length != 1 || (resp[0] & 0x0a) != 0) { // Not Nak
				return resp;
			}
			else {
				return null;
			}
		}
		else {
			throw new IndexOutOfBoundsException("page out of bounds: " + page);
		}
	}

	public int getType()
	{
		return tag.getType();
	}

	public boolean isConnected()
	{
		return tag.isConnected();
	}

	public void connect()
	{
		tag.connect();
	}

	public void close()
	{
		tag.close();
	}
}
