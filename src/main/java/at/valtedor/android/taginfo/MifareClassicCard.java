/*
 * Turns a memory tag read into MifareClassicInfo into Android views and into an XML export.
 * addCard builds a summary card whose menu buttons each carry a TreeNode value. fillDetails takes
 * such a node, masks it with 0x00f00000 to pick a section (memory, directory, data, values or
 * access conditions) and appends that section's rows to a parent ViewGroup. createItems supplies
 * the memory and directory rows as MemoryInfoItem objects used by both fillDetails and writeXml,
 * so the screen and the XML carry the same fields. writeXml walks the same tag data in a fixed
 * order and has no NfcA check, while the view methods show only an error for NfcA tags.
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
import at.valtedor.android.appid.AccessMode;
import at.valtedor.android.appid.ApplicationDirectory;
import at.valtedor.android.appid.Block;
import at.valtedor.android.appid.DirectoryEntry;
import at.valtedor.android.appid.Sector;
import at.valtedor.android.appid.SectorTrailer;
import at.valtedor.android.nfc.tag.MifareClassicInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds one tag and the Context used to inflate layouts and look up strings; it keeps no other
 * state, so each call rebuilds its views or items from the tag.
 */
public final class MifareClassicCard {

	/**
	 * Source of layouts and localized strings; every inflate and getString call, including those
	 * inside createItems used by writeXml, goes through it.
	 */
	private Context context;
	/**
	 * The tag being shown; addCard and fillDetails do nothing when it is null, but writeXml reads
	 * it without a check.
	 */
	private MifareClassicInfo tag;


	public MifareClassicCard(MifareClassicInfo tag, Context context) {
		this.context = context;
		this.tag = tag;
	}


	/**
	 * Builds the rows for one section, picked by node & 0x00f00000: 0 gives memory facts, 1048576
	 * (0x00100000) gives directory status, and any other section gives an empty array, never null.
	 * Example: 101711872 & 0x00f00000 = 1048576, the directory case. Each item carries a name for
	 * XML, a caption, a plain value and sometimes an HTML value for display.
	 */
	private MemoryInfoItem[] createItems(int node) {
		ArrayList<MemoryInfoItem> items = new ArrayList<MemoryInfoItem>();
		switch (node & 0x00f00000) {

		case 0: // Memory information
			// A negative size is shown as the localized unknown word; a size of 1024 reads as 1024
			// followed by the localized byte unit.
			items.add(new MemoryInfoItem("memorySize",
					context.getString(R.string.Memory_size),
					(tag.getSize() < 0) ? context.getString(R.string.unknown) : (tag.getSize() + " " + context.getString(R.string.Byte)),
					DisplayType.dispText));

			// The block size is fixed at 16 bytes here rather than read from the tag.
			items.add(new MemoryInfoItem("blockSize",
					context.getString(R.string.Block_size),
					"16 " + context.getString(R.string.Byte),
					DisplayType.dispText));

			// Block and sector counts are shown only when positive, so a tag reporting 0 or a
			// negative count gets no row instead of a misleading number.
			if(tag.getDataLength() > 0) {
				items.add(new MemoryInfoItem("numberOfBlocks",
						context.getString(R.string.Number_of_blocks),
						Integer.toString(tag.getDataLength()),
						DisplayType.dispText));
			}

			if(tag.getSectorCount() > 0) {
				items.add(new MemoryInfoItem("numberOfSectors",
						context.getString(R.string.Number_of_sectors),
						Integer.toString(tag.getSectorCount()),
						DisplayType.dispText));
			}
			break;

		case 1048576: // MAD
			// Directory rows exist only when the sector map is present and usable; otherwise this
			// case leaves the list empty.
			if(tag.getSectorMap() != null && tag.getSectorMap().isUsable()) {
				// A failed check is reported as an extra row whose plain value is "false" for XML
				// and whose HTML value is a red localized no for display; a passing check adds no
				// row.
				if(!tag.getSectorMap().isValid()) {
					items.add(new MemoryInfoItem("madValid",
							context.getString(R.string.is_mad_valid),
							Boolean.toString(false),
							"<font color=\"#cc0000\">" + context.getString(R.string.no) + "</font>",
							DisplayType.dispText));
				}

				// The layout number decides which checks apply: layout 1 checks the checksums,
				// layout 2 also checks the two per-sector results, and any other number is shown
				// as an invalid version with the number inserted, so layout 3 fills the format
				// string with "3".
				switch(tag.getSectorMap().getLayout()) {
				case 1: // MAD 1
					if(!tag.getSectorMap().isChecksumsOk()) {
						items.add(new MemoryInfoItem("crcValid",
								context.getString(R.string.is_mad_crc_valid),
								Boolean.toString(false),
								"<font color=\"#cc0000\">" + context.getString(R.string.no) + "</font>",
								DisplayType.dispText));
					}
					items.add(new MemoryInfoItem("madVersion",
							context.getString(R.string.MAD_version),
							context.getString(R.string.mad_version_1),
							DisplayType.dispText));
					break;

				case 2: // MAD 2
					if(!tag.getSectorMap().isChecksumsOk()) {
						items.add(new MemoryInfoItem("crcValid",
								context.getString(R.string.is_mad_crc_valid),
								Boolean.toString(false),
								"<font color=\"#cc0000\">" + context.getString(R.string.no) + "</font>",
								DisplayType.dispText));
					}
					// Layout 2 reports isSector1Ok and isSector2Ok as separate rows with their own
					// names, so XML readers can tell which one failed.
					if(!tag.getSectorMap().isSector1Ok()) {
						items.add(new MemoryInfoItem("crcValidMad1",
								context.getString(R.string.is_mad_crc_1_valid),
								Boolean.toString(false),
								"<font color=\"#cc0000\">" + context.getString(R.string.no) + "</font>",
								DisplayType.dispText));
					}
					if(!tag.getSectorMap().isSector2Ok()) {
						items.add(new MemoryInfoItem("crcValidMad2",
								context.getString(R.string.is_mad_crc_2_valid),
								Boolean.toString(false),
								"<font color=\"#cc0000\">" + context.getString(R.string.no) + "</font>",
								DisplayType.dispText));
					}
					items.add(new MemoryInfoItem("madVersion",
							context.getString(R.string.MAD_version),
							context.getString(R.string.mad_version_2),
							DisplayType.dispText));
					break;

				default:
					if(!tag.getSectorMap().isChecksumsOk()) {
						items.add(new MemoryInfoItem("crcValid",
								context.getString(R.string.is_mad_crc_valid),
								Boolean.toString(false),
								"<font color=\"#cc0000\">" + context.getString(R.string.no) + "</font>",
								DisplayType.dispText));
					}
					// The plain and HTML values come from the same formatted string, so only the
					// red font differs between the XML text and the screen.
					items.add(new MemoryInfoItem("madVersion",
							context.getString(R.string.MAD_version),
							String.format(context.getString(R.string.mad_version_invalid), "" + tag.getSectorMap().getLayout()),
							"<font color=\"#cc0000\">" + String.format(context.getString(R.string.mad_version_invalid), "" + tag.getSectorMap().getLayout()) + "</font>",
							DisplayType.dispText));
					break;
				}

				// Always added for a usable map; the plain value is "true" or "false" for XML
				// while the display shows the localized yes or no.
				items.add(new MemoryInfoItem("multiApplication",
						context.getString(R.string.is_multi_application_mad),
						Boolean.toString(tag.getSectorMap().isPublicDirectory()),
						context.getString(tag.getSectorMap().isPublicDirectory() ? R.string.yes : R.string.no),
						DisplayType.dispText));
			}
			break;
		}

		// An empty list becomes a zero-length array, which the callers loop over without effect.
		return items.toArray(new MemoryInfoItem[0]);
	}


	/**
	 * Inflates a card captioned with the tag description and appends it to parent, doing nothing
	 * if parent or tag is null. The card holds either an error record or a column of menu buttons,
	 * each tagged with a TreeNode whose value matches a section case in fillDetails.
	 */
	public final void addCard(ViewGroup parent) {
		if(parent != null && tag != null) {
			ViewGroup view = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.card, null);
			TextView text = (TextView)view.findViewById(R.id.caption);
			text.setVisibility(View.VISIBLE);
			text.setText(tag.getDescription());

			// A tag reached through NfcA gets only a spacer and a red error record, which matches
			// fillDetails ignoring such tags.
			if(tag.isFromNfcA()) {
				view.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));

				// error
				View record = LayoutInflater.from(context).inflate(R.layout.record, null);
				record.setBackgroundResource(R.drawable.record_area_error);

				TextView rtype = (TextView)record.findViewById(R.id.record_type);
				rtype.setVisibility(View.VISIBLE);
				rtype.setText(R.string.Error);

				text = (TextView)record.findViewById(R.id.record_payload_string);
				text.setVisibility(View.VISIBLE);
				text.setText(Html.fromHtml("<font color=\"#880000\">" + context.getString(R.string.mifare_classic_not_supported) + "</font>"));

				view.addView(record);

			} else {

				// memory information
				View mitem = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
				Button button = (Button)mitem.findViewById(R.id.menu_button);
				button.setText(R.string.show_memory_information);
				// 100663296 is 0x06000000; masked with 0x00f00000 it gives 0, the memory
				// information case.
				button.setTag(new TreeNode(100663296));
				view.addView(mitem);

				// MAD
				if(tag.getSectorMap() != null && tag.getSectorMap().isUsable()) {
					mitem = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
					button = (Button)mitem.findViewById(R.id.menu_button);
					button.setText(R.string.show_application_directory);
					button.setTag(new TreeNode(101711872));
					view.addView(mitem);
				}

				// hex data
				mitem = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
				button = (Button)mitem.findViewById(R.id.menu_button);
				button.setText(R.string.show_data_hex);
				// The three data buttons share section 0x00200000 and differ in bits 0x000f0000:
				// 102825984 has 0x00010000 (hex, the default case), 102891520 has 0x00020000
				// (ASCII) and 102957056 has 0x00030000 (UTF-8).
				button.setTag(new TreeNode(102825984));
				view.addView(mitem);

				// ascii
				mitem = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
				button = (Button)mitem.findViewById(R.id.menu_button);
				button.setText(R.string.show_data_ascii);
				button.setTag(new TreeNode(102891520));
				view.addView(mitem);

				// utf8
				mitem = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
				button = (Button)mitem.findViewById(R.id.menu_button);
				button.setText(R.string.show_data_utf8);
				button.setTag(new TreeNode(102957056));
				view.addView(mitem);

				// values
				if(tag.isReadable()) {
					mitem = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
					button = (Button)mitem.findViewById(R.id.menu_button);
					button.setText(R.string.show_values);
					button.setTag(new TreeNode(103809024));
					view.addView(mitem);
				}

				// access conditions
				mitem = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
				button = (Button)mitem.findViewById(R.id.menu_button);
				button.setText(R.string.show_access_conditions);
				// 104857600 masks to 4194304, the access conditions case; this button is always
				// added, and sectors without a readable trailer appear there as error rows.
				button.setTag(new TreeNode(104857600));
				view.addView(mitem);
			}

			parent.addView(view);
		}
	}


	/**
	 * Sets caption to the section title and appends that section's rows to parent, chosen by
	 * node.getValue() & 0x00f00000. Nothing happens if any argument or the tag is null or the tag
	 * came through NfcA, and a section value without a case leaves caption and parent unchanged.
	 * Rows are added to whatever parent already holds.
	 */
	public final void fillDetails(ViewGroup parent, TextView caption, TreeNode node) {
		if(parent != null && caption != null && node != null && tag != null && !tag.isFromNfcA()) {

			switch (node.getValue()&0x00f00000) {

			// memory information
			case 0:
				caption.setText(R.string.Memory_information);

				MemoryInfoItem[] items = createItems(node.getValue());
				if(items != null) {
					for(MemoryInfoItem i : items) {
						if(i != null) {
							View vitem = null;
							// Any item type other than dispText and dispFixedText leaves vitem
							// null, so that item is skipped instead of shown in a wrong layout.
							switch(i.getType()) {
							case dispText:
								vitem = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								break;

							case dispFixedText:
								vitem = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
								break;
							}
							if(vitem != null) {
								TextView tname, tvalue;
								tname = (TextView)vitem.findViewById(R.id.caption);
								tvalue = (TextView)vitem.findViewById(R.id.value);
								tname.setText(i.getDescription());
								// Items with an HTML value show it parsed, others show the plain
								// value, so failed checks appear in red on screen while the XML
								// keeps "false".
								if(i.getHtmlValue() == null) {
									tvalue.setText(i.getValue());
								}
								else {
									tvalue.setText(Html.fromHtml(i.getHtmlValue()));
								}
								parent.addView(vitem);
							}
						}
					}
				}
				break;

				// MAD
			case 1048576:
				caption.setText(R.string.application_directory);
				// With no usable map only the caption is set and no rows are added.
				if(tag.getSectorMap() != null && tag.getSectorMap().isUsable()) {
					items = createItems(node.getValue());
					if(items != null) {
						for(MemoryInfoItem i : items) {
							if(i != null) {
								View vitem = null;
								switch(i.getType()) {
								case dispText:
									vitem = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									break;

								case dispFixedText:
									vitem = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
									break;
								}
								if(vitem != null) {
									TextView tname, tvalue;
									tname = (TextView)vitem.findViewById(R.id.caption);
									tvalue = (TextView)vitem.findViewById(R.id.value);
									tname.setText(i.getDescription());
									if(i.getHtmlValue() == null) {
										tvalue.setText(i.getValue());
									}
									else {
										tvalue.setText(Html.fromHtml(i.getHtmlValue()));
									}
									parent.addView(vitem);
								}
							}
						}
					}

					// Entries go into one item_record group titled Applications, placed after the
					// status rows and followed by a spacer.
					ApplicationDirectory mad = tag.getSectorMap();
					ViewGroup group = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.item_record, null);
					((TextView)group.findViewById(R.id.caption)).setText(R.string.Applications);
					if(mad != null) {
						// One record per directory entry, showing the AID in hex and marked as MAD owner when
						// containsIndex is true. getDescription and getGroup must not return null,
						// since isEmpty is called on them.
						for(DirectoryEntry entry : mad.getEntries()) {
							group.addView(LayoutInflater.from(context).inflate(R.layout.record_spacer, null));

							View rcd = LayoutInflater.from(context).inflate(R.layout.record_mad, null);
							TextView ptxt = (TextView)rcd.findViewById(R.id.aid);
							TextView dtxt = (TextView)rcd.findViewById(R.id.description);
							TextView stxt = (TextView)rcd.findViewById(R.id.sectors);

							// The first line joins the localized AID label, the entry's hex form
							// and, for an entry where containsIndex is true, the localized owner
							// note in parentheses.
							StringBuilder desc = new StringBuilder(context.getString(R.string.AID));
							desc.append(" ");
							desc.append(entry.getHex());
							if(entry.containsIndex()){
								desc.append(" (");
								desc.append(context.getString(R.string.MAD_owner));
								desc.append(")");
							}
							ptxt.setText(desc);
							ptxt.setVisibility(View.VISIBLE);

							// Four cases: with both strings, the description is followed by a bold
							// italic category line parsed as HTML; a description alone is shown as
							// plain text; a group alone gets just the category line; with neither,
							// the view is set to GONE so it takes no space.
							if(!entry.getDescription().isEmpty() && !entry.getGroup().isEmpty()) {
								desc = new StringBuilder(entry.getDescription());
								desc.append("<br/><b><i>");
								desc.append(context.getString(R.string.Category));
								desc.append(":</i></b> ");
								desc.append(entry.getGroup());
								dtxt.setText(Html.fromHtml(desc.toString()));
								dtxt.setVisibility(View.VISIBLE);
							} else if(!entry.getDescription().isEmpty()) {
								dtxt.setText(entry.getDescription());
								dtxt.setVisibility(View.VISIBLE);
							} else if(!entry.getGroup().isEmpty()) {
								desc = new StringBuilder("<b><i>");
								desc.append(context.getString(R.string.Category));
								desc.append(":</i></b> ");
								desc.append(entry.getGroup());
								dtxt.setText(Html.fromHtml(desc.toString()));
								dtxt.setVisibility(View.VISIBLE);
							} else {
								dtxt.setVisibility(View.GONE);
							}

							// The sectors line is always shown, using the entry's own text for its
							// sector list.
							desc = new StringBuilder("<b><i>");
							desc.append(context.getString(R.string.Sectors));
							desc.append(":</i></b> ");
							desc.append(entry.getSectorsText());
							stxt.setText(Html.fromHtml(desc.toString()));
							stxt.setVisibility(View.VISIBLE);

							group.addView(rcd);
						}
					}
					parent.addView(group);
					parent.addView(LayoutInflater.from(context).inflate(R.layout.record_spacer, null));
				}
				break;

				// data
			case 2097152:
				// Bits 0x000f0000 pick the encoding: 131072 (0x20000) is ASCII, 196608 (0x30000)
				// is UTF-8, and anything else, including the hex button's 0x10000, falls to hex.
				switch(node.getValue()&0x000f0000) {
				case 131072:
					caption.setText(R.string.data_ascii);
					break;

				case 196608:
					caption.setText(R.string.data_utf8);
					break;

				default:
					caption.setText(R.string.data_hex);
					break;
				}
				// One fixed-width row per sector that getSector returns; a null sector is skipped
				// without a row.
				for(int idx = 0; idx < tag.getSectorCount(); idx++) {
					Sector s = tag.getSector(idx);
					if(s != null) {
						View sitem = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
						TextView tname, tvalue;
						tname = (TextView)sitem.findViewById(R.id.caption);
						tvalue = (TextView)sitem.findViewById(R.id.value);

						StringBuilder tmp = new StringBuilder(context.getString(R.string.Sector));
						tmp.append(" ");
						tmp.append(s.getIndex());
						tmp.append(":");
						tname.setText(tmp);

						tmp = new StringBuilder();
						// A <br/> goes before every block except the first, so a 4-block sector
						// gives four lines with three breaks, and the whole string is then parsed
						// as HTML.
						for(int i2 = 0; i2 < s.getBlockCount(); i2++) {
							Block b = s.getBlock(i2);
							if(i2 != 0) {
								tmp.append("<br/>");
							}

							// The same encoding choice as the caption, applied per block; a null
							// or unloaded block still takes its line as a red read error, so line
							// positions match block positions.
							if(b != null && b.isLoaded()) {
								switch(node.getValue()&0x000f0000) {
								case 131072: // ascii
									tmp.append(b.toText());
									break;

								case 196608: // utf8
									tmp.append(b.toUtf8());
									break;

								default: // hex
									tmp.append(b.toHex());
									break;
								}
							}
							else {
								tmp.append("<font color=\"#cc0000\">");
								tmp.append(context.getString(R.string.read_error));
								tmp.append("</font>");
							}
						}

						tvalue.setText(Html.fromHtml(tmp.toString()));
						parent.addView(sitem);
					}
				}
				break;

				// values
			case 3145728:
				caption.setText(R.string.Values);
				boolean anyValueBlock = false;
				// Scans every block of every returned sector, and a sector gets a row only if at
				// least one of its blocks is a loaded value block.
				for(int idx = 0; idx < tag.getSectorCount(); idx++) {
					Sector s = tag.getSector(idx);
					if(s != null) {
						StringBuilder tmp = new StringBuilder();
						// hasValueBlock marks that this sector already has a value block, so a
						// newline is added only between entries. The text is plain, not HTML, so
						// "\n" breaks the line.
						boolean hasValueBlock = false;
						for(int i2 = 0; i2 < s.getBlockCount(); i2++) {
							Block b = s.getBlock(i2);
							if(b != null && b.isLoaded() && b.isValueBlock()) {
								if(hasValueBlock) {
									tmp.append("\n");
								}
								else {
									hasValueBlock = true;
								}
								tmp.append(context.getString(R.string.Block));
								tmp.append(" ");
								// The block number shown is the loop position i2 within the
								// sector, while writeXml writes b.getIndex() for the same block.
								tmp.append(i2);
								tmp.append(": ");
								tmp.append(b.getValue());
								tmp.append(" (");
								tmp.append(context.getString(R.string.address));
								tmp.append(": ");
								tmp.append(b.getValueAddress());
								tmp.append(")");
							}
						}
						if(hasValueBlock) {
							// anyValueBlock records whether any sector had a value block. If none
							// did, a single grey "no value blocks" row is shown with its value view
							// hidden.
							anyValueBlock = true;
							View sitem = LayoutInflater.from(context).inflate(R.layout.item_text, null);
							TextView tname, tvalue;
							tname = (TextView)sitem.findViewById(R.id.caption);
							tvalue = (TextView)sitem.findViewById(R.id.value);

							StringBuilder title = new StringBuilder(context.getString(R.string.Sector));
							title.append(" ");
							title.append(s.getIndex());
							title.append(":");
							tname.setText(title);
							tvalue.setText(tmp);

							parent.addView(sitem);
						}
					}
				}
				if(!anyValueBlock) {
					View sitem = LayoutInflater.from(context).inflate(R.layout.item_text, null);
					TextView tname, tvalue;
					tname = (TextView)sitem.findViewById(R.id.caption);
					tvalue = (TextView)sitem.findViewById(R.id.value);
					tname.setText(Html.fromHtml("<font color=\"#999999\">" + context.getString(R.string.No_value_blocks) + "</font>"));
					tvalue.setVisibility(View.GONE);
					parent.addView(sitem);
				}
				break;

				// access conditions
			case 4194304:
				caption.setText(R.string.Access_conditions);
				// A returned sector with a trailer gives rows for its data blocks and then one for
				// the trailer; otherwise it gets one red row for an invalid trailer or a trailer
				// read error.
				for(int idx = 0; idx < tag.getSectorCount(); idx++) {
					Sector s = tag.getSector(idx);
					if(s != null && s.hasTrailer()) {
						SectorTrailer st = s.getTrailer();
						if(st != null && st.isValid()) {
							// The loop stops before the last block, which is the trailer: a
							// 4-block sector gives rows for blocks 0, 1 and 2 here and block 3
							// below. Each row lists read, write, increment and
							// decrement/transfer/restore rights for block i2, rendered by
							// SectorTrailer.toHtml with the same three colours used throughout.
							for(int i2 = 0; i2 < s.getBlockCount()-1; i2++) {
								View sitem = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								TextView tname, tvalue;
								tname = (TextView)sitem.findViewById(R.id.caption);
								tvalue = (TextView)sitem.findViewById(R.id.value);

								StringBuilder title = new StringBuilder(context.getString(R.string.Sector));
								title.append(" ");
								title.append(s.getIndex());
								title.append(" / ");
								title.append(context.getString(R.string.Block));
								title.append(" ");
								title.append(i2);
								title.append(":");
								tname.setText(title);

								StringBuilder tmp = new StringBuilder(250);
								tmp.append(context.getString(R.string.Read));
								tmp.append(": ");
								tmp.append(SectorTrailer.toHtml(st.getReadAccess(i2), "#cc0000", "#33ffff", "#6666ff"));
								tmp.append("<br/>");
								tmp.append(context.getString(R.string.Write));
								tmp.append(": ");
								tmp.append(SectorTrailer.toHtml(st.getWriteAccess(i2), "#cc0000", "#33ffff", "#6666ff"));
								tmp.append("<br/>");
								tmp.append(context.getString(R.string.Increment));
								tmp.append(": ");
								tmp.append(SectorTrailer.toHtml(st.getIncrementAccess(i2), "#cc0000", "#33ffff", "#6666ff"));
								tmp.append("<br/>");
								tmp.append(context.getString(R.string.Decrement_Transfer_Restore));
								tmp.append(": ");
								tmp.append(SectorTrailer.toHtml(st.getDecrementTransferRestoreAccess(i2), "#cc0000", "#33ffff", "#6666ff"));
								tvalue.setText(Html.fromHtml(tmp.toString()));

								parent.addView(sitem);
							}

							// sector trailer
							View sitem = LayoutInflater.from(context).inflate(R.layout.item_text, null);
							TextView tname, tvalue;
							tname = (TextView)sitem.findViewById(R.id.caption);
							tvalue = (TextView)sitem.findViewById(R.id.value);

							StringBuilder title = new StringBuilder(context.getString(R.string.Sector));
							title.append(" ");
							title.append(s.getIndex());
							title.append(" / ");
							title.append(context.getString(R.string.Block));
							title.append(" ");
							title.append(s.getBlockCount()-1);
							title.append(":");
							tname.setText(title);

							StringBuilder tmp = new StringBuilder(350);
							tmp.append(context.getString(R.string.Read_access_bits));
							tmp.append(": ");
							tmp.append(SectorTrailer.toHtml(st.getAccessBitsReadAccess(), "#cc0000", "#33ffff", "#6666ff"));
							tmp.append("<br/>");
							tmp.append(context.getString(R.string.Write_access_bits));
							tmp.append(": ");
							tmp.append(SectorTrailer.toHtml(st.getAccessBitsWriteAccess(), "#cc0000", "#33ffff", "#6666ff"));
							tmp.append("<br/>");
							tmp.append(context.getString(R.string.Read_key_A));
							tmp.append(": ");
							// Reading key A is always shown as never; the trailer is not asked,
							// and writeXml writes the same fixed value.
							tmp.append(SectorTrailer.toHtml(AccessMode.eNever, "#cc0000", "#33ffff", "#6666ff"));
							tmp.append("<br/>");
							tmp.append(context.getString(R.string.Write_key_A));
							tmp.append(": ");
							tmp.append(SectorTrailer.toHtml(st.getKeyAWriteAccess(), "#cc0000", "#33ffff", "#6666ff"));
							tmp.append("<br/>");
							tmp.append(context.getString(R.string.Read_key_B));
							tmp.append(": ");
							tmp.append(SectorTrailer.toHtml(st.getKeyBReadAccess(), "#cc0000", "#33ffff", "#6666ff"));
							tmp.append("<br/>");
							tmp.append(context.getString(R.string.Write_key_B));
							tmp.append(": ");
							tmp.append(SectorTrailer.toHtml(st.getKeyBWriteAccess(), "#cc0000", "#33ffff", "#6666ff"));
							tvalue.setText(Html.fromHtml(tmp.toString()));

							parent.addView(sitem);
						}
						else {
							// A trailer that is null or fails isValid gives one red row for the
							// whole sector instead of per-block rows.
							View sitem = LayoutInflater.from(context).inflate(R.layout.item_text, null);
							TextView tname, tvalue;
							tname = (TextView)sitem.findViewById(R.id.caption);
							tvalue = (TextView)sitem.findViewById(R.id.value);

							StringBuilder title = new StringBuilder(context.getString(R.string.Sector));
							title.append(" ");
							title.append(s.getIndex());
							title.append(":");
							tname.setText(title);
							tvalue.setText(Html.fromHtml("<font color=\"#cc0000\">" + context.getString(R.string.invalid_sector_trailer) + "</font>"));

							parent.addView(sitem);
						}
					}
					else {
						// Reached for a null sector or one without a trailer; the title falls back
						// to the loop index idx when there is no sector to ask for its index.
						View sitem = LayoutInflater.from(context).inflate(R.layout.item_text, null);
						TextView tname, tvalue;
						tname = (TextView)sitem.findViewById(R.id.caption);
						tvalue = (TextView)sitem.findViewById(R.id.value);

						StringBuilder title = new StringBuilder(context.getString(R.string.Sector));
						title.append(" ");
						title.append((s != null) ? s.getIndex() : idx);
						title.append(":");
						tname.setText(title);
						tvalue.setText(Html.fromHtml("<font color=\"#cc0000\">" + context.getString(R.string.trailer_read_error) + "</font>"));

						parent.addView(sitem);
					}
				}
				break;
			}
		}
	}


	/**
	 * Writes the whole tag as one MemoryTag element into a serializer the caller has already
	 * started; it neither starts nor ends the document. Elements follow a fixed order:
	 * GeneralInformation, optional Applications, Data, then optional Values. IOException from the
	 * serializer propagates, except where a value's text write is caught.
	 */
	public final void writeXml(XmlSerializer x) throws IOException {
		MemoryInfoItem[] items;

		// <MemoryTag>
		x.startTag(null, "MemoryTag");
		// The type attribute must be written right after startTag, because an XmlSerializer
		// accepts attributes only before any child content.
		x.attribute(null, "type", tag.getDescription());

		// memory information
		items = createItems(100663296);
		if(items != null) {
			x.startTag(null, "GeneralInformation");
			for(MemoryInfoItem i : items) {
				if(i != null) {
					if(i.getType() == DisplayType.dispText ||
							i.getType() == DisplayType.dispFixedText) {
						x.startTag(null, "Value");
						if(i.getName() != null) {
							x.attribute(null, "name", i.getName());
						}
						if(i.getDescription() != null) {
							x.attribute(null, "description", i.getDescription());
						}
						if(i.getValue() != null) {
							// Any exception from writing this text, IOException included, is
							// swallowed, so the Value element is still closed and the export goes
							// on.
							try {
								x.text(i.getValue());
							} catch(Exception ex) {
							}
						}
						x.endTag(null, "Value");
					}
				}
			}
			x.endTag(null, "GeneralInformation");
		}

		// MAD
		if(tag.getSectorMap() != null && tag.getSectorMap().isUsable()) {
			x.startTag(null, "Applications");
			x.startTag(null, "GeneralInformation");
			// 101711872 masks to 1048576, the directory case of createItems.
			items = createItems(101711872);
			if(items != null) {
				for(MemoryInfoItem i : items) {
					if(i != null) {
						if(i.getType() == DisplayType.dispText ||
								i.getType() == DisplayType.dispFixedText) {
							x.startTag(null, "Value");
							if(i.getName() != null) {
								x.attribute(null, "name", i.getName());
							}
							if(i.getDescription() != null) {
								x.attribute(null, "description", i.getDescription());
							}
							if(i.getValue() != null) {
								try {
									x.text(i.getValue());
								} catch(Exception ex) {
								}
							}
							x.endTag(null, "Value");
						}
					}
				}
			}
			x.endTag(null, "GeneralInformation");

			ApplicationDirectory mad = tag.getSectorMap();
			if(mad != null) {
				// Each entry becomes an Application with aid and madOwner attributes written
				// first, then optional description and group elements, then one ApplicationSector
				// per sector index; an empty string produces no element.
				for(DirectoryEntry entry : mad.getEntries()) {
					x.startTag(null, "Application");
					x.attribute(null, "aid", entry.getHex());
					x.attribute(null, "madOwner", Boolean.toString(entry.containsIndex()));
					if(!entry.getDescription().isEmpty()) {
						x.startTag(null, "ApplicationString");
						x.text(entry.getDescription());
						x.endTag(null, "ApplicationString");
					}
					if(!entry.getGroup().isEmpty()) {
						x.startTag(null, "ClusterString");
						x.text(entry.getGroup());
						x.endTag(null, "ClusterString");
					}
					if(entry.getSectors() != null) {
						for(int sector : entry.getSectors()) {
							x.startTag(null, "ApplicationSector");
							x.attribute(null, "index", Integer.toString(sector));
							x.endTag(null, "ApplicationSector");
						}
					}
					x.endTag(null, "Application");
				}
			}
			x.endTag(null, "Applications");
		}

		// data
		x.startTag(null, "Data");
		x.attribute(null, "unit", "sector:block");
		for(int idx = 0; idx < tag.getSectorCount(); idx++) {
			Sector s = tag.getSector(idx);
			x.startTag(null, "Sector");

			if(s != null) {
				x.attribute(null, "index", Integer.toString(s.getIndex()));
				SectorTrailer t = s.getTrailer();
				// A sector without a trailer is marked trailerAccess="true", one whose trailer
				// fails isValid is marked trailerValid="false", and a valid trailer adds neither.
				if(!s.hasTrailer()) {
					x.attribute(null, "trailerAccess", Boolean.toString(true));
				}
				else if(s != null && !t.isValid()) {
					x.attribute(null, "trailerValid", Boolean.toString(false));
				}

				for(int i2 = 0; i2 < s.getBlockCount(); i2++) {
					Block b = s.getBlock(i2);
					// Every block position gets a Block element; a null block records its loop
					// position i2 as index together with readError.
					x.startTag(null, "Block");

					// block index
					if(b != null) {
						x.attribute(null, "index", Integer.toString(b.getIndex()));

						// access conditions
						if(s.hasTrailer() && t.isValid()) {
							if(b.getIndex() != s.getBlockCount()-1) {
								// Each switch maps eNever, eKeyA, eKeyB and eKeyAB to "never",
								// "keyA", "keyB" and "keyA|keyB"; any other mode writes no
								// attribute, so a reader must allow it to be absent.
								switch(t.getReadAccess(b.getIndex())) {
								case eNever:
									x.attribute(null, "accessRead", "never");
									break;
								case eKeyA:
									x.attribute(null, "accessRead", "keyA");
									break;
								case eKeyB:
									x.attribute(null, "accessRead", "keyB");
									break;
								case eKeyAB:
									x.attribute(null, "accessRead", "keyA|keyB");
									break;
								default:
									break;
								}
								switch(t.getWriteAccess(b.getIndex())) {
								case eNever:
									x.attribute(null, "accessWrite", "never");
									break;
								case eKeyA:
									x.attribute(null, "accessWrite", "keyA");
									break;
								case eKeyB:
									x.attribute(null, "accessWrite", "keyB");
									break;
								case eKeyAB:
									x.attribute(null, "accessWrite", "keyA|keyB");
									break;
								default:
									break;
								}
								switch(t.getIncrementAccess(b.getIndex())) {
								case eNever:
									x.attribute(null, "accessIncrement", "never");
									break;
								case eKeyA:
									x.attribute(null, "accessIncrement", "keyA");
									break;
								case eKeyB:
									x.attribute(null, "accessIncrement", "keyB");
									break;
								case eKeyAB:
									x.attribute(null, "accessIncrement", "keyA|keyB");
									break;
								default:
									break;
								}
								switch(t.getDecrementTransferRestoreAccess(b.getIndex())) {
								case eNever:
									x.attribute(null, "accessDecrementTransferRestore", "never");
									break;
								case eKeyA:
									x.attribute(null, "accessDecrementTransferRestore", "keyA");
									break;
								case eKeyB:
									x.attribute(null, "accessDecrementTransferRestore", "keyB");
									break;
								case eKeyAB:
									x.attribute(null, "accessDecrementTransferRestore", "keyA|keyB");
									break;
								default:
									break;
								}
							}
							else {
								// access conditions sector trailer
								switch(t.getAccessBitsReadAccess()) {
								case eNever:
									x.attribute(null, "accessReadAccessBits", "never");
									break;
								case eKeyA:
									x.attribute(null, "accessReadAccessBits", "keyA");
									break;
								case eKeyB:
									x.attribute(null, "accessReadAccessBits", "keyB");
									break;
								case eKeyAB:
									x.attribute(null, "accessReadAccessBits", "keyA|keyB");
									break;
								default:
									break;
								}
								switch(t.getAccessBitsWriteAccess()) {
								case eNever:
									x.attribute(null, "accessWriteAccessBits", "never");
									break;
								case eKeyA:
									x.attribute(null, "accessWriteAccessBits", "keyA");
									break;
								case eKeyB:
									x.attribute(null, "accessWriteAccessBits", "keyB");
									break;
								case eKeyAB:
									x.attribute(null, "accessWriteAccessBits", "keyA|keyB");
									break;
								default:
									break;
								}
								// Switching on the constant eNever always writes
								// accessReadKeyA="never", matching the fixed value fillDetails
								// displays.
								switch(AccessMode.eNever) {
								case eNever:
									x.attribute(null, "accessReadKeyA", "never");
									break;
								case eKeyA:
									x.attribute(null, "accessReadKeyA", "keyA");
									break;
								case eKeyB:
									x.attribute(null, "accessReadKeyA", "keyB");
									break;
								case eKeyAB:
									x.attribute(null, "accessReadKeyA", "keyA|keyB");
									break;
								default:
									break;
								}
								switch(t.getKeyAWriteAccess()) {
								case eNever:
									x.attribute(null, "accessWriteKeyA", "never");
									break;
								case eKeyA:
									x.attribute(null, "accessWriteKeyA", "keyA");
									break;
								case eKeyB:
									x.attribute(null, "accessWriteKeyA", "keyB");
									break;
								case eKeyAB:
									x.attribute(null, "accessWriteKeyA", "keyA|keyB");
									break;
								default:
									break;
								}
								switch(t.getKeyBReadAccess()) {
								case eNever:
									x.attribute(null, "accessReadKeyB", "never");
									break;
								case eKeyA:
									x.attribute(null, "accessReadKeyB", "keyA");
									break;
								case eKeyB:
									x.attribute(null, "accessReadKeyB", "keyB");
									break;
								case eKeyAB:
									x.attribute(null, "accessReadKeyB", "keyA|keyB");
									break;
								default:
									break;
								}
								switch(t.getKeyBWriteAccess()) {
								case eNever:
									x.attribute(null, "accessWriteKeyB", "never");
									break;
								case eKeyA:
									x.attribute(null, "accessWriteKeyB", "keyA");
									break;
								case eKeyB:
									x.attribute(null, "accessWriteKeyB", "keyB");
									break;
								case eKeyAB:
									x.attribute(null, "accessWriteKeyB", "keyA|keyB");
									break;
								default:
									break;
								}
							}
						}

						// block data
						if(b.isLoaded()) {
							x.text(b.toHex());
						} else {
							x.attribute(null, "readError", Boolean.toString(true));
						}

					} else {
						x.attribute(null, "index", Integer.toString(i2));
						x.attribute(null, "readError", Boolean.toString(true));
					}

					x.endTag(null, "Block");
				}
			} else {
				x.attribute(null, "index", Integer.toString(idx));
				x.attribute(null, "readError", Boolean.toString(true));
			}

			x.endTag(null, "Sector");
		}
		x.endTag(null, "Data");

		// values
		if(tag.isReadable()) {
			x.startTag(null, "Values");
			x.attribute(null, "unit", "sector:block");
			for(int idx = 0; idx < tag.getSectorCount(); idx++) {
				Sector s = tag.getSector(idx);
				if(s != null) {
					for(int i2 = 0; i2 < s.getBlockCount(); i2++) {
						Block b = s.getBlock(i2);
						if(b != null && b.isLoaded() && b.isValueBlock()) {
							x.startTag(null, "Value");
							x.attribute(null, "sector", Integer.toString(s.getIndex()));
							x.attribute(null, "block", Integer.toString(b.getIndex()));
							x.attribute(null, "address", Integer.toString(b.getValueAddress()));
							x.attribute(null, "value", Integer.toString(b.getValue()));
							x.endTag(null, "Value");
						}
					}
				}
			}
			x.endTag(null, "Values");
		}

		// </MemoryTag>
		x.endTag(null, "MemoryTag");
	}

}
