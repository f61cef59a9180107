package at.valtedor.android.taginfo;

/**
 * An enumeration describing what display type is used for an item
 */
public enum DisplayType {

	dispText,
	dispFixedText,
	/**
	 * fillInfoView has no layout for these two types, and writeXml skips them, so such items are
	 * neither shown nor exported.
	 */
	dispHRule,
	dispImage;
}
