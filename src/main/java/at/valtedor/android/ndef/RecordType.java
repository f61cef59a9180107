package at.valtedor.android.ndef;

/**
* Contains variants of NDEF records.
*/
public enum RecordType
{
	/**
	 * No type.
	 */
	eNone,

	/**
	 * Null record.
	 */
	eNull,

	/**
	 * Empty NDEF record.
	 */
	eEmpty,

	/**
	 * URI type.
	 */
	eUri,

	/**
	 * MIME type.
	 */
	eMime,

	/**
	 * WellKnown type.
	 */
	eWkt,

	/**
	 * SMART POSTER Data.
	 */
	eWktSmartPoster,

	/**
	 * SMART POSTER - ACTION.
	 */
	eWktSmartPosterAction,
	/**
	 * SMART POSTER - SIZE.
	 */
	eWktSmartPosterSize,

	/**
	 * SMART POSTER - TYPE.
	 */
	eWktSmartPosterType,

	/**
	 * WellKnown Type - URI.
	 */
	eWktUri,

	/**
	 * TEXT record (WKT).
	 */
	eWktText,

	/**
	 * WellKnown type - generic control.
	 */
	eWktGenericControl,

	/**
	 * WellKnown type - generic control - target.
	 */
	eWktGenericControlTarget,
	/**
	 * WellKnown type - generic control - action.
	 */
	eWktGenericControlAction,
	/**
	 * WellKnown type - generic control - data.
	 */
	eWktGenericControlData,

	/**
	 * HR (Handover Request) container.
	 */
	eWktHandoverRequest,

	/**
	 * HS (Handover Select) container.
	 */
	eWktHandoverSelect,

	/**
	 * Signature RTD
	 */
	eWktSignature,

	/**
	 * NDEF External Type.
	 */
	eExt,

	/**
	 * Known external types.
	 */
	eExtAndroidApp,
	/**
	 * This is also a known external type, covered by the comment above eExtAndroidApp. Inserting
	 * constants before eUnknown or eUnchanged shifts their ordinal() and values() positions.
	 */
	eExtUsingNfcNfcGeo,

	/**
	 * Unknown NDEF record type.
	 */
	eUnknown,
	/**
	 * Indicator - record is not changed.
	 */
	eUnchanged
}
