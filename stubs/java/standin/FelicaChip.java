/*
 * Stand-in for a FeliCa card (an NFC Forum Type 3 tag, a FeliCa Lite-S, a FeliCa card with several
 * systems) behind Android's NfcF: frames are LEN, command code, IDm, parameters. The card's systems
 * are the "system CODE" lines in order; system n answers the IDm whose first byte carries n in its
 * upper nibble. Its 16-byte blocks are "block S CCCC NN DATA": system S, service code CCCC, block
 * NN. Answers REQUEST SYSTEM CODE 0C (a card that lists its systems; a FeliCa Lite-S has no such
 * command) and READ WITHOUT ENCRYPTION 06 (status 01 A6 for a service the system lacks, 01 A8 for
 * a block the service lacks). A frame whose length is not the one its command needs (the app's
 * 02, 0A, 32 and 3C come without their parameters), an IDm of no system or another command gets
 * no answer, as a FeliCa card ignores it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class FelicaChip implements StandInTag.Chip {
	private final StandInTag card;

	public FelicaChip(StandInTag card) {
		this.card = card;
	}

	private byte[] block(int system, int service, int number) {
		for (byte[] b : card.all("block"))
			if (b[0] == system && ((b[1] & 0xff) << 8 | b[2] & 0xff) == service && (b[3] & 0xff) == number)
				return Arrays.copyOfRange(b, 4, 20);
		return null;
	}

	private boolean hasService(int system, int service) {
		for (byte[] b : card.all("block"))
			if (b[0] == system && ((b[1] & 0xff) << 8 | b[2] & 0xff) == service)
				return true;
		return false;
	}

	@Override
	public byte[] transceive(byte[] cmd, boolean raw) {
		// A Polling frame (command 00, with no IDm) fails this check and gets no answer here,
		// where a real FeliCa card answers it.
		if (cmd.length < 10 || (cmd[0] & 0xff) != cmd.length || (cmd[2] & 0x0f) != (card.uid[0] & 0x0f)
				|| !Arrays.equals(Arrays.copyOfRange(cmd, 3, 10), Arrays.copyOfRange(card.uid, 1, 8)))
			return StandInTag.FAILURE;
		int systems = Math.max(1, card.all("system").size()), system = (cmd[2] & 0xf0) >> 4;
		byte[] idm = Arrays.copyOfRange(cmd, 2, 10);
		if (system >= systems)
			return StandInTag.FAILURE;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(cmd[1] + 1);
		out.write(idm, 0, 8);
		if (cmd[1] == 0x0c && cmd.length == 10 && !card.all("system").isEmpty()) {
			out.write(systems);
			for (byte[] code : card.all("system"))
				out.write(code, 0, 2);
		} else if (cmd[1] == 0x06 && cmd.length > 14 && cmd[10] == 1) {
			int service = (cmd[12] & 0xff) << 8 | cmd[11] & 0xff, n = cmd[13] & 0xff, at = 14;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int status = hasService(system, service) ? 0 : 0xa6;
			for (int i = 0; i < n && at < cmd.length; i++) {
				boolean shortForm = (cmd[at] & 0x80) != 0;
				int number = shortForm ? cmd[at + 1] & 0xff : (cmd[at + 1] & 0xff) | (cmd[at + 2] & 0xff) << 8;
				at += shortForm ? 2 : 3;
				byte[] b = block(system, service, number);
				if (b == null && status == 0)
					status = 0xa8;
				if (b != null)
					data.write(b, 0, 16);
			}
			if (at != cmd.length)
				return StandInTag.FAILURE;
			out.write(status == 0 ? 0 : 1);
			out.write(status);
			if (status == 0) {
				out.write(n);
				out.write(data.toByteArray(), 0, data.size());
			}
		} else
			return StandInTag.FAILURE;
		byte[] answer = out.toByteArray();
		answer[0] = (byte) answer.length;
		return answer;
	}

	/** The NDEF message in service 000B of the NDEF system (12FC, or the only system), as the attribute block gives its length. */
	@Override
	public byte[] ndef() {
		int system = 0;
		for (int i = 0; i < card.all("system").size(); i++)
			if (Arrays.equals(card.all("system").get(i), new byte[] { 0x12, (byte) 0xfc }))
				system = i;
		byte[] attributes = block(system, 0x000b, 0);
		if (attributes == null)
			return null;
		int length = (attributes[11] & 0xff) << 16 | (attributes[12] & 0xff) << 8 | attributes[13] & 0xff;
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		for (int b = 1; message.size() < length && block(system, 0x000b, b) != null; b++)
			message.write(block(system, 0x000b, b), 0, 16);
		return message.size() >= length && length > 0 ? Arrays.copyOf(message.toByteArray(), length) : null;
	}
}
