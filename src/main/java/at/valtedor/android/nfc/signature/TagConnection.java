/*
 * Sends raw commands to a tag through either a MifareUltralight or an NfcA object. Each public
 * constructor sets exactly one of them, and the copy constructor shares the other instance's
 * objects. Checked exceptions from the platform calls, such as IOException, are rethrown unchanged
 * through sneakyThrow, so callers get them without a throws clause. connect must run before the
 * transceive-based commands readPage, selectSector and answersAuthenticate; isReadable runs the
 * whole connect, read and close cycle itself.
 */
package at.valtedor.android.nfc.signature;

import android.nfc.TagLostException;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;

import java.io.IOException;

public class TagConnection
{
	private MifareUltralight ultralight;
	private NfcA nfcA;

	public TagConnection(MifareUltralight mul)
	{
		ultralight = mul;
		nfcA = null;
	}

	public TagConnection(NfcA na)
	{
		ultralight = null;
		nfcA = na;
	}

	protected TagConnection(TagConnection other)
	{
		ultralight = other.ultralight;
		nfcA = other.nfcA;
	}

	public static boolean isReadable(TagConnection tagConnection)
	{
		// True only when page 0 reads back exactly 16 bytes; any exception gives false, and the
		// connection is closed in every case, with close errors ignored.
		boolean ret = false;
		try {
			tagConnection.connect();
			byte[] pageData = tagConnection.readPage(0);
			if (pageData != null && pageData.length == 16) {
				ret = true;
			}
		}
		catch (Exception ex) {
			ret = false;
		}
		finally {
			try {
				tagConnection.close();
			}
			catch (Exception ex2) {
				// Nothing
			}
		}
		return ret;
	}

	public final byte[] transceive(byte[] data)
	{
		try {
			byte[] ret = null;
			if (ultralight != null) {
				ret = ultralight.transceive(data);
			}
			else if (nfcA != null) {
				ret = nfcA.transceive(data);
			}
			else {
				// With neither object set, this IOException also leaves through sneakyThrow
				// without being wrapped.
				throw new IOException("No connector object");
			}
			return ret;
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public final byte[] getUid()
	{
		// Null when neither object is set.
		byte[] ret = null;
		if (ultralight != null) {
			ret = ultralight.getTag().getId();
		}
		else if (nfcA != null) {
			ret = nfcA.getTag().getId();
		}
		return ret;
	}

	public final byte[] readPage(int page) throws TagLostException
	{
		try {
			byte[] ret = null;

			// The page travels in one byte of this 2-byte command, so only pages 0 to 255 are
			// accepted. A one-byte reply with bits 0x02 and 0x08 both clear counts as a NAK and
			// leaves ret null.
			if (page < 0 || page >= 256) {
				throw new IndexOutOfBoundsException("page out of bounds: " + page);
			}
			else {
				byte[] readPageCmd = new byte[] {0x30, (byte)page};
				byte[] resp = transceive(readPageCmd);
				if (resp == null) {
					throw new TagLostException();
				}
				else if (resp.length != 1 || (resp[0] & 0x0a) != 0) { // Not Nak
					ret = resp;
				}
			}
			return ret;
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public final int getType()
	{
		// -1 when backed by NfcA, since only MifareUltralight reports a type here.
		int ret = -1;
		if (ultralight != null) {
			ret = ultralight.getType();
		}
		return ret;
	}

	/**
	 * SECTOR_SELECT: sends 0xc2 0xff, then the sector followed by three zero bytes. Reports the
	 * sector selected when the second step answers without a NAK or throws. A NAK to the first
	 * step gives false.
	 */
	public final boolean selectSector(int sector) throws TagLostException
	{
		try {
			boolean ret = false;
			// The sector must be 0 to 254; a negative sector or one of 255 or more throws
			// IndexOutOfBoundsException.
			if (sector >= 0 && sector < 255) {
				byte[] pwReqCmd = new byte[] {(byte)sector, 0, 0, 0};
				byte[] resp = transceive(new byte[] {(byte)0xc2, (byte)0xff});
				if (resp == null) {
					throw new TagLostException();
				}
				else if (resp.length != 1 || (resp[0] & 0x0a) != 0) { // Not Nak
					try {
						resp = transceive(pwReqCmd);
						if (resp == null) {
							throw new TagLostException();
						}
						else if (resp.length != 1 || (resp[0] & 0x0a) != 0) { // Not Nak
							ret = true;
						}
					}
					catch (Exception ex) {
						ret = true;
					}
				}
			}
			else {
				throw new IndexOutOfBoundsException("sector out of bounds: " + sector);
			}
			return ret;
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public final boolean isConnected()
	{
		boolean ret = false;
		// Exceptions from the platform are swallowed and read as not connected.
		try {
			if (ultralight != null) {
				ret = ultralight.isConnected();
			}
			else if (nfcA != null) {
				ret = nfcA.isConnected();
			}
		}
		catch (Exception ex) {
			// Nothing
		}
		return ret;
	}

	public final void connect()
	{
		try {
			if (ultralight != null) {
				ultralight.connect();
			}
			else if (nfcA != null) {
				nfcA.connect();
			}
			else {
				throw new IOException("No connector object");
			}
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public final void close()
	{
		try {
			if (ultralight != null) {
				ultralight.close();
			}
			else if (nfcA != null) {
				nfcA.close();
			}
			else {
				throw new IOException("No connector object");
			}
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public final void reconnect()
	{
		// Close errors are ignored so that connect still runs; errors from connect propagate.
		try {
			this.close();
		}
		catch (Exception ex) {
			// Nothing
		}
		this.connect();
	}

	public final boolean answersAuthenticate()
	{
		boolean ret = false;
		try {
			// True only for a reply longer than one byte whose first byte is 0xaf. Any exception,
			// including a lost tag, triggers a reconnect attempt whose own errors are ignored, and
			// the result stays false.
			byte[] resp = transceive(new byte[] {0x1a, 0x00});
			if (resp != null && resp.length > 1 && resp[0] == (byte)0xaf) {
				ret = true;
			}
		}
		catch (Exception ex) {
			try {
				this.reconnect();
			}
			catch (Exception ex1) {
				// Nothing
			}
		}

		return ret;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
		throws T
	{
		// T is inferred as RuntimeException at each call site, so no throws clause is needed
		// there; the cast is erased and the original exception object is thrown as is. The
		// RuntimeException return type lets callers write throw sneakyThrow(ex), so the compiler
		// sees that the path ends.
		throw (T) thrown;
	}
}
