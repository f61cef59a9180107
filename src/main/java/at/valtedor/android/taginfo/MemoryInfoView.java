/*
 * Turns the state of an attached Type 3 Tag into Android views and XML. addMenuCard builds a card
 * of buttons whose tags carry numeric node codes, and fillInfoView decodes such a code with bit
 * masks to choose what to show: general memory facts, the Platform AIB fields, raw block data in
 * one of three encodings, or per-block access conditions. buildInfoItems is shared by fillInfoView
 * and writeXml, so the screen and the XML export list the same general and AIB values. All public
 * methods do nothing when the tag is null.
 */
package at.valtedor.android.taginfo;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.nfc.tag.Type3Tag;
import at.valtedor.common.HexCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * A class for displaying information about the attached Type 3 Tag
 */
public final class MemoryInfoView {

	/**
	 * Supplies localized strings and the layout inflater; every caption and value text is resolved
	 * through it.
	 */
	private Context context;
	/**
	 * Source of all displayed data; when null, addMenuCard, fillInfoView and writeXml skip their
	 * work entirely.
	 */
	private Type3Tag memoryTag;


	/**
	 * Creates a new MemoryInfoView showing the information about
	 * the currently attached Type 3 Tag 
	 * 
	 * @param type3Tag
	 * @param context
	 */
	public MemoryInfoView(Type3Tag type3Tag, Context context) {
		this.context = context;
		this.memoryTag = type3Tag;
	}


	/**
	 * Returns an array of display items containing the different information for
	 * the chip configuration.
	 * 
	 * @param itemId an id describing what the item displays
	 * 
	 * @return array of display items for the item id, empty if the item id is unknown
	 */
	private MemoryInfoItem[] buildInfoItems(int itemId) {
		// Collected into a list so that optional rows can be left out, then copied to an array; an
		// unknown code gives an empty array, never null.
		List<MemoryInfoItem> items = new ArrayList<MemoryInfoItem>();

		// bits 0xF00000 select the node type
		switch (itemId & 0xF00000) {

		// Only the bits under 0xF00000 count, so the code 0x8000000 also lands here, because
		// 0x8000000 & 0xF00000 is 0.
		case 0x000000: // memory information
			// A negative capacity means the size could not be determined; it is then shown as the
			// localized "unknown" text rather than a negative byte count.
			items.add(new MemoryInfoItem("memorySize",
					context.getString(R.string.Memory_size),
					(memoryTag.getCapacity() < 0
							? context.getString(R.string.unknown)
							: memoryTag.getCapacity() + " " + context.getString(R.string.Byte)),
							DisplayType.dispText));
			// The block size is a constant string, not read from the tag.
			items.add(new MemoryInfoItem("blockSize",
					context.getString(R.string.Block_size),
					"16 " + context.getString(R.string.Byte),
					DisplayType.dispText));
			// The block count row appears only when at least one block is known, so a tag with
			// zero blocks produces four rows here instead of five.
			if (memoryTag.getBlockCount() > 0) {
				items.add(new MemoryInfoItem("numberOfBlocks",
						context.getString(R.string.Number_of_blocks),
						Integer.toString(memoryTag.getBlockCount()),
						DisplayType.dispText));
			}
			// Service codes use dispFixedText, which fillInfoView shows in the monospace item
			// layout so the hex digits line up.
			items.add(new MemoryInfoItem("serviceCodeRO",
					context.getString(R.string.Service_code) + " (" + context.getString(R.string.read_only) + ")",
					Type3Tag.toHexString(memoryTag.getReadServiceCode()),
					DisplayType.dispFixedText));
			items.add(new MemoryInfoItem("serviceCodeRW",
					context.getString(R.string.Service_code) + " (" + context.getString(R.string.read) + "/" + context.getString(R.string.write) + ")",
					Type3Tag.toHexString(memoryTag.getWriteServiceCode()),
					DisplayType.dispFixedText));

			break;

		// Reached from 0x8600000, since 0x8600000 & 0xF00000 is 0x600000; the version is built as
		// major "." minor, for example 1 and 0 give "1.0".
		case 0x600000: // Type 3 Tag Platform AIB
			items.add(new MemoryInfoItem("t3tPlatformVersion",
					context.getString(R.string.NDEF_mapping_version),
					Integer.toString(memoryTag.getMajorVersion()) + "." + Integer.toString(memoryTag.getMinorVersion()),
					DisplayType.dispText));
			items.add(new MemoryInfoItem("t3tNbr",
					context.getString(R.string.Max_number_of_blocks_in_one_read),
					Integer.toString(memoryTag.getBlocksPerRead()),
					DisplayType.dispText));
			items.add(new MemoryInfoItem("t3tNbw",
					context.getString(R.string.Max_number_of_blocks_in_one_write),
					Integer.toString(memoryTag.getBlocksPerWrite()),
					DisplayType.dispText));
			items.add(new MemoryInfoItem("t3tWriteFlag",
					context.getString(R.string.Write_flag),
					memoryTag.describeWriteState(),
					DisplayType.dispText));
			items.add(new MemoryInfoItem("t3tRWFlag",
					context.getString(R.string.RW_flag),
					memoryTag.describeAccessFlag(),
					DisplayType.dispText));
			items.add(new MemoryInfoItem("t3tMaxNumberOfBlocks",
					context.getString(R.string.Max_number_of_NDEF_data_blocks),
					Integer.toString(memoryTag.getMaxBlocks()),
					DisplayType.dispText));
			items.add(new MemoryInfoItem("t3tDataLength",
					context.getString(R.string.NDEF_data_length),
					Integer.toString(memoryTag.getNdefLength()) + " " + context.getString(R.string.Byte),
					DisplayType.dispText));
			items.add(new MemoryInfoItem("t3tChecksum",
					context.getString(R.string.Attribute_information_block_checksum),
					Integer.toString(memoryTag.getChecksum()),
					DisplayType.dispText));
			// The error row is added only on a mismatch, so a correct checksum shows no yes/no row
			// at all.
			if (memoryTag.isChecksumMismatch()) {
				items.add(new MemoryInfoItem("t3tChecksumError",
						context.getString(R.string.Has_attribute_information_block_checksum_error),
						context.getString(R.string.yes),
						DisplayType.dispText));
			}

			break;

		default:
			break;
		}

		// The zero-length array argument only sets the element type; toArray allocates a correctly
		// sized result.
		return items.toArray(new MemoryInfoItem[0]);
	}

	/**
	 * Adds the memory menu to the given container
	 * 
	 * @param container
	 */
	public final void addMenuCard(ViewGroup container) {
		// Without a container or a tag nothing is added, and no card appears.
		if (container != null && memoryTag != null) {
			LayoutInflater inflater;
			Button button;
			TextView textView;

			inflater = LayoutInflater.from(context);
			// Inflated without a parent, so the card is attached explicitly at the end with
			// container.addView.
			ViewGroup menu = (ViewGroup) inflater.inflate(R.layout.card, null);

			textView = (TextView) menu.findViewById(R.id.caption);
			textView.setVisibility(View.VISIBLE);
			textView.setText(memoryTag.getName());

			View button1 = inflater.inflate(R.layout.menu_button, null);
			button = (Button) button1.findViewById(R.id.menu_button);
			button.setText(R.string.show_memory_information);
			// Each button's TreeNode carries a code that fillInfoView decodes: masked with
			// 0xF00000 this one selects the memory information case.
			button.setTag(new TreeNode(0x8000000)); // memory information
			menu.addView(button1);

			// The AIB button is offered only when the tag has attribute data, matching the
			// condition writeXml uses for the Type3TagPlatform element.
			if (memoryTag.hasAttributes()) {
				View button1a = inflater.inflate(R.layout.menu_button, null);
				button = (Button) button1a.findViewById(R.id.menu_button);
				button.setText(R.string.show_Type_3_Tag_Platform_AIB);
				button.setTag(new TreeNode(0x8600000)); // Type 3 Tag Platform AIB
				menu.addView(button1a);
			}

			View button2 = inflater.inflate(R.layout.menu_button, null);
			button = (Button) button2.findViewById(R.id.menu_button);
			button.setText(R.string.show_data_hex);
			// Masked with 0xF00000 this gives 0x200000 (memory data); masked with 0xF0000 it gives
			// 0x10000, which matches neither ASCII nor UTF-8 and so falls to the hex default.
			button.setTag(new TreeNode(0x8210000)); // data as hex
			menu.addView(button2);

			View button2b = inflater.inflate(R.layout.menu_button, null);
			button = (Button) button2b.findViewById(R.id.menu_button);
			button.setText(R.string.show_data_ascii);
			// 0x8220000 & 0xF0000 is 0x20000, the ASCII mode.
			button.setTag(new TreeNode(0x8220000)); // data as ASCII
			menu.addView(button2b);

			View button2c = inflater.inflate(R.layout.menu_button, null);
			button = (Button) button2c.findViewById(R.id.menu_button);
			button.setText(R.string.show_data_utf8);
			// 0x8230000 & 0xF0000 is 0x30000, the UTF-8 mode.
			button.setTag(new TreeNode(0x8230000)); // data as UTF-8
			menu.addView(button2c);

			// Access conditions are offered only when the tag reports extended support; the
			// 0x400000 code selects that case in fillInfoView.
			if (memoryTag.supportsExtended()) {
				View button3 = inflater.inflate(R.layout.menu_button, null);
				button = (Button) button3.findViewById(R.id.menu_button);
				button.setText(R.string.show_access_conditions);
				button.setTag(new TreeNode(0x8400000)); // access conditions
				menu.addView(button3);
			}

			container.addView(menu);
		}
	}

	/**
	 * Fills the given layout container with the chip information
	 * for the given tree node, setting the given text view to the appropriate
	 * title.
	 * 
	 * @param layoutContainer
	 * @param title
	 * @param node
	 */
	public final void fillInfoView(ViewGroup layoutContainer, TextView title,
			TreeNode node) {
		// Any missing argument or a null tag leaves the container and the title untouched.
		if (layoutContainer != null && title != null && node != null
				&& memoryTag != null) {
			// fill layout with content
			LayoutInflater inflater;
			inflater = LayoutInflater.from(context);
			View contentView = null;

			switch (node.getValue() & 0xF00000) {

			case 0x000000: // memory information
			case 0x600000: // Type 3 Tag Platform AIB
				// Both cases share the item rendering below; only the title depends on which of
				// the two codes matched.
				if ((node.getValue() & 0xF00000) == 0x000000)
					title.setText(R.string.Memory_information);
				else title.setText(R.string.Type_3_Tag_Platform_AIB);

				MemoryInfoItem[] memItems = buildInfoItems(node.getValue());
				if (memItems != null) {
					// Items with the types dispHRule or dispImage get no layout in the switch
					// below, so contentView stays null and they are skipped.
					for (MemoryInfoItem item : memItems) {
						if (item != null) {
							// Reset for each item so a view inflated for an earlier item is never
							// added twice.
							contentView = null;

							// select appropriate layout for item
							switch (item.getType()) {

							case dispText:
								contentView = inflater.inflate(R.layout.item_text, null);
								break;

							case dispFixedText:
								contentView = inflater.inflate(R.layout.item_text_fixed, null);
								break;

							default:
								break;
							}

							// fill content
							if (contentView != null) {
								TextView captionView = (TextView) contentView
										.findViewById(R.id.caption);
								TextView valueView = (TextView) contentView
										.findViewById(R.id.value);

								captionView.setText(item.getDescription());
								// An HTML value, when present, wins over the plain value and is
								// rendered as styled text.
								if (item.getHtmlValue() == null)
									valueView.setText(item.getValue());
								else
									valueView.setText(Html.fromHtml(item.getHtmlValue()));
								layoutContainer.addView(contentView);
							}
						}
					}
				}

				break;

			case 0x200000: // memory data, bits 0xF0000 select the data mode
				// A second mask selects the encoding from the next lower nibble; any value other
				// than 0x20000 or 0x30000 means hex, and the title and the per-block text use the
				// same test so they always agree.
				switch (node.getValue() & 0xF0000) {
				case 0x20000: // ASCII
					title.setText(R.string.data_ascii);
					break;

				case 0x30000: // UTF-8
					title.setText(R.string.data_utf8);
					break;

				default:
					title.setText(R.string.data_hex);
				}

				// One row per block read from the tag; the caption uses the tag's block number,
				// which can differ from the loop index i.
				for (int i = 0; i < memoryTag.getBlockCount(); i++) {
					byte[] rawBlockData = memoryTag.getBlock(i);
					int blockNumber = memoryTag.getBlockNumber(i);
					contentView = inflater.inflate(R.layout.item_text_fixed, null); // use monospace text box
					TextView captionView = (TextView) contentView
							.findViewById(R.id.caption);
					TextView valueView = (TextView) contentView
							.findViewById(R.id.value);

					captionView.setText(
							new StringBuilder(context.getString(R.string.Block))
							.append(" ").append(blockNumber)
							.append(" (").append(Type3Tag.describeChipDataType(memoryTag.getBlockType(i))).append(")"));
					// A block that could not be read shows a red "read error" text instead of
					// data.
					if (rawBlockData == null)
						valueView.setText(Html.fromHtml("<font color=\"#cc0000\">" + context.getString(R.string.read_error) + "</font>"));
					else {
						// print data as hex/ascii/utf8
						switch (node.getValue() & 0xF0000) {
						case 0x20000: // ASCII
							valueView.setText(HexCodec.toAscii(rawBlockData));
							break;

						case 0x30000: // UTF-8
							valueView.setText(HexCodec.toUtf8(rawBlockData));
							break;

						default:
							valueView.setText(HexCodec.toHex(rawBlockData));
						}
					}
					layoutContainer.addView(contentView);
				}

				break;

			case 0x400000: // access conditions
				title.setText(R.string.Access_conditions);

				for (int i = 0; i < memoryTag.getBlockCount(); i++) {
					int blockNumber = memoryTag.getBlockNumber(i);
					contentView = inflater.inflate(R.layout.item_text, null);
					TextView captionView = (TextView) contentView
							.findViewById(R.id.caption);
					TextView valueView = (TextView) contentView
							.findViewById(R.id.value);

					captionView.setText(
							new StringBuilder(context.getString(R.string.Block))
							.append(" ").append(blockNumber)
							.append(" (").append(Type3Tag.describeChipDataType(memoryTag.getBlockType(i))).append(")"));
					// The block access description is already HTML; a non-null authentication
					// description is appended after a line break, then the whole text is rendered
					// with Html.fromHtml.
					StringBuilder acText = new StringBuilder(Type3Tag.describeBlockAccessHtml(memoryTag.getBlockAccess(i)));
					String auth = Type3Tag.describeAuthMode(memoryTag.getAuthMode(i));
					if (auth != null)
						acText.append("<br/>\n").append(auth);
					valueView.setText(Html.fromHtml(acText.toString()));
					layoutContainer.addView(contentView);
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Writes the configuration and other data contained in this view as XML to the given serializer
	 * 
	 * @param xmlSerializer
	 * @throws IOException
	 */
	public final void writeXml(XmlSerializer xmlSerializer) throws IOException {
		if (memoryTag != null) {
			xmlSerializer.startTag(null, "MemoryTag");
			// XmlSerializer requires all attributes of an element before any text or child, so
			// attributes are always written right after startTag.
			xmlSerializer.attribute(null, "type", memoryTag.getName());

			// save memory information
			MemoryInfoItem[] memoryInfoItems = buildInfoItems(0x8000000);
			if (memoryInfoItems != null) {
				xmlSerializer.startTag(null, "GeneralInformation");
				for (MemoryInfoItem item : memoryInfoItems) {
					if (item != null) {
						// Only text items are exported; rows of other display types have no value
						// to write.
						if (item.getType() == DisplayType.dispText ||
								item.getType() == DisplayType.dispFixedText) {
							xmlSerializer.startTag(null, "Value");
							// Null name, description or value is simply omitted, giving a Value
							// element with fewer attributes or no text rather than an empty one.
							if (item.getName() != null)
								xmlSerializer.attribute(null, "name", item.getName());
							if (item.getDescription() != null)
								xmlSerializer.attribute(null, "description", item.getDescription());
							if (item.getValue() != null)
								try { xmlSerializer.text(item.getValue()); } catch (Exception e) { }
							xmlSerializer.endTag(null, "Value");
						}
					}
				}
				xmlSerializer.endTag(null, "GeneralInformation");
			}

			// save NFC Forum Type 3 Tag Platform AIB information
			if (memoryTag.hasAttributes()) {
				// 0x8600000 masks to 0x600000, the AIB items; this element is written only when
				// the tag has attributes.
				memoryInfoItems = buildInfoItems(0x8600000);
				if (memoryInfoItems != null) {
					xmlSerializer.startTag(null, "Type3TagPlatform");
					for (MemoryInfoItem item : memoryInfoItems) {
						if (item != null) {
							if (item.getType() == DisplayType.dispText ||
									item.getType() == DisplayType.dispFixedText) {
								xmlSerializer.startTag(null, "Value");
								if (item.getName() != null)
									xmlSerializer.attribute(null, "name", item.getName());
								if (item.getDescription() != null)
									xmlSerializer.attribute(null, "description", item.getDescription());
								if (item.getValue() != null)
									try { xmlSerializer.text(item.getValue()); } catch (Exception e) { }
								xmlSerializer.endTag(null, "Value");
							}
						}
					}
					xmlSerializer.endTag(null, "Type3TagPlatform");
				}
			}

			// save data blocks
			xmlSerializer.startTag(null, "Data");
			// Marks the children as blocks, each identified by its block number.
			xmlSerializer.attribute(null, "unit", "block");

			for (int i = 0; i < memoryTag.getBlockCount(); i++) {
				byte[] rawBlockData = memoryTag.getBlock(i);
				int blockNumber = memoryTag.getBlockNumber(i);
				xmlSerializer.startTag(null, "Block");
				// The index attribute is the tag's block number, not the loop index.
				xmlSerializer.attribute(null, "index", Integer.toString(blockNumber));
				xmlSerializer.attribute(null, "type", Type3Tag.describeChipDataType(memoryTag.getBlockType(i)));
				// The access attribute is written only when a description exists for the block's
				// access value.
				String blockAccessState = Type3Tag.describeBlockAccess(memoryTag.getBlockAccess(i));
				if (blockAccessState != null)
					xmlSerializer.attribute(null, "access", blockAccessState);

				// A failed read is recorded as readError="true" with no text; otherwise the block
				// is always exported as hex, whatever mode the screen uses.
				if (rawBlockData == null)
					xmlSerializer.attribute(null, "readError", Boolean.toString(true));
				else
					xmlSerializer.text(HexCodec.toHex(rawBlockData));
				xmlSerializer.endTag(null, "Block");
			}
			// Closing tags mirror the opening order exactly; an unbalanced endTag would make the
			// serializer fail.
			xmlSerializer.endTag(null, "Data");

			xmlSerializer.endTag(null, "MemoryTag");
		}
	}
}
