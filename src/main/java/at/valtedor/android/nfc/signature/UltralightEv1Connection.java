/*
 * Wraps an existing tag connection to send the GET_VERSION (0x60) and READ_CNT (0x39) frames and
 * sort their replies. Both readers treat a null reply as a lost tag and a one-byte NAK as null.
 * They rethrow every failure unchecked through sneakyThrow, so callers catch Exception without a
 * throws clause. answersGetVersion connects, probes and always closes, so it can serve as a type
 * test before UltralightMemory opens the connection again.
 */
package at.valtedor.android.nfc.signature;

import android.nfc.TagLostException;

public final class UltralightEv1Connection extends TagConnection
{
	public UltralightEv1Connection(TagConnection tagConnection)
	{
		super(tagConnection);
	}

	/**
	 * True only if connect succeeds and the version reply is longer than one byte. The connection
	 * is closed in every case.
	 */
	public static boolean answersGetVersion(TagConnection tagConnection)
	{
		boolean ret = true;
		UltralightEv1Connection utag = new UltralightEv1Connection(tagConnection);
		try {
			utag.connect();
			byte[] resp = utag.readVersion();
			// A reply of a single byte that readVersion passed through still counts as no answer.
			if (resp == null || resp.length <= 1) {
				ret = false;
			}
		}
		catch (Exception ex) {
			ret = false;
		}
		finally {
			try {
				utag.close();
			}
			catch (Exception ex2) {
				// Nothing
			}
		}

		return ret;
	}

	/**
	 * A null reply throws TagLostException. A single-byte reply with both 0x0a bits clear counts
	 * as a NAK and gives null.
	 */
	public byte[] readVersion()
	{
		try {
			byte[] ret = null;

			byte[] readPageVerCmd = new byte[] {(byte)0x60};
			byte[] resp = this.transceive(readPageVerCmd);
			if (resp == null) {
				throw new TagLostException();
			}
			else if (resp.length != 1 || (resp[0] & 0x0a) != 0) { // Not Nak
				ret = resp;
			}

			return ret;
		}
		catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * The counter is sent as one byte, so only 0 to 255 are accepted.
	 */
	public byte[] readCounter(int counter)
	{
		try {
			byte[] ret = null;

			if (counter < 0 || counter >= 256) {
				throw new IndexOutOfBoundsException("counter out of bounds: " + counter);
			}
			else {
				// The counter index is the second byte of the frame; the cast is exact because the
				// range was checked above.
				byte[] readCounterCmd = new byte[] {(byte)0x39, (byte)counter};
				byte[] resp = this.transceive(readCounterCmd);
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

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
		throws T
	{
		// T is inferred as RuntimeException at the call sites, so the compiler accepts the throw
		// there while the original exception escapes unchanged; the method never returns normally.
		throw (T) thrown;
	}
}
