/*
 * Holds Mifare Classic keys (a default A/B pair plus one pair per sector) and ePassport
 * credentials, and moves them between a ValueStore, an XML document and copies of the instance.
 * Each static factory starts from a freshly constructed instance with zeroed keys and fills it:
 * fromParameters from typed store values, and the two fromXml overloads through parseXml. writeXml
 * produces the layout parseXml reads, listing only sectors whose keys differ from the default
 * pair. parseXml gives every unlisted sector a copy of the default pair, so a save and reload
 * keeps the keys. Instance setters and getters synchronize on the instance.
 */
package at.valtedor.android.nfc.tag;

import android.util.Xml;

import at.valtedor.common.HexCodec;
import at.valtedor.common.ValueStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
* Contains Mifare Classic keys and ePassport credentials. A special XML
* format is used to persist the data.
*/
public final class CardCredentials {
	/**
	 * Number of sectors; keySetA, keySetB and every per-sector loop take their size from it when
	 * an instance is created.
	 */
	public static int SECTOR_COUNT = 40;

	/**
	 * Default key A, six bytes; setKeyA copies into this array, while parseXml replaces it with
	 * the decoded hex.
	 */
	private byte[] keyA = new byte[] { 0, 0, 0, 0, 0, 0 };
	private byte[] keyB = new byte[] { 0, 0, 0, 0, 0, 0 };
	/**
	 * This class only stores it, writes it to XML and reads it back; no key handling here depends
	 * on it.
	 */
	private boolean useFullKeyset = false;
	/**
	 * One key A per sector, indexed 0 to SECTOR_COUNT-1; the constructor fills every row with six
	 * zero bytes.
	 */
	private byte[][] keySetA = new byte[SECTOR_COUNT][];
	private byte[][] keySetB = new byte[SECTOR_COUNT][];

	/**
	 * Credentials used to access ePassport.
	 */
	private String passportNumber = "";
	/**
	 * Starts as the current date and time; the setters replace it with a calendar at midnight of
	 * the given day.
	 */
	private Calendar dateOfBirth = new GregorianCalendar();
	private Calendar dateOfExpiry = new GregorianCalendar();

	/**
	 * Create simple class and pre-set variables initialize inner keyset items
	 * with 00.
	 */
	public CardCredentials() {
		// Gives every sector its own zeroed array, so the per-sector setters can copy into rows
		// without null checks and no two rows share storage.
		for (int i = 0; i < SECTOR_COUNT; ++i) {
			keySetA[i] = new byte[] { 0, 0, 0, 0, 0, 0 };
			keySetB[i] = new byte[] { 0, 0, 0, 0, 0, 0 };
		}
	}

	// ----------------------------- PUBLIC -------------------------------------------
	/**
	 * Helper method. Looks up the known keys in the ValueStore and copies
	 * matching values into a new instance.
	 * 
	 * @param messages
	 *            I: Values to convert into Card credentials.
	 * @return Intialized members.
	 */
	public static CardCredentials fromParameters(ValueStore messages) {
		// Starting from a new instance means any entry that is absent, or present with another
		// type, leaves the constructor default in place.
		CardCredentials target = new CardCredentials();
		if (messages != null) {
			Object key = null;
			key = messages.findValue("MFCLASSIC_KEYA");
			// A value is applied only when it has the expected type; a byte array shorter than the
			// key is then ignored by setKeyA.
			if (key != null && (key instanceof byte[]))
				target.setKeyA((byte[]) key);
			key = messages.findValue("MFCLASSIC_KEYB");
			if (key != null && (key instanceof byte[]))
				target.setKeyB((byte[]) key);

			// The keysets need a byte[][] with at least SECTOR_COUNT rows, as setKeySetA and
			// setKeySetB enforce.
			Object keySettings = messages.findValue("MFCLASSIC_USE_KEYSETS");
			if (keySettings != null && (keySettings instanceof Boolean))
				target.setUseFullKeyset((Boolean) keySettings);
			keySettings = messages.findValue("MFCLASSIC_KEYSETA");
			if (keySettings != null && (keySettings instanceof byte[][]))
				target.setKeySetA((byte[][]) keySettings);
			keySettings = messages.findValue("MFCLASSIC_KEYSETB");
			if (keySettings != null && (keySettings instanceof byte[][]))
				target.setKeySetB((byte[][]) keySettings);

			key = messages.findValue("PASSPORT_NO");
			if (key != null && (key instanceof String))
				target.setPassportNumber((String) key);
			// Only year, month and day of the stored calendar are kept; see
			// setDateOfBirth(Calendar).
			key = messages.findValue("PASSPORT_DOB");
			if (key != null && (key instanceof Calendar))
				target.setDateOfBirth((Calendar) key);
			key = messages.findValue("PASSPORT_DOE");
			if (key != null && (key instanceof Calendar))
				target.setDateOfExpiry((Calendar) key);
		}
		return target;
	}

	/**
	 * Create instance and initialize member fields from an xml formated input data
	 * stream.
	 * 
	 * @param inputStream
	 *            I: Initialize.
	 * @return Initialized instance.
	 */
	public static CardCredentials fromXml(InputStream inputStream) {
		CardCredentials obj = new CardCredentials();
		if (inputStream != null) {
			XmlPullParser xpp = Xml.newPullParser();
			// parseXml writes into obj as it reads, so if an exception stops it midway, the
			// returned instance keeps what was parsed so far and constructor defaults for the
			// rest.
			try {
				// The stream is decoded as UTF-8 and is not closed here.
				xpp.setInput(inputStream, "UTF-8");
				parseXml(xpp, obj);
			} catch (Exception ex) {
				// do not care - empty instance :)
			}
		}
		return obj;
	}

	/**
	 * Create instance and initialize member fields from an xml string
	 * 
	 * @param xmlData
	 *            I: Initialize.
	 * @return Initialized instance.
	 */
	public static CardCredentials fromXml(String xmlData) {
		CardCredentials obj = new CardCredentials();
		if (xmlData != null) {
			XmlPullParser xpp = Xml.newPullParser();
			try {
				// The string is already decoded text, so no encoding is passed.
				xpp.setInput(new StringReader(xmlData));
				parseXml(xpp, obj);
			} catch (Exception ex) {
				// do not care - empty instance :)
			}
		}
		return obj;
	}
	// ----------------------------- PRIVATE ------------------------------------------
	private synchronized void setDateOfBirth(Calendar dob) {
		// A null calendar is ignored; otherwise the date is rebuilt from its year, month and day,
		// so the stored calendar never shares the caller's object and drops its time of day.
		if (dob != null) {
			setDateOfBirth(dob.get(Calendar.YEAR), dob.get(Calendar.MONTH), dob
					.get(Calendar.DAY_OF_MONTH));
		}
	}

	/**
	 * Parse the keysets xml layout into the given instance.
	 */
	private static void parseXml(XmlPullParser xpp, CardCredentials obj)
			throws IOException, XmlPullParserException {

		// The outer loop walks the events; a keyset of a known type is consumed by its own inner
		// loop, which returns with the parser on that keyset's end tag or on END_DOCUMENT.
		int eventType = xpp.getEventType();
		// read keyset node
		boolean keyset_node = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				keyset_node = false;
				break;

			case XmlPullParser.START_TAG:
				String tag_name = xpp.getName();
				// keyset elements count only while inside a keysets element; those elsewhere are
				// skipped.
				if (tag_name.equalsIgnoreCase("keysets")) {
					keyset_node = true;
				} else if (keyset_node && tag_name.equalsIgnoreCase("keyset")) {
					String type = xpp.getAttributeValue(null, "type");
					if (type != null) {
						if (type.equalsIgnoreCase("mifareclassic")) {
							String use_full_keyset = xpp.getAttributeValue(
									null,
									"use_full_keyset");
							// A missing attribute means false.
							if (use_full_keyset == null) use_full_keyset = Boolean.toString(false);
							obj.setUseFullKeyset(Boolean
									.parseBoolean(use_full_keyset));
							
							// Marks which sectors got an explicit keypair, so the fill after the
							// loop knows which ones to default.
							boolean[] keySets = new boolean[SECTOR_COUNT];
							Arrays.fill(keySets, false);
							boolean done = false;
							while (!done) {
								switch ((eventType = xpp.next())) {
								case XmlPullParser.START_TAG:
									if (xpp.getName().equalsIgnoreCase("keypair")) {
										String sector = xpp.getAttributeValue(null,
												"sector");
										if (sector == null)
											sector = "default";
										String key_A = xpp.getAttributeValue(null,
												"key_a");
										String key_B = xpp.getAttributeValue(null,
												"key_b");
										// Both keys must be present and exactly twice the key
										// length in characters, e.g. 12 hex digits for six-byte
										// keys; a pair failing this is skipped whole.
										if (key_A != null && key_B != null
												&& key_A.length() == 2 * obj.keyA.length
												&& key_B.length() == 2 * obj.keyB.length) {
											// A keypair without a sector attribute counts as the
											// default pair.
											if (sector.equalsIgnoreCase("default")) {
												obj.keyA = HexCodec.fromHex(key_A);
												obj.keyB = HexCodec.fromHex(key_B);
											} else {
												int index = 0;
												try {
													// A non-numeric sector or one outside 0 to
													// SECTOR_COUNT-1 (e.g. "40" or "-1") throws before
													// any key is stored, since keySets[index] is touched
													// first, and the catch leaves the instance
													// unchanged.
													index = Integer.valueOf(sector);
													keySets[index] = true;
													obj.keySetA[index] = HexCodec.fromHex(key_A);
													obj.keySetB[index] = HexCodec.fromHex(key_B);
												} catch (Exception ex) {
													// no changes
												}
											}
										}
									}
									break;
								case XmlPullParser.END_TAG:
									// Ends the inner loop on this keyset's closing tag; the outer
									// loop then advances past it.
									if (xpp.getName().equalsIgnoreCase("keyset")) {
										done = true;
									}
									break;
								// A document that ends early stops the loop; eventType keeps
								// END_DOCUMENT so the outer loop ends too.
								case XmlPullParser.END_DOCUMENT:
									done = true;
									break;
								} // switch
							} // while
							// check for unused keysets - use defaults
							for (int i=0; i < SECTOR_COUNT; ++i) {
								// Runs after the whole keyset is read, so a default keypair placed
								// after the sector pairs still supplies the fallback; the copies
								// keep sector rows from sharing the default arrays.
								if (!keySets[i]) {
									obj.keySetA[i] = Arrays.copyOf(obj.keyA, obj.keyA.length);
									obj.keySetB[i] = Arrays.copyOf(obj.keyB, obj.keyB.length);
								}
							}
						} else if (type.equalsIgnoreCase("epassport")) {
							boolean done = false;
							while (!done) {
								switch ((eventType = xpp.next())) {
								case XmlPullParser.START_TAG:
									String subTagName = xpp.getName();
									if (subTagName
											.equalsIgnoreCase("passport-number")) {
										String value = xpp.getAttributeValue(null,
												"value");
										if (value == null)
											value = "";
										// A missing value attribute sets the number to empty.
										obj.passportNumber = value;
									} else if (subTagName
											.equalsIgnoreCase("date-of-birth")) {
										String year = xpp.getAttributeValue(null,
												"year");
										String month = xpp.getAttributeValue(null,
												"month");
										String day = xpp.getAttributeValue(null,
												"day");
										if (year != null && month != null
												&& day != null) {
											// The current stored date supplies fallbacks; the
											// month is held 1-based here, Calendar.JANUARY being
											// 0.
											int yearI = obj.dateOfBirth
													.get(Calendar.YEAR);
											int monthI = obj.dateOfBirth
													.get(Calendar.MONTH)
													+ Calendar.JANUARY + 1;
											int dayI = obj.dateOfBirth
													.get(Calendar.DAY_OF_MONTH);
											// Parsing stops at the first bad number, so fields
											// parsed before it take the new value and the rest
											// keep the old; e.g. year="1990" month="x" gives year
											// 1990 with the old month and day.
											try {
												yearI = Integer.valueOf(year);
												monthI = Integer.valueOf(month);
												dayI = Integer.valueOf(day);
											} catch (Exception ex) {
												// no changes
											}
											// Converts the 1-based month back: month="3" gives
											// Calendar.MONTH 2, March. GregorianCalendar is
											// lenient by default, so day="32" rolls into the next
											// month.
											obj.dateOfBirth.set(yearI, monthI
													+ Calendar.JANUARY - 1, dayI);
										}
									} else if (subTagName
											.equalsIgnoreCase("date-of-expiry")) {
										String year = xpp.getAttributeValue(null,
												"year");
										String month = xpp.getAttributeValue(null,
												"month");
										String day = xpp.getAttributeValue(null,
												"day");
										if (year != null && month != null
												&& day != null) {
											int yearI = obj.dateOfExpiry
													.get(Calendar.YEAR);
											int monthI = obj.dateOfExpiry
													.get(Calendar.MONTH)
													+ Calendar.JANUARY + 1;
											int dayI = obj.dateOfExpiry
													.get(Calendar.DAY_OF_MONTH);
											try {
												yearI = Integer.valueOf(year);
												monthI = Integer.valueOf(month);
												dayI = Integer.valueOf(day);
											} catch (Exception ex) {
												// no changes
											}
											// Same 1-based to 0-based month conversion as for
											// date-of-birth.
											obj.dateOfExpiry.set(yearI, monthI
													+ Calendar.JANUARY - 1, dayI);
										}
									}
									break;
								case XmlPullParser.END_TAG:
									// End tags of children such as passport-number don't end the
									// loop; only the keyset end tag or the document end does.
									if (xpp.getName().equalsIgnoreCase("keyset")) {
										done = true;
									}
									break;
								case XmlPullParser.END_DOCUMENT:
									done = true;
									break;
								} // switch
							} // while
						}
					}
				}
				break;

			case XmlPullParser.END_TAG:
				if (xpp.getName().equalsIgnoreCase("keysets")) {
					keyset_node = false;
				}
				break;
			} // switch

			// end of document and other events
			if (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = xpp.next();
			}
		}
	}

	/**
	 * Generate XML from the instance. Dates are written as year, month and day
	 * attributes.
	 */
	private synchronized void writeXml(XmlSerializer out) throws IOException {
		// A serializer that rejects this feature throws, and toXml and saveToStream swallow that,
		// producing no output.
		out.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
				true);
		out.startDocument("UTF-8", Boolean.TRUE);
		out.startTag(null, "keysets");
		out.startTag(null, "keyset");
		out.attribute(null, "type", "mifareclassic");

		// Written as "true" or "false", which parseXml reads back with Boolean.parseBoolean.
		out.attribute(null, "use_full_keyset", Boolean.toString(this.useFullKeyset));
		out.startTag(null, "keypair");
		out.attribute(null, "sector", "default");
		out.attribute(null, "key_a", HexCodec.toHex(this.keyA));
		out.attribute(null, "key_b", HexCodec.toHex(this.keyB));
		out.endTag(null, "keypair");
		// Sectors equal to the default pair are left out; parseXml refills them from the default,
		// so the keys are the same after reload.
		for (int i = 0; i < SECTOR_COUNT; ++i) {
			if (Arrays.equals(this.keyA, this.keySetA[i]) &&
				Arrays.equals(this.keyB, this.keySetB[i])) {
				continue;
			}
			out.startTag(null, "keypair");
			out.attribute(null, "sector", Integer.toString(i));
			out.attribute(null, "key_a", HexCodec.toHex(this.keySetA[i]));
			out.attribute(null, "key_b", HexCodec.toHex(this.keySetB[i]));
			out.endTag(null, "keypair");
		}
		out.endTag(null, "keyset");

		out.startTag(null, "keyset");
		out.attribute(null, "type", "epassport");

		out.startTag(null, "passport-number");
		out.attribute(null, "value", this.passportNumber);
		out.endTag(null, "passport-number");

		out.startTag(null, "date-of-birth");
		out.attribute(null, "year", Integer.toString(this.dateOfBirth
				.get(Calendar.YEAR)));
		// Month is written 1-based: Calendar.MONTH 11 becomes "12".
		out
				.attribute(
						null,
						"month",
						Integer
								.toString(this.dateOfBirth.get(Calendar.MONTH)
										+ Calendar.JANUARY + 1));
		out.attribute(null, "day", Integer.toString(this.dateOfBirth
				.get(Calendar.DAY_OF_MONTH)));
		out.endTag(null, "date-of-birth");

		out.startTag(null, "date-of-expiry");
		out.attribute(null, "year", Integer.toString(this.dateOfExpiry
				.get(Calendar.YEAR)));
		out
				.attribute(
						null,
						"month",
						Integer
								.toString(this.dateOfExpiry.get(Calendar.MONTH)
										+ Calendar.JANUARY + 1));
		out.attribute(null, "day", Integer.toString(this.dateOfExpiry
				.get(Calendar.DAY_OF_MONTH)));
		out.endTag(null, "date-of-expiry");

		out.endTag(null, "keyset");
		out.endTag(null, "keysets");
		out.endDocument();
	}

	private synchronized void setDateOfExpiry(Calendar doe) {
		if (doe != null) {
			setDateOfExpiry(doe.get(Calendar.YEAR),
					doe.get(Calendar.MONTH), doe.get(Calendar.DAY_OF_MONTH));
		}
	}

	// ----------------------------- OVERRIDES ----------------------------------------
	@Override
	public final Object clone() {
		// Delegates to copy, so the clone gets its own key arrays and calendars.
		return copy();
	}

	public final CardCredentials copy() {
		CardCredentials ret = new CardCredentials();
		// The setters copy the key bytes into the new instance's own arrays rather than sharing
		// these.
		ret.setKeyA(this.keyA);
		ret.setKeyB(this.keyB);
		ret.setUseFullKeyset(this.useFullKeyset);
		ret.setKeySetA(this.keySetA);
		ret.setKeySetB(this.keySetB);
		ret.setPassportNumber(this.passportNumber);
		// Goes through setDateOfBirth(Calendar), which builds a fresh calendar.
		ret.setDateOfBirth(this.dateOfBirth);
		ret.setDateOfExpiry(this.dateOfExpiry);
		return ret;
	}

	/**
	 * month is zero-based, as GregorianCalendar expects; the date is set to midnight in the
	 * default time zone.
	 */
	public final synchronized void setDateOfBirth(int year, int month, int day) {
		this.dateOfBirth = new GregorianCalendar(year, month, day);
	}

	/**
	 * The stream is flushed but not closed, so the caller keeps ownership; a failure is swallowed,
	 * possibly after part of the XML was written.
	 */
	public final synchronized void saveToStream(OutputStream outputStream) {
		if (outputStream != null) {
			XmlSerializer serializer = Xml.newSerializer();
			try {
				serializer.setOutput(outputStream, "UTF-8");
				writeXml(serializer);
				outputStream.flush();
			} catch (Exception ex) {
				// do not care :) - data not saved
			}
		}
	}

	public final synchronized void setUseFullKeyset(boolean use) {
		this.useFullKeyset = use;
	}

	public final synchronized void setKeyA(byte[] key) {
		// Keys shorter than the current key are ignored; longer ones are cut, e.g. an 8-byte array
		// sets the six-byte key to its first six bytes.
		if (key != null && key.length >= this.keyA.length) {
			System.arraycopy(key, 0, this.keyA, 0, this.keyA.length);
		}
	}

	public final synchronized void setKeySetA(byte[][] keySets) {
		// Fewer than SECTOR_COUNT rows changes nothing; within a full array, null or short rows
		// keep their old key.
		if (keySets != null && keySets.length >= SECTOR_COUNT) {
			for (int i = 0; i < SECTOR_COUNT; ++i) {
				if (keySets[i] != null
						&& keySets[i].length >= this.keySetA[i].length) {
					System.arraycopy(keySets[i], 0, this.keySetA[i], 0,
							this.keySetA[i].length);
				}
			}
		}
	}

	/**
	 * Returns an empty string if serialization fails.
	 */
	public final synchronized String toXml() {
		// Create a new XmlSerializer
		XmlSerializer serializer = Xml.newSerializer();

		String result = "";
		// Sets the output to the writer
		StringWriter writer = null;
		try {
			writer = new StringWriter();
			serializer.setOutput(writer);

			writeXml(serializer);
			result = writer.toString();
		} catch (Exception ex) {
			// simple, do not handle => no values returned
		}
		return result;
	}

	public final synchronized void setDateOfExpiry(int year, int month, int day) {
		this.dateOfExpiry = new GregorianCalendar(year, month, day);
	}

	/**
	 * A null number keeps the current one.
	 */
	public final synchronized void setPassportNumber(String number) {
		if (number != null) {
			this.passportNumber = "" + number;
		}
	}

	public final synchronized void setKeyB(byte[] key) {
		if (key != null && key.length >= this.keyB.length) {
			System.arraycopy(key, 0, this.keyB, 0, this.keyB.length);
		}
	}

	public final synchronized void setKeySetB(byte[][] keySets) {
		if (keySets != null && keySets.length >= SECTOR_COUNT) {
			for (int i = 0; i < SECTOR_COUNT; ++i) {
				if (keySets[i] != null
						&& keySets[i].length >= this.keySetB[i].length) {
					System.arraycopy(keySets[i], 0, this.keySetB[i], 0,
							this.keySetB[i].length);
				}
			}
		}
	}

	/**
	 * Returns the internal array, not a copy, so writing into it changes this instance's key.
	 */
	public final synchronized byte[] getKeyA() {
		return ((keyA != null) ? keyA : new byte[] { 0, 0, 0, 0, 0, 0 });
	}

	public final synchronized byte[] getKeyB() {
		return ((keyB != null) ? keyB : new byte[] { 0, 0, 0, 0, 0, 0 });
	}

	public final synchronized boolean isUseFullKeyset() {
		return this.useFullKeyset;
	}

	/**
	 * Returns the internal array, so changes to its rows change this instance's sector keys.
	 */
	public final synchronized byte[][] getKeySetA() {
		byte[][] byteArr;
		if (keySetA != null)
			byteArr = keySetA;
		else {
			byteArr = new byte[SECTOR_COUNT][];
			for (int i = 0; i < SECTOR_COUNT; ++i) {
				byteArr[i] = new byte[] { 0, 0, 0, 0, 0, 0 };
			}
		}
		return byteArr;
	}

	public final synchronized byte[][] getKeySetB() {
		byte[][] byteArr;
		if (keySetB != null)
			byteArr = keySetB;
		else {
			byteArr = new byte[SECTOR_COUNT][];
			for (int i = 0; i < SECTOR_COUNT; ++i) {
				byteArr[i] = new byte[] { 0, 0, 0, 0, 0, 0 };
			}
		}
		return byteArr;
	}

	public final synchronized String getPassportNumber() {
		return (passportNumber != null) ? passportNumber : "";
	}

	/**
	 * Returns the stored calendar itself; modifying it changes this instance's date.
	 */
	public final synchronized Calendar getDateOfBirth() {
		return ((this.dateOfBirth != null) ? dateOfBirth
				: new GregorianCalendar());
	}

	public final synchronized Calendar getDateOfExpiry() {
		return ((this.dateOfExpiry != null) ? dateOfExpiry
				: new GregorianCalendar());
	}
}
