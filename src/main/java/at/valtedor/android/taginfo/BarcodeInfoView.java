/*
 * Presents a barcode-style tag (BarcodeInfo) in three ways: as a card with menu buttons, as detail
 * pages and as XML. addBarcodeCard attaches a TreeNode id to each button. When a button is picked,
 * showInfo masks that id with 0xf00000 and asks getInfoItems for the matching page. serialize
 * calls getInfoItems with the same two button ids, so the XML holds the same values as the screen,
 * in the same order. The tag and context are set once in the constructor, and every method reads
 * them.
 */
package at.valtedor.android.taginfo;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.nfc.tag.BarcodeInfo;
import at.valtedor.android.util.LinkMovement;
import at.valtedor.common.HexCodec;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public final class BarcodeInfoView {
	/**
	 * Source of every shown value. addBarcodeCard and showInfo add nothing when it is null, while
	 * serialize requires it to be non-null.
	 */
	private BarcodeInfo tag;
	private Context context;
	
	public BarcodeInfoView(BarcodeInfo tag, Context context) {
		this.context = context;
		this.tag = tag;
	}
	
	/**
	 * Builds the rows of one page from the masked sub-page bits of selectedNode. An id whose
	 * masked bits match neither case gives an empty array, never null. Each item carries a machine
	 * name used as the XML attribute, a localized caption, a plain value, and in the five-argument
	 * form a second display-only string.
	 */
	private MemoryInfoItem[] getInfoItems(int selectedNode) {
		ArrayList<MemoryInfoItem> memItems = new ArrayList<MemoryInfoItem>();
		
		// bits 20-23 of the node id select the sub-page of this card
		switch(selectedNode & 0xf00000) {
			case 0:
				if (tag.isThinfilm()) {
					// A negative byte length is shown as unknown. Otherwise a length of 128
					// becomes "128 " followed by the localized byte unit.
					memItems.add(new MemoryInfoItem("memorySize", context.getString(R.string.Memory_size), tag.getByteLength() < 0 ? context.getString(R.string.unknown) : (tag.getByteLength() + " " + context.getString(R.string.Byte)), DisplayType.dispText));
					// The plain value is the raw read-only flag, while the display text answers
					// "is writable", so a read-only true shows no.
					memItems.add(new MemoryInfoItem("readOnly", context.getString(R.string.is_tag_writable), Boolean.toString(tag.isReadOnly()), context.getString(tag.isReadOnly() ? R.string.no : R.string.yes), DisplayType.dispText));
				}
				// Checksum rows appear only when a checksum exists and fails validation.
				// addBarcodeCard uses the same condition to decide on the memory button.
				if (!tag.isChecksumValid() && (tag.getChecksum() != null)) {
					// The red font markup affects only the on-screen text; serialize writes the
					// plain "false".
					memItems.add(new MemoryInfoItem("crcValid", context.getString(R.string.Is_CRC_checksum_valid), Boolean.toString(false), "<font color=\"#cc0000\">" + context.getString(R.string.no) + "</font>", DisplayType.dispText));
					memItems.add(new MemoryInfoItem("crcExpected", context.getString(R.string.Expected_CRC_checksum), HexCodec.toHex(tag.getChecksum()), DisplayType.dispFixedText));
				}
				break;
			case 2097152:
				// -1 means no scheme. Otherwise only the low 8 bits are hex-formatted, so schemes
				// 261 and 5 print the same.
				if (tag.getScheme() != -1) {
					memItems.add(new MemoryInfoItem("formatIdentifier", context.getString(R.string.Data_type_format_identifier), "0x" + HexCodec.toHex(new byte[] {(byte)(tag.getScheme() & 0xff)}), DisplayType.dispText));
				}
				if (tag.getSchemeDescription() != null) {
					memItems.add(new MemoryInfoItem("formatName", context.getString(R.string.Data_type_format), tag.getSchemeDescription(), DisplayType.dispText));
				}
				if (tag.getPayload() != null) {
					if (tag.isUri()) {
						// The payload is HTML-escaped before it serves as both link target and
						// link text, so characters such as & or quotes cannot break the markup.
						// The unescaped payload stays as the plain value written to XML.
						String encodedPayload = TextUtils.htmlEncode(tag.getPayload());
						memItems.add(new MemoryInfoItem("dataPayload", context.getString(R.string.Data_payload), tag.getPayload(), "<a href=\"" + encodedPayload + "\">" + encodedPayload + "</a>", DisplayType.dispText));
					} else if (tag.isText()) {
						// Text payloads use the fixed-width layout; other non-URI payloads use the
						// normal one.
						memItems.add(new MemoryInfoItem("dataPayload", context.getString(R.string.Data_payload), tag.getPayload(), DisplayType.dispFixedText));
					} else {
						memItems.add(new MemoryInfoItem("dataPayload", context.getString(R.string.Data_payload), tag.getPayload(), DisplayType.dispText));
					}
				}
				// The raw data row is always added to the data page, even when there is no
				// payload, as the hex form of the tag id.
				memItems.add(new MemoryInfoItem("barcodeData", context.getString(R.string.Raw_data), HexCodec.toHex(tag.getId()), DisplayType.dispFixedText));
				break;
		}
		
		return memItems.toArray(new MemoryInfoItem[0]);
	}
	
	/**
	 * Appends a card titled with the tag title to parentLayout. Each button carries a TreeNode
	 * whose value later reaches showInfo: 218103808 masks to 0 (memory page) and 220200960 masks
	 * to 2097152 (data page). Nothing is added when parentLayout or tag is null.
	 */
	public final void addBarcodeCard(ViewGroup parentLayout) {
		if (parentLayout != null && tag != null) {
			ViewGroup cardView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card, null);
			TextView titleView = (TextView) cardView.findViewById(R.id.caption);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(tag.getTitle());
			
			// The memory button is offered only when page 0 would get at least one row, mirroring
			// the two conditions in getInfoItems.
			if (tag.isThinfilm() || (!tag.isChecksumValid() && tag.getChecksum() != null)) {
				View menuBtnView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
				Button menuBtn = (Button) menuBtnView.findViewById(R.id.menu_button);
				menuBtn.setText(R.string.show_memory_information);
				menuBtn.setTag(new TreeNode(218103808));
				cardView.addView(menuBtnView);
			}
			
			View menuBtnView2 = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
			Button menuBtn2 = (Button) menuBtnView2.findViewById(R.id.menu_button);
			menuBtn2.setText(R.string.show_data);
			menuBtn2.setTag(new TreeNode(220200960));
			cardView.addView(menuBtnView2);
			
			parentLayout.addView(cardView);
		}
	}
	
	/**
	 * Sets the page title and appends one row view per item. The masked id chooses the title here
	 * and the rows inside getInfoItems, so an id outside both cases leaves the views unchanged.
	 */
	public final void showInfo(ViewGroup parentView, TextView titleView, TreeNode selectedNode) {
		if (parentView != null && titleView != null && selectedNode != null && tag != null) {
			switch(selectedNode.getValue() & 0xf00000) {
				case 0:
					titleView.setText(R.string.Memory_information);
					MemoryInfoItem[] memItems = getInfoItems(selectedNode.getValue());
					if (memItems != null) {
						for (MemoryInfoItem i : memItems) {
							if (i != null) {
								View itemView = null;
									
								// Items of any other type get no view and are skipped.
								switch(i.getType()) {
									case dispText:
										itemView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
										break;
									case dispFixedText:
										itemView = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
										break;
								}
									
								if (itemView != null) {
									TextView captionView = (TextView)itemView.findViewById(R.id.caption);
									TextView valueView = (TextView)itemView.findViewById(R.id.value);
									captionView.setText(i.getDescription());
									// Items with a display string are rendered through
									// Html.fromHtml and given LinkMovement, so links such as the
									// URI payload can be tapped.
									if (i.getHtmlValue() == null) {
										valueView.setText(i.getValue());
									} else {
										valueView.setText(Html.fromHtml(i.getHtmlValue()));
										valueView.setMovementMethod(LinkMovement.getInstance());
									}
									parentView.addView(itemView);
								}
							}
						}
					}
					break;
				case 2097152:
					titleView.setText(R.string.Data);
					MemoryInfoItem[] dataItems = getInfoItems(selectedNode.getValue());
					if (dataItems != null) {
						for (MemoryInfoItem i : dataItems) {
							if (i != null) {
								View itemView = null;
									
								switch(i.getType()) {
									case dispText:
										itemView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
										break;
									case dispFixedText:
										itemView = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
										break;
								}
									
								if (itemView != null) {
									TextView captionView = (TextView)itemView.findViewById(R.id.caption);
									TextView valueView = (TextView)itemView.findViewById(R.id.value);
									captionView.setText(i.getDescription());
									if (i.getHtmlValue() == null) {
										valueView.setText(i.getValue());
									} else {
										valueView.setText(Html.fromHtml(i.getHtmlValue()));
										valueView.setMovementMethod(LinkMovement.getInstance());
									}
									parentView.addView(itemView);
								}
							}
						}
					}
					break;
			}
		}
	}
	
	/**
	 * Writes a BarcodeTag element holding a GeneralInformation section, then a Data section. Each
	 * section has one Value element per text item, carrying name, description and plain value; the
	 * display string is never written. Because getInfoItems never returns null, both sections are
	 * written even when they are empty.
	 */
	public final void serialize(XmlSerializer s) throws IOException {
		s.startTag(null, "BarcodeTag");
		s.attribute(null, "type", tag.getTitle());
		
		// Same id as the memory button, so this section holds exactly the rows of the memory page.
		MemoryInfoItem[] memItems = getInfoItems(218103808);
		
		if (memItems != null) {
			s.startTag(null, "GeneralInformation");
			for (MemoryInfoItem item : memItems) {
				if (item != null) {
					if ((item.getType() == DisplayType.dispText) || (item.getType() == DisplayType.dispFixedText)) {
						s.startTag(null, "Value");
						if (item.getName() != null)
							s.attribute(null, "name", item.getName());
						if (item.getDescription() != null)
							s.attribute(null, "description", item.getDescription());
						if (item.getValue() != null) {
							// A failure while writing the text is caught and ignored, so the Value
							// element is still closed.
							try {
								s.text(item.getValue());
							} catch (Exception e) {
								
							}
						}
						s.endTag(null, "Value");
					}
				}
			}
			s.endTag(null, "GeneralInformation");
		}
		
		// Same id as the data button; it masks to 2097152, the data page.
		MemoryInfoItem[] dataItems = getInfoItems(220200960);
		if (dataItems != null) {
			s.startTag(null, "Data");
			for (MemoryInfoItem item : dataItems) {
				if (item != null) {
					if ((item.getType() == DisplayType.dispText) || (item.getType() == DisplayType.dispFixedText)) {
						s.startTag(null, "Value");
						if (item.getName() != null)
							s.attribute(null, "name", item.getName());
						if (item.getDescription() != null)
							s.attribute(null, "description", item.getDescription());
						if (item.getValue() != null) {
							try {
								s.text(item.getValue());
							} catch (Exception e) {
								
							}
						}
						s.endTag(null, "Value");
					}
				}
			}
			s.endTag(null, "Data");
		}
		
		s.endTag(null, "BarcodeTag");
	}
}
