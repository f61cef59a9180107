package at.valtedor.android.nfc.tag;

/**
 * Kinds of memory area a tag layout can be split into. eNone, the last constant, means no region.
 * The declaration order fixes ordinal() and the order of values().
 */
public enum TagRegion {
	/**
	 * Arbitrary data.
	 */
	eData,
	/**
	 * Extended data.
	 */
	eExtendedData,
	/**
	 * Extended data or counter.
	 */
	eExtendedDataOrCounter,
	/**
	 * User data.
	 */
	eUserData,
	/**
	 * NFC data.
	 */
	eNFCData,
	/**
	 * One time programmable data.
	 */
	eOTP,
	/**
	 * Capability Container data.
	 */
	eCC,
	/**
	 * UID
	 */
	eUID,
	/**
	 * UID used with service commands.
	 */
	eServiceUID,
	/**
	 * Lock data.
	 */
	eLock,
	/**
	 * Locking information and configuration information.
	 */
	eConfigAndLock,
	/**
	 * Configuration information.
	 */
	eConfig,
	/**
	 * Reserved area.
	 */
	eReserved,
	/**
	 * Locking information and reserved area.
	 */
	eReservedAndLock,
	/**
	 * Counter.
	 */
	eCounter,
	/**
	 * Manufacturer data.
	 */
	eManufacturer,
	/**
	 * Manufacturer data used with service commands.
	 */
	eServiceManufacturer,
	/**
	 * Authentication configuration.
	 */
	eAuthConfig,
	/**
	 * Authentication key.
	 */
	eAuthKey,
	/**
	 * Password.
	 */
	ePassword,
	/**
	 * Password retry counter.
	 */
	ePasswordRetryCounter,
	/**
	 * Password acknowledge.
	 */
	ePasswordAcknowledge,
	/**
	 * Session registers.
	 */
	eSessionRegisters,
	/**
	 * No region.
	 */
	eNone,
}
