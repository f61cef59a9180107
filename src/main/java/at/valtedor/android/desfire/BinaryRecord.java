/*
 * Reads a whole binary file at construction by sending command 0xBD in the file's commMode, with
 * the file id and two three-byte zero fields. A reply at least fileSize long is cut to fileSize
 * and sets writable true.
 */
package at.valtedor.android.desfire;

import at.valtedor.common.ByteArrayUtils;

import java.util.Arrays;

public final class BinaryRecord extends FileInfo
{
	private byte[] data;
	protected BinaryRecord(CardChannel channel, byte[] id, int fileType, int commMode, int accessRights, int fileSize, ApplicationInfo app)
	{
		super(id, fileType, commMode, accessRights, fileSize, app);

		byte[] result=null;
		try
		{
			result=channel.sendCommand((byte)0xBD, ByteArrayUtils.concatArrays(id, new byte[] { 0x00, 0x00, 0x00 }, new byte[] { 0x00, 0x00, 0x00 }), commMode);
		}
		catch (Exception ignore) {}
		// A fileSize of -1 accepts a reply of any length and takes the size from it. A swallowed
		// exception or a short reply leaves data empty and writable false.
		if ((result!=null) && (result.length>=fileSize))
		{
			super.writable=true;
			if (fileSize==-1)
			{
				fileSize=result.length;
				super.setSize(fileSize);
			}
			data=Arrays.copyOf(result, fileSize);
		}
		else
		{
			super.writable=false;
			data=new byte[0];
		}
	}

	public final byte[] getData() { return data; }
}
