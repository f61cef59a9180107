/*
 * Stand-in for an ISO 7816-4 smart card with EMV payment applications (EMV Book 1 and 3, Book B
 * for the contactless PPSE). Each DF of the card file is a "df" line (its DF name), an "fci" line
 * (what SELECT returns) and a "gpo" line (the data objects GET PROCESSING OPTIONS returns: a lone
 * 80 object is format 1, anything else is wrapped in template 77; empty for a DF without it);
 * "record SFI NR DATA" lines are the records, each in the ADF whose AFL names its SFI.
 * SELECT by DF name matches partial names as EMV asks of a card (first DF whose name begins with
 * the given bytes); GET PROCESSING OPTIONS checks the PDOL data length; READ RECORD reads a
 * record. Anything else gets the status an ISO 7816 card gives.
 */
package standin;

import java.util.Arrays;
import java.util.List;

public class EmvChip implements StandInTag.Chip {
	private final List<byte[]> names, fcis, gpos, records;
	private int current = -1;

	public EmvChip(StandInTag card) {
		names = card.all("df");
		fcis = card.all("fci");
		gpos = card.all("gpo");
		records = card.all("record");
	}

	@Override
	public byte[] transceive(byte[] cmd, boolean raw) {
		if (cmd.length < 4 || (cmd.length > 5 && cmd.length < 5 + (cmd[4] & 0xff)))
			return sw(null, 0x6700);
		if (cmd[0] != 0x00 && cmd[0] != (byte) 0x80)
			return sw(null, 0x6e00);
		byte[] data = cmd.length > 5 ? Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xff)) : new byte[0];
		switch (cmd[1] & 0xff) {
		case 0xa4:
			// P2 is not looked at. A SELECT asking for the next occurrence (P2 02) gets the first
			// matching DF again here, where an EMV card moves on to the next one.
			for (int i = 0; cmd[2] == 0x04 && i < names.size(); i++)
				if (names.get(i).length >= data.length && Arrays.equals(Arrays.copyOf(names.get(i), data.length), data)) {
					current = i;
					return sw(fcis.get(i), 0x9000);
				}
			return sw(null, 0x6a82);
		case 0xa8: {
			byte[] gpo = current < 0 ? null : gpos.get(current);
			if (gpo == null || gpo.length == 0)
				return sw(null, 0x6985);
			byte[] pdol = find(fcis.get(current), 0x9f38);
			int length = 0;
			for (int i = 0; pdol != null && i < pdol.length; i += tagLength(pdol, i) + 1)
				length += pdol[i + tagLength(pdol, i)] & 0xff;
			if (data.length < 2 || data[0] != (byte) 0x83 || (data[1] & 0xff) != length || data.length != length + 2)
				return sw(null, 0x6700);
			if (gpo[0] == (byte) 0x80 && (gpo[1] & 0xff) + 2 == gpo.length)
				return sw(gpo, 0x9000);
			byte[] out = new byte[gpo.length + 2];
			out[0] = 0x77;
			out[1] = (byte) gpo.length;
			System.arraycopy(gpo, 0, out, 2, gpo.length);
			return sw(out, 0x9000);
		}
		case 0xb2: {
			int sfi = (cmd[3] & 0xff) >>> 3;
			if ((cmd[3] & 0x07) != 0x04)
				return sw(null, 0x6a86);
			byte[] afl = current < 0 ? null : afl(gpos.get(current));
			boolean owned = false;
			for (int i = 0; afl != null && i + 4 <= afl.length; i += 4)
				owned |= (afl[i] & 0xff) >>> 3 == sfi;
			if (!owned)
				return sw(null, 0x6a82);
			for (byte[] r : records)
				if ((r[0] & 0xff) == sfi && r[1] == cmd[2])
					return sw(Arrays.copyOfRange(r, 2, r.length), 0x9000);
			return sw(null, 0x6a83);
		}
		default:
			return sw(null, 0x6d00);
		}
	}

	/** The AFL of a GET PROCESSING OPTIONS answer: behind the AIP in format 1, else tag 94. */
	private static byte[] afl(byte[] gpo) {
		if (gpo.length > 4 && gpo[0] == (byte) 0x80)
			return Arrays.copyOfRange(gpo, 4, gpo.length);
		return find(gpo, 0x94);
	}

	private static int tagLength(byte[] data, int i) {
		int n = 1;
		if ((data[i] & 0x1f) == 0x1f)
			while ((data[i + n++] & 0x80) != 0)
				;
		return n;
	}

	/** The value of the first BER-TLV object with this tag, searching inside constructed objects. */
	static byte[] find(byte[] data, int tag) {
		int i = 0;
		while (i < data.length) {
			int t = 0, n = tagLength(data, i);
			for (int k = 0; k < n; k++)
				t = t << 8 | (data[i + k] & 0xff);
			boolean constructed = (data[i] & 0x20) != 0;
			i += n;
			int length = data[i++] & 0xff;
			if (length > 0x80) {
				int bytes = length & 0x7f;
				length = 0;
				while (bytes-- > 0)
					length = length << 8 | (data[i++] & 0xff);
			}
			byte[] value = Arrays.copyOfRange(data, i, i + length);
			if (t == tag)
				return value;
			byte[] inner = constructed ? find(value, tag) : null;
			if (inner != null)
				return inner;
			i += length;
		}
		return null;
	}

	static byte[] sw(byte[] data, int sw) {
		int n = data == null ? 0 : data.length;
		byte[] out = Arrays.copyOf(data == null ? new byte[0] : data, n + 2);
		out[n] = (byte) (sw >> 8);
		out[n + 1] = (byte) sw;
		return out;
	}
}
