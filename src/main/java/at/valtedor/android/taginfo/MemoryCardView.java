package at.valtedor.android.taginfo;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.nfc.signature.VersionInfo;
import at.valtedor.android.nfc.signature.FieldDetectionMode;
import at.valtedor.android.nfc.signature.MirrorMode;
import at.valtedor.android.nfc.signature.OriginalityChecker;
import at.valtedor.android.nfc.signature.UltralightMemory;
import at.valtedor.android.nfc.signature.UltralightTag;
import at.valtedor.android.nfc.signature.VerifyResult;
import at.valtedor.android.nfc.tag.TagMemory;
import at.valtedor.common.HexCodec;
import at.valtedor.status.StatusWords;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the menu card, the detail views and the XML export for one TagMemory. The caller picks a
 * view by storing an encoded TreeNode value on each menu button.
 */
public final class MemoryCardView
{
	//---------------------------------------------------------------------
	// Private Members
	//---------------------------------------------------------------------
	private Context	context		= null;		//a context object
	private TagMemory tag		= null;		//a tag object

	//---------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------
	public MemoryCardView(TagMemory tag, Context context)
	{
		this.context = context;			//keep the context object
		// A null tag makes addMenuCard and showContent return without adding anything.
		this.tag = tag;					//keep the tag object
	}

	//---------------------------------------------------------------------
	// Public Methods
	//---------------------------------------------------------------------

	/**
	 * adds the MemoryTag menu card to the specified ViewGroup
	 * @param rootLayout
	 */
	public final void addMenuCard(ViewGroup rootLayout)
	{
		//sanity check
		if ((rootLayout == null) || (this.tag == null))
			return;						//abort immediately

		//create a card for the connection target and store it in the view group
		ViewGroup card = (ViewGroup)LayoutInflater.from(this.context).inflate(R.layout.card, null);
		TextView caption = (TextView)card.findViewById(R.id.caption);
		caption.setVisibility(View.VISIBLE);
		caption.setText(tag.getTypeName());

		//add a button for the memory information display and place it on the card
		View view_button = LayoutInflater.from(this.context).inflate(R.layout.menu_button, null);
		Button button = (Button)view_button.findViewById(R.id.menu_button);
		button.setText(R.string.show_memory_information);
		// The primary view type is read from bits 0xf00000 and the sub-type from bits 0xf0000. For
		// 0x05000000 both are 0, which selects the memory information view. The top byte is never
		// inspected in this class.
		button.setTag(new TreeNode(0x05000000));
		card.addView(view_button);

		//add a button for the HEX data display and place it on the card
		view_button = LayoutInflater.from(this.context).inflate(R.layout.menu_button, null);
		button = (Button)view_button.findViewById(R.id.menu_button);
		button.setText(R.string.show_data_hex);
		// 0x05210000 & 0xf00000 = 0x200000 selects the memory dump, and its sub-type 0x10000 falls
		// to the default branch, which shows hex.
		button.setTag(new TreeNode(0x05210000));
		card.addView(view_button);

		//add a button for the ASCII data display and place it on the card
		view_button = LayoutInflater.from(this.context).inflate(R.layout.menu_button, null);
		button = (Button)view_button.findViewById(R.id.menu_button);
		button.setText(R.string.show_data_ascii);
		// Sub-type 0x20000 selects the ASCII rendering of the same dump.
		button.setTag(new TreeNode(0x05220000));
		card.addView(view_button);

		//add a button for the UTF-8 data display and place it on the card
		view_button = LayoutInflater.from(this.context).inflate(R.layout.menu_button, null);
		button = (Button)view_button.findViewById(R.id.menu_button);
		button.setText(R.string.show_data_utf8);
		// Sub-type 0x30000 selects the UTF-8 rendering of the same dump.
		button.setTag(new TreeNode(0x05230000));
		card.addView(view_button);

		//add a button for the number display and place it on the card
		if (tag.getNumberCount() > 0)
		{
			// The values button is only offered when the tag reports at least one number, because
			// the values view would otherwise be empty.
			view_button = LayoutInflater.from(this.context).inflate(R.layout.menu_button, null);
			button = (Button)view_button.findViewById(R.id.menu_button);
			button.setText(R.string.show_values);
			// 0x05300000 & 0xf00000 = 0x300000 selects the values view.
			button.setTag(new TreeNode(0x05300000));
			card.addView(view_button);
		}

		//add a button for the access condition display and place it on the card
		view_button = LayoutInflater.from(this.context).inflate(R.layout.menu_button, null);
		button = (Button)view_button.findViewById(R.id.menu_button);
		button.setText(R.string.show_access_conditions);
		// 0x05400000 & 0xf00000 = 0x400000 selects the access conditions. Its sub-type is 0, so
		// any data shown there is rendered as hex.
		button.setTag(new TreeNode(0x05400000));
		card.addView(view_button);

		//append the card to the root layout
		rootLayout.addView(card);
	}

	/**
	 * displays the selected content
	 * @param rootLayout
	 * @param title
	 * @param node
	 */
	public final void showContent(ViewGroup rootLayout, TextView title, TreeNode node)
	{
		//sanity check
		if ((rootLayout == null) || (title == null) || (node == null) || (this.tag == null))
			return;						//abort immediately

		//obtain the primary type
		switch(node.getValue() & 0xf00000)
		{
			//memory information
			case 0:
			{
				//set the title
				title.setText(R.string.Memory_information);

				//try to build the information list and install it in the view
				MemoryInfoItem[] items = buildEntries(node.getValue());
				if (items != null)
				{
					//go through the items
					for (MemoryInfoItem item : items)
					{
						//make sure the item is valid
						if (item != null)
						{
							//create a suitable view for the entry type
							View view = null;
							// Only dispFixedText and dispText get a layout. An item of any other
							// type leaves view null and is skipped.
							switch (item.getType())
							{
								//create a fixed-size text-value layout
								case dispFixedText:
									view = LayoutInflater.from(this.context).inflate(R.layout.item_text_fixed, null);
								break;
								//create a compact text-value layout
								case dispText:
									view = LayoutInflater.from(this.context).inflate(R.layout.item_text, null);
								break;
							}

							//install the entry in the root layout
							if (view != null)
							{
								//obtain the views that represent the caption and the value
								TextView caption = (TextView)view.findViewById(R.id.caption);
								TextView value = (TextView)view.findViewById(R.id.value);
	
								//place the info entry in the views
								caption.setText(item.getDescription());
								// When an HTML value is present it replaces the plain value on
								// screen. The XML export always writes the plain value.
								if (item.getHtmlValue() == null)
									value.setText(item.getValue());
								else
									value.setText(Html.fromHtml(item.getHtmlValue()));
	
								//install the entry in the root layout
								rootLayout.addView(view);
							}
						}
					}
				}
			} break;
			//memory dump
			case 0x200000:
			{
				//set the title
				switch (node.getValue() & 0xf0000)
				{
					// Default is listed first, but Java matches case labels regardless of order.
					// It catches sub-type 0x10000 (hex) and any unknown sub-type.
					default:
						title.setText(R.string.data_hex);
					break;
					case 0x20000:
						title.setText(R.string.data_ascii);
					break;
					case 0x30000:
						title.setText(R.string.data_utf8);
					break;
				}

				//create the general data view
				for (int i = 0; i < this.tag.getPageCount(); i++)
				{
					//find the specific page of the tag
					byte[] page = this.tag.getBlock(i);

					//create the view
					View view = LayoutInflater.from(this.context).inflate(R.layout.item_text_fixed, null);

					//obtain the views that represent the caption and the value
					TextView caption = (TextView)view.findViewById(R.id.caption);
					TextView value = (TextView)view.findViewById(R.id.value);

					//set the caption and the data display
					caption.setText(new StringBuilder(context.getString(R.string.Page)).append(" ").append(i).append(" (").append(TagMemory.describeArea(this.tag.getArea(i))).append(")"));
					// A null block among the normal pages is reported as a read error, while a
					// null config page below is reported as not readable.
					if (page == null)
						value.setText(Html.fromHtml("<font color=\"#cc0000\">"+context.getString(R.string.read_error)+"</font>"));
					else
					{
						//present the data based on the type
						switch (node.getValue() & 0xf0000)
						{
							default:
								// These three branches must use the same sub-type values as the
								// title switch above, or the title and the data format will
								// disagree.
								value.setText(HexCodec.toHex(page));
							break;
							case 0x20000:
								value.setText(HexCodec.toAscii(page));
							break;
							case 0x30000:
								value.setText(HexCodec.toUtf8(page));
							break;
						}
					}

					//install the entry in the root layout
					rootLayout.addView(view);
				}

				//create the special page data view ("config area")
				for (int i = 0; i < this.tag.getSectionCount(); i++)
				{
					//find the specific page of the tag
					byte[] page = this.tag.getBlock(this.tag.getPageCount() + i);

					//create the view
					View view = LayoutInflater.from(this.context).inflate(R.layout.item_text_fixed, null);

					//obtain the views that represent the caption and the value
					TextView caption = (TextView)view.findViewById(R.id.caption);
					TextView value = (TextView)view.findViewById(R.id.value);

					//set the caption and the data display
					caption.setText(TagMemory.describeArea(this.tag.getArea(this.tag.getPageCount() + i)));
					// Config pages sit directly after the normal pages, so page getPageCount() + i is
					// read. With 16 normal pages, section 0 is page 16.
					if (page == null)
						value.setText(Html.fromHtml("<font color=\"#cc0000\">"+context.getString(R.string.No_read_access_)+"</font>"));
					else
					{
						//present the data based on the type
						switch (node.getValue() & 0xf0000)
						{
							default:
								value.setText(HexCodec.toHex(page));
							break;
							case 0x20000:
								value.setText(HexCodec.toAscii(page));
							break;
							case 0x30000:
								value.setText(HexCodec.toUtf8(page));
							break;
						}
					}

					//install the entry in the root layout
					rootLayout.addView(view);
				}

				//build the special area
				if ((this.tag instanceof UltralightMemory) && ((UltralightMemory)this.tag).isSpecialLayout())
				{
					//build helper lists
					int specialPages[] = {
						((UltralightMemory)this.tag).getAuth0Page(),
						((UltralightMemory)this.tag).getAccessPage(),
						((UltralightMemory)this.tag).getSessionPage(),
						((UltralightMemory)this.tag).getSessionAccessPage()
					};
					// specialData must keep the same order and length as specialPages, since both
					// are walked with one index. A page number of 0 or less marks an inactive
					// area, and it is skipped together with its data.
					byte[][] specialData = {
						((UltralightMemory)this.tag).getAuthConfig(),
						((UltralightMemory)this.tag).getAccessConfig(),
						((UltralightMemory)this.tag).getSessionAuthConfig(),
						((UltralightMemory)this.tag).getSessionAccessConfig()
					};

					//show the special areas
					for (int i = 0; i < specialPages.length; i++)
					{
						//show active areas only
						if (specialPages[i] > 0)
						{
							//create the view
							View view = LayoutInflater.from(this.context).inflate(R.layout.item_text_fixed, null);
				
							//obtain the views that represent the caption and the value
							TextView caption = (TextView)view.findViewById(R.id.caption);
							TextView value = (TextView)view.findViewById(R.id.value);
				
							//set the caption and the data display
							caption.setText(TagMemory.describeArea(this.tag.getArea(specialPages[i])));
							// Special areas show the cached config bytes, not the block read at
							// that page number.
							if (specialData[i] == null)
								value.setText(Html.fromHtml("<font color=\"#cc0000\">"+context.getString(R.string.No_read_access_)+"</font>"));
							else
							{
								//present the data based on the type
								switch (node.getValue() & 0xf0000)
								{
									default:
										value.setText(HexCodec.toHex(specialData[i]));
									break;
									case 0x20000:
										value.setText(HexCodec.toAscii(specialData[i]));
									break;
									case 0x30000:
										value.setText(HexCodec.toUtf8(specialData[i]));
									break;
								}
							}
				
							//install the entry in the root layout
							rootLayout.addView(view);
						}
					}
				}
			} break;
			//values
			case 0x300000:
			{
				//create the number view
				int count = this.tag.getNumberCount();
				// The values view leaves the title unchanged. Entries whose name is null are
				// skipped, so fewer rows than count can appear.
				for (int i = 0; i < count; i++)
				{
					//make sure the name is valid
					String name = this.tag.getString(i);
					if (name == null)
						continue;

					//create the view
					View view = LayoutInflater.from(this.context).inflate(R.layout.item_text_fixed, null);

					//obtain the views that represent the caption and the value
					TextView caption = (TextView)view.findViewById(R.id.caption);
					TextView value = (TextView)view.findViewById(R.id.value);

					//set the caption and the value
					caption.setText(name);
					// Numbers are shown in decimal.
					value.setText(Integer.toString(this.tag.getNumber(i)));

					//install the entry in the root layout
					rootLayout.addView(view);
				}
			} break;
			//access conditions
			case 0x400000:
			{
				//set the title
				title.setText(R.string.Access_conditions);

				//create the general data view
				for (int i = 0; i < this.tag.getPageCount(); i++)
				{
					//create a suitable view for the entry type
					View view = LayoutInflater.from(this.context).inflate(R.layout.item_text, null);
				
					//obtain the views that represent the caption and the value
					TextView caption = (TextView)view.findViewById(R.id.caption);
					TextView value = (TextView)view.findViewById(R.id.value);

					//set the caption
					caption.setText(new StringBuilder(context.getString(R.string.Page)).append(" ").append(i).append(" (").append(TagMemory.describeArea(this.tag.getArea(i))).append(")"));

					//set the value
					StringBuilder values = new StringBuilder(TagMemory.describeAccessHtml(this.tag.getAccess(i)));
					// The auth description goes on a second line below the access HTML. When it is
					// null, only the access line is shown.
					String auth = TagMemory.describeAuth(this.tag.getAuth(i));
					if (auth != null)
						values.append("<br/>\n").append(auth);
					value.setText(Html.fromHtml(values.toString()));
				
					//install the entry in the root layout
					rootLayout.addView(view);
				}

				//create the special page data view ("config area")
				for (int i = 0; i < this.tag.getSectionCount(); i++)
				{
					//create the view
					View view = LayoutInflater.from(this.context).inflate(R.layout.item_text, null);

					//obtain the views that represent the caption and the value
					TextView caption = (TextView)view.findViewById(R.id.caption);
					TextView value = (TextView)view.findViewById(R.id.value);

					//set the caption
					caption.setText(TagMemory.describeArea(this.tag.getArea(this.tag.getPageCount() + i)));

					//set the value
					StringBuilder values = new StringBuilder(TagMemory.describeAccessHtml(this.tag.getAccess(this.tag.getPageCount() + i)));
					String auth = TagMemory.describeAuth(this.tag.getAuth(this.tag.getPageCount() + i));
					if (auth != null)
						values.append("<br/>\n").append(auth);
					value.setText(Html.fromHtml(values.toString()));
				
					//install the entry in the root layout
					rootLayout.addView(view);
				}

				//build the special area
				if ((this.tag instanceof UltralightMemory) && ((UltralightMemory)this.tag).isSpecialLayout())
				{
					//build helper lists
					int specialPages[] = {
						((UltralightMemory)this.tag).getAuth0Page(),
						((UltralightMemory)this.tag).getAccessPage(),
						((UltralightMemory)this.tag).getSessionPage(),
						((UltralightMemory)this.tag).getSessionAccessPage()
					};
					byte[][] specialData = {
						((UltralightMemory)this.tag).getAuthConfig(),
						((UltralightMemory)this.tag).getAccessConfig(),
						((UltralightMemory)this.tag).getSessionAuthConfig(),
						((UltralightMemory)this.tag).getSessionAccessConfig()
					};

					//show the special areas
					for (int i = 0; i < specialPages.length; i++)
					{
						//show active areas only
						if (specialPages[i] > 0)
						{
							//create the view
							View view = LayoutInflater.from(this.context).inflate(R.layout.item_text_fixed, null);
				
							//obtain the views that represent the caption and the value
							TextView caption = (TextView)view.findViewById(R.id.caption);
							TextView value = (TextView)view.findViewById(R.id.value);
				
							//set the caption and the data display
							caption.setText(TagMemory.describeArea(this.tag.getArea(specialPages[i])));
							if (specialData[i] == null)
								value.setText(Html.fromHtml("<font color=\"#cc0000\">"+context.getString(R.string.No_read_access_)+"</font>"));
							else
							{
								//present the data based on the type
								switch (node.getValue() & 0xf0000)
								{
									// With the access-condition node value 0x05400000, 0x05400000
									// & 0xf0000 = 0, so this switch always takes the hex branch.
									default:
										value.setText(HexCodec.toHex(specialData[i]));
									break;
									case 0x20000:
										value.setText(HexCodec.toAscii(specialData[i]));
									break;
									case 0x30000:
										value.setText(HexCodec.toUtf8(specialData[i]));
									break;
								}
							}
				
							//install the entry in the root layout
							rootLayout.addView(view);
						}
					}
				}
			} break;
		}
	}

	/**
	 * obtains the memory information and returns it as an array of memory information items.
	 * if the requested type is not supported then an empty array will be returned
	 * @param type the type of the report to create
	 * @return an array of MemoryInfoItem items that represent the requested type of information
	 */
	private MemoryInfoItem[] buildEntries(int type)
	{
		//generate an empty list
		ArrayList<MemoryInfoItem> items = new ArrayList<MemoryInfoItem>();

		//add the requested information
		switch(type & 0xf00000)
		{
			//display the memory basic information
			case 0:
			{
				//add some basic information
				items.add(new MemoryInfoItem("memorySize", context.getString(R.string.Memory_size), (this.tag.getMemorySize() < 0)?context.getString(R.string.unknown):this.tag.getMemorySize()+" "+context.getString(R.string.Byte), DisplayType.dispText));
				// getPageSize() is shown in bytes.
				items.add(new MemoryInfoItem("pageSize", context.getString(R.string.Page_size), this.tag.getPageSize()+" "+context.getString(R.string.Byte), DisplayType.dispText));
				// The page count row is omitted when there are no normal pages.
				if (tag.getPageCount() > 0)
					items.add(new MemoryInfoItem("numberOfPages", context.getString(R.string.Number_of_pages), Integer.toString(tag.getPageCount()), DisplayType.dispText));

				//add MIFARE Ultralight specific extra information
				if (this.tag instanceof UltralightTag)
				{
					//add a warning if a MIFARE Ultralight C lacks authentication support
					if (((UltralightTag)tag).isUltralightC() && !((UltralightTag)tag).isAuthEnabled())
						items.add(new MemoryInfoItem("ulcAuthenticationSupport", context.getString(R.string.MIFARE_Ultralight_C_authentication), Boolean.toString(false), "<font color=\"#cc0000\">"+context.getString(R.string.MIFARE_Ultralight_C_but_no_authentication_support)+"</font>", DisplayType.dispText));
				}

				//add MIFARE Ultralight / NTAG specific extra information
				if (this.tag instanceof UltralightMemory)
				{
					//add the tag information from the version reply
					if (((UltralightMemory)this.tag).hasVersionInfo())
					{
						//obtain the version reply
						VersionInfo version = ((UltralightMemory)this.tag).getVersionInfo();

						//add the tag specific information
						String vendor = (String)StatusWords.manufacturers.get((byte)(version.vendorId & 0xFF));
						// The vendor is looked up by the low byte of version.vendorId. A byte with
						// no entry in the table is shown as "0x" plus two hex digits.
						items.add(new MemoryInfoItem("productVendor", context.getString(R.string.Product_vendor), (vendor != null)?vendor:"0x"+HexCodec.toHex(new byte[] {(byte)(version.vendorId & 0xFF)}), DisplayType.dispText));
						String productType = "0x"+HexCodec.toHex(new byte[] {(byte)(version.productType & 0xFF)});
						// Only product types 3 and 4 get a product name. Any other value stays as
						// bare hex.
						switch (version.productType)
						{
							case 3: productType = "MIFARE Ultralight (0x"+HexCodec.toHex(new byte[] {(byte)(version.productType & 0xFF)})+")"; break;
							case 4: productType = "NTAG (0x"+HexCodec.toHex(new byte[] {(byte)(version.productType & 0xFF)})+")"; break;
						}
						items.add(new MemoryInfoItem("productType", context.getString(R.string.Product_type), productType, DisplayType.dispText));
						String productSubType = "0x"+HexCodec.toHex(new byte[] {(byte)(version.productSubtype & 0xFF)});
						// The sub-type is decoded only for product types 3 and 4, and only
						// subtypes 1 and 2 are named. Everything else stays as hex.
						switch (version.productType)
						{
							case 3:
							case 4:
								switch (version.productSubtype)
								{
									case 1: productSubType = "17 pF (0x"+HexCodec.toHex(new byte[] {(byte)(version.productSubtype & 0xFF)})+")"; break;
									case 2: productSubType = "50 pF (0x"+HexCodec.toHex(new byte[] {(byte)(version.productSubtype & 0xFF)})+")"; break;
								}
						}
						items.add(new MemoryInfoItem("productSubtype", context.getString(R.string.Product_subtype), productSubType, DisplayType.dispText));
						// The version is printed as majorVersion.minorVersion, so 1 and 0 become
						// "1.0".
						items.add(new MemoryInfoItem("productVersion", context.getString(R.string.Product_version), Integer.toString(version.majorVersion)+"."+Integer.toString(version.minorVersion), DisplayType.dispText));
						// The "> " prefix is added only when version.sizeExact is false. With
						// storageSize 48 this reads "> 48 Byte".
						items.add(new MemoryInfoItem("userMemorySize", context.getString(R.string.User_memory_size), (version.sizeExact?"":"> ")+version.storageSize.toString()+" "+context.getString(R.string.Byte), DisplayType.dispText));
						items.add(new MemoryInfoItem("protocolType", context.getString(R.string.Communication_protocol), "0x"+HexCodec.toHex(new byte[] {(byte)(version.protocolType & 0xFF)}), DisplayType.dispText));
					}

					//the configuration details are only shown with the normal memory layout
					if (!((UltralightMemory)this.tag).isSpecialLayout())
					{
						//add the ASCII mirror location
						if (((UltralightMemory)this.tag).getMirrorType() != MirrorMode.eUnknown)
						{
							int page = ((UltralightMemory)this.tag).getMirrorPage();
							// A mirror page below 4 is reported as no ASCII mirror.
							if (page < 4)
								items.add(new MemoryInfoItem("asciiMirror", context.getString(R.string.ASCII_mirror), context.getString(R.string.no_ASCII_mirror), DisplayType.dispText));
							else
								items.add(new MemoryInfoItem("asciiMirror", context.getString(R.string.ASCII_mirror), ((UltralightMemory)this.tag).getMirrorDescription(), DisplayType.dispText));
							// Page 0 shows no position. Pages 1 to 3 show the position in red,
							// next to the "no ASCII mirror" row above.
							if (page > 0)
							{
								int offset = ((UltralightMemory)this.tag).getMirrorOffset();
								String desc = context.getString(R.string.Page)+" "+page+" / "+context.getString(R.string.Byte)+" "+offset;
								if (page < 4)
									items.add(new MemoryInfoItem("asciiMirrorPosition", context.getString(R.string.ASCII_mirror_position), desc, "<font color=\"#cc0000\">"+desc+"</font>", DisplayType.dispText));
								else
									items.add(new MemoryInfoItem("asciiMirrorPosition", context.getString(R.string.ASCII_mirror_position), desc, DisplayType.dispText));
							}
						}

						//add the strong modulation information
						if (((UltralightMemory)this.tag).isStrongModulationDisabled())
							items.add(new MemoryInfoItem("strongModulation", context.getString(R.string.Strong_modulation_enabled), context.getString(R.string.no), DisplayType.dispText));

						//add the sleep mode bit and the field detection pin configuration
						if (((UltralightMemory)this.tag).hasFieldDetectionPin())
						{
							// This row and the field detection row appear only when
							// hasFieldDetectionPin() is true. The yes/no value comes from
							// isSleepEnabled().
							items.add(new MemoryInfoItem("sleepMode", context.getString(R.string.Sleep_mode_enabled), ((UltralightMemory)this.tag).isSleepEnabled()?context.getString(R.string.yes):context.getString(R.string.no), DisplayType.dispText));
							if (((UltralightMemory)this.tag).getFieldDetection() != FieldDetectionMode.eUnknown)
								items.add(new MemoryInfoItem("fieldDetectionPin", context.getString(R.string.Field_detection_pin), ((UltralightMemory)this.tag).getFieldDetectionDescription(), DisplayType.dispText));
						}

						//add the NFC counter information
						if (((UltralightMemory)this.tag).isNfcCounterEnabled())
							items.add(new MemoryInfoItem("nfcCounterEnabled", context.getString(R.string.NFC_counter_enabled), context.getString(R.string.yes), DisplayType.dispText));

						//add the password limit
						if (((UltralightMemory)this.tag).getAuthLimit() > 0)
							items.add(new MemoryInfoItem("authenticationMaxTries", context.getString(R.string.Maximum_negative_password_verification_attempts), Integer.toString(((UltralightMemory)this.tag).getAuthLimit()), DisplayType.dispText));
	
						//add the password enabled area
						int auth = ((UltralightMemory)this.tag).getFirstProtectedPage();
						// The first protected page is listed only when it lies between 0 and
						// getAccessPage(), inclusive. Negative or larger values are left out.
						if ((auth >= 0) && (auth <= ((UltralightMemory)this.tag).getAccessPage()))
							items.add(new MemoryInfoItem("authenticationFirstPage", context.getString(R.string.First_page_that_requires_password_verification), Integer.toString(auth), DisplayType.dispText));
					}

					//add validation of the public key and the signature
					if (((UltralightMemory)this.tag).hasSignature())
					{
						OriginalityChecker checker = ((UltralightMemory)this.tag).getOriginalityChecker();

						//add the raw signature
						items.add(new MemoryInfoItem("icSignature", context.getString(R.string.IC_signature), HexCodec.toHex(checker.getSignature()), DisplayType.dispFixedText));

						//obtain the result
						VerifyResult result = checker.getResult();
						// An undecided result shows only the unknown message, without key name,
						// key or curve.
						if (result == VerifyResult.eUndecided)
						{
							//add the result message
							items.add(new MemoryInfoItem("icSignatureValid", context.getString(R.string.IC_signature_validity), context.getString(R.string.IC_signature_validity_unknown), DisplayType.dispText));
						}
						else
						{
							//add the public verification data
							if (checker.getTagModelName() != null)
								items.add(new MemoryInfoItem("icSignaturePublicKeyName", context.getString(R.string.IC_signature_public_key_name), checker.getTagModelName(), DisplayType.dispText));
							// Each verification detail is listed only when the checker supplies
							// it.
							if (checker.getPublicKey() != null)
								items.add(new MemoryInfoItem("icSignaturePublicKey", context.getString(R.string.IC_signature_public_key), HexCodec.toHex(checker.getPublicKey()), DisplayType.dispFixedText));
							if (checker.getCurveName() != null)
								items.add(new MemoryInfoItem("icSignatureECParameters", context.getString(R.string.IC_signature_elliptic_curve_parameters), checker.getCurveName(), DisplayType.dispText));

							//add the result message
							items.add(new MemoryInfoItem("icSignatureValid", context.getString(R.string.IC_signature_validity), (result == VerifyResult.eSuccess)?context.getString(R.string.IC_signature_validity_valid):context.getString(R.string.IC_signature_validity_invalid), (result == VerifyResult.eSuccess)?context.getString(R.string.IC_signature_validity_valid):"<font color=\"#cc0000\">"+context.getString(R.string.IC_signature_validity_invalid)+"</font>", DisplayType.dispText));
						}
					}
				}
			} break;
		}

		//convert the list into an array
		// An empty list yields an empty array, so a type other than 0 returns no items rather than
		// null.
		return items.toArray(new MemoryInfoItem[0]);
	}

	/**
	 * writes the information in this view into the specified XmlSerializer
	 * @param serializer
	 */
	public final void writeXml(XmlSerializer serializer) throws IOException
	{
		//write the general information header
		serializer.startTag(null, "MemoryTag");
		// tag must be non-null here. Unlike the view methods, this method has no early return for
		// a missing tag.
		serializer.attribute(null, "type", this.tag.getTypeName());

		//create memory overview entries
		MemoryInfoItem[] items = buildEntries(0x05000000);
		if (items != null)
		{
			//add all valid items to the XML file
			serializer.startTag(null, "GeneralInformation");
	
			//write all items to the XML file
			for (MemoryInfoItem item : items)
				if ((item != null) && ((item.getType() == DisplayType.dispText) || (item.getType() == DisplayType.dispFixedText)))
				{
					//write the item information
					serializer.startTag(null, "Value");
					if (item.getName() != null)
						serializer.attribute(null, "name", item.getName());
					if (item.getDescription() != null)
						serializer.attribute(null, "description", item.getDescription());
					if (item.getValue() != null)
						try { serializer.text(item.getValue()); } catch (Exception e) { }
					serializer.endTag(null, "Value");
				}
			
			//close the general information fields
			serializer.endTag(null, "GeneralInformation");
		}

		//write the data
		serializer.startTag(null, "Data");
		// Every Data child is one page. Its index is the absolute page number.
		serializer.attribute(null, "unit", "page");

		//handle the normal pages
		for (int i = 0; i < this.tag.getPageCount(); i++)
		{
			//find the specific page of the tag
			byte[] page = this.tag.getBlock(i);

			//write the page information
			serializer.startTag(null, "Page");
			serializer.attribute(null, "index", Integer.toString(i));
			serializer.attribute(null, "type", TagMemory.describeArea(this.tag.getArea(i)));

			//write the access attributes
			String access = TagMemory.describeAccess(this.tag.getAccess(i));
			if (access != null)
				serializer.attribute(null, "access", access);
			switch (this.tag.getAuth(i))
			{
				// This fall-through is deliberate. eAuthReadWrite writes both authRead and
				// authWrite, eAuthWrite writes only authWrite, and any other value writes neither.
				case eAuthReadWrite: serializer.attribute(null, "authRead", Boolean.toString(true));
				case eAuthWrite: serializer.attribute(null, "authWrite", Boolean.toString(true)); break;
			}

			//write the data
			if (page == null)
				serializer.attribute(null, "readError", Boolean.toString(true));
			else
				serializer.text(HexCodec.toHex(page));

			//close the page
			serializer.endTag(null, "Page");
		}

		//handle the special pages
		for (int i = 0; i < this.tag.getSectionCount(); i++)
		{
			//find the specific page of the tag
			int pageNr = this.tag.getPageCount() + i;
			// Config pages continue the numbering after the normal pages. A null block here is
			// written as readable=false, not as readError.
			byte[] page = this.tag.getBlock(pageNr);

			//write the special page information
			serializer.startTag(null, "Page");
			// special=true lets a reader tell config pages apart from normal pages that share the
			// same element name.
			serializer.attribute(null, "special", Boolean.toString(true));
			serializer.attribute(null, "index", Integer.toString(pageNr));
			serializer.attribute(null, "type", TagMemory.describeArea(this.tag.getArea(pageNr)));

			//write the access attributes
			String access = TagMemory.describeAccess(this.tag.getAccess(pageNr));
			if (access != null)
				serializer.attribute(null, "access", access);
			switch (this.tag.getAuth(pageNr))
			{
				// This falls through on purpose, with the same rule as for normal pages.
				case eAuthReadWrite: serializer.attribute(null, "authRead", Boolean.toString(true));
				case eAuthWrite: serializer.attribute(null, "authWrite", Boolean.toString(true)); break;
			}

			//write the data
			if (page == null)
				serializer.attribute(null, "readable", Boolean.toString(false));
			else
				serializer.text(HexCodec.toHex(page));

			//close the page
			serializer.endTag(null, "Page");
		}

		//handle the special area
		if ((this.tag instanceof UltralightMemory) && ((UltralightMemory)this.tag).isSpecialLayout())
		{
			//build helper lists
			int specialPages[] = {
				((UltralightMemory)this.tag).getAuth0Page(),
				((UltralightMemory)this.tag).getAccessPage(),
				((UltralightMemory)this.tag).getSessionPage(),
				((UltralightMemory)this.tag).getSessionAccessPage()
			};
			byte[][] specialData = {
				((UltralightMemory)this.tag).getAuthConfig(),
				((UltralightMemory)this.tag).getAccessConfig(),
				((UltralightMemory)this.tag).getSessionAuthConfig(),
				((UltralightMemory)this.tag).getSessionAccessConfig()
			};

			//write the special areas
			for (int i = 0; i < specialPages.length; i++)
			{
				//write active areas only
				if (specialPages[i] > 0)
				{
					//write the special page information
					serializer.startTag(null, "Page");
					serializer.attribute(null, "special", Boolean.toString(true));
					// The index is the configured special page number, which need not follow the
					// config pages.
					serializer.attribute(null, "index", Integer.toString(specialPages[i]));
					serializer.attribute(null, "type", TagMemory.describeArea(this.tag.getArea(specialPages[i])));
		
					//write the access attributes
					String access = TagMemory.describeAccess(this.tag.getAccess(specialPages[i]));
					if (access != null)
						serializer.attribute(null, "access", access);
					switch (this.tag.getAuth(specialPages[i]))
					{
						// This falls through on purpose, with the same rule as for normal pages.
						case eAuthReadWrite: serializer.attribute(null, "authRead", Boolean.toString(true));
						case eAuthWrite: serializer.attribute(null, "authWrite", Boolean.toString(true)); break;
					}
		
					//write the data
					if (specialData[i] == null)
						serializer.attribute(null, "readable", Boolean.toString(false));
					else
						serializer.text(HexCodec.toHex(specialData[i]));
		
					//close the page
					serializer.endTag(null, "Page");
				}
			}
		}

		//close the page list
		serializer.endTag(null, "Data");

		//write the value information
		int count = this.tag.getNumberCount();
		// The Values element is omitted when there are no numbers. If every name is null, an empty
		// Values element is still written.
		if (count > 0)
		{
			//open the tag
			serializer.startTag(null, "Values");
	
			//write the number information
			for (int i = 0; i < count; i++)
			{
				//write the number information
				String name = this.tag.getString(i);
				if (name != null)
				{
					serializer.startTag(null, "Value");
					serializer.attribute(null, "name", name);
					serializer.attribute(null, "value", Integer.toString(this.tag.getNumber(i)));
					serializer.endTag(null, "Value");
				}
			}
	
			//close the data tag
			serializer.endTag(null, "Values");
		}

		//close the memory tag
		serializer.endTag(null, "MemoryTag");
	}
}
