package at.valtedor.android.taginfo;

/**
 * A class describing one item for the memory information view
 */
public final class MemoryInfoItem {

	/**
	 * Written as the "name" attribute in XML output; when null the attribute is omitted.
	 */
	private String name;
	private String description;
	private String value;
	private String htmlValue;
	private Object rawValue;
	private boolean flag;
	private DisplayType type;

	/**
	 * Creates a new memory information display item with the given type
	 * 
	 * @param type
	 */
	public MemoryInfoItem(DisplayType type) {
		// Only the type is set, so the item has no caption, value or XML attributes.
		this.name = null;
		this.description = null;
		this.value = null;
		this.htmlValue = null;
		this.rawValue = null;
		this.flag = false;
		this.type = type;
	}

	/**
	 * Creates a new memory information display item
	 * 
	 * @param name item name, used as attribute in XML output
	 * @param description
	 * @param value
	 * @param htmlValue html display string, may be null in which case only the (raw) value is used
	 * @param type
	 */
	public MemoryInfoItem(String name, String description, String value, String htmlValue,
			DisplayType type) {
		this.name = name;
		this.description = description;
		this.value = value;
		// When non-null this is displayed instead of value, but XML export still writes value.
		this.htmlValue = htmlValue;
		this.rawValue = null;
		this.flag = false;
		this.type = type;
	}

	/**
	 * Creates a new memory information display item
	 * 
	 * @param name item name, used as attribute in XML output
	 * @param description
	 * @param value
	 * @param type
	 */
	public MemoryInfoItem(String name, String description, String value,
			DisplayType type) {
		this.name = name;
		this.description = description;
		this.value = value;
		this.htmlValue = null;
		this.rawValue = null;
		this.flag = false;
		this.type = type;
	}

	/**
	 * Creates a new memory information display item
	 * 
	 * @param name item name, used as attribute in XML output
	 * @param rawValue
	 * @param flag
	 * @param type
	 */
	public MemoryInfoItem(String name, Object rawValue, boolean flag,
			DisplayType type) {
		// Description and value stay null, so the XML export writes neither a description nor text
		// for this item.
		this.name = name;
		this.description = null;
		this.value = null;
		this.htmlValue = null;
		this.rawValue = rawValue;
		this.flag = flag;
		this.type = type;
	}

	/**
	 * @return ID of the item, may be null
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @return description of the item for the user
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * @return value of the item for the user
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * @return HTML display string, may be null
	 */
	public final String getHtmlValue() {
		return htmlValue;
	}

	/**
	 * @return raw value of the item
	 */
	public final Object getRawValue() {
		return rawValue;
	}

	/**
	 * @return flag value of the item
	 */
	public final boolean isFlag() {
		return flag;
	}

	/**
	 * @return type of the item
	 */
	public final DisplayType getType() {
		return type;
	}
}
