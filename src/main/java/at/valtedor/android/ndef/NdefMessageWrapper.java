package at.valtedor.android.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/**
 * Wrapper class for an NdefMessage that holds a wrapped NdefRecordWrapper for each
 * record of the message.
 */
public final class NdefMessageWrapper {
	private NdefRecordWrapper[] records; 

	private NdefMessageWrapper(NdefRecordWrapper[] records) {
		this.records = records;
	}

	// ----------------------------- PUBLIC -------------------------------------------
	/**
	 * Convert a standard NdefMessage into a NdefMessageWrapper with an NdefRecordWrapper 
	 * for each record inside the message.
	 * @param msg I: The NdefMessage to convert.
	 * @param selection I: What type of record information's should be deserialized.
	 * @return NdefMessageWrapper object with current information.
	 */
	public static NdefMessageWrapper fromMessage(NdefMessage msg,
			RecordType selection) {
		// A null message gives an empty wrapper instead of null, so callers can always iterate
		// getRecords().
		if (msg == null)
			return new NdefMessageWrapper(new NdefRecordWrapper[0]);
		NdefRecord[] messageRecords = msg.getRecords();

		if (messageRecords == null)
			return new NdefMessageWrapper(new NdefRecordWrapper[0]);
		NdefRecordWrapper[] wrapped = new NdefRecordWrapper[messageRecords.length];

		// Keeps the message's record count and order: slot i wraps record i.
		for (int i = 0; i < wrapped.length; ++i) {
			wrapped[i] = NdefRecordWrapper.fromRecord(messageRecords[i], selection);
		}

		return new NdefMessageWrapper(wrapped);
	}

	/**
	 * Call fromMessage for multiple messages.
	 */
	public static NdefMessageWrapper[] fromMessages(NdefMessage[] msgs) {

		// Every message is converted with this one selection, eNone.
		RecordType selectAll = RecordType.eNone;

		if (msgs == null)
			return new NdefMessageWrapper[0];
		NdefMessageWrapper[] wrapped = new NdefMessageWrapper[msgs.length];

		for (int i = 0; i < wrapped.length; ++i) {
			wrapped[i] = fromMessage(msgs[i], selectAll);
		}

		return wrapped;
	}

	/**
	 * Returns the internal array itself, so changes the caller makes to it show in this wrapper.
	 */
	public final NdefRecordWrapper[] getRecords() {
		return records;
	}
}
