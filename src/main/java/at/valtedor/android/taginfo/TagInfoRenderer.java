/*
 * Turns the card data held in a DesfireInfo into Android views and into XML. addCardView builds a
 * top card with menu buttons, and each button carries a TreeNode whose integer value packs several
 * fields: a section kind (bits 0xf00000), a detail flag (0x8000), an application index (0x7f00), a
 * file flag (0x80), a file index (0x7f) and a format (0xf0000). showDetails decodes that value to
 * fill a scroll view, and the lists it draws attach new TreeNodes built with the current node as
 * second argument. writeXml walks the same data without views and emits one MemoryTag element.
 * Both paths share the context and tagInfo given to the constructor, and they rely on
 * getApplication and getFile indices staying the same between encoding a tag and decoding it.
 */
package at.valtedor.android.taginfo;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.desfire.BinaryRecord;
import at.valtedor.android.desfire.CardInfo;
import at.valtedor.android.desfire.CardType;
import at.valtedor.android.desfire.DesfireApplication;
import at.valtedor.android.desfire.FileInfo;
import at.valtedor.android.desfire.RecordFile;
import at.valtedor.android.desfire.ValueFile;
import at.valtedor.android.nfc.tag.DesfireInfo;
import at.valtedor.common.HexCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * The renderer keeps no view state between calls, and every method inflates fresh views and
 * appends them, so calling addCardView or showDetails twice on the same parent adds duplicate
 * rows.
 */
public final class TagInfoRenderer {

	/**
	 * Serves both as the LayoutInflater source and for string lookups; every inflate call passes a
	 * null root, so each row gets its layout parameters only when the caller's addView attaches
	 * it.
	 */
	private Context context;
	/**
	 * May be null, in which case addCardView and showDetails do nothing; writeXml dereferences it
	 * at once, so it must be non-null before writeXml is called.
	 */
	private DesfireInfo tagInfo;
	
	/**
	 * Only references are stored and no card data is read here, so each render call sees the
	 * DesfireInfo as it is at that moment.
	 */
	public TagInfoRenderer(DesfireInfo desfireInfo, Context context){
		this.context = context;
		tagInfo = desfireInfo;
	}

	/**
	 * Builds a panel listing the files of one application: an identifier line, then either an
	 * access error block or the file type, size and communication mode plus buttons chosen by file
	 * class and by the readable and writable flags. val is the node that opened the file list, and
	 * its 0x7f00 bits (the application index) are copied into every button tag so showDetails can
	 * find the same application again. Null files are skipped, but i still advances, so each tag
	 * keeps the index that getFile(i) will later be called with.
	 */
	private View buildFileList(CardInfo application, TreeNode val){
		// The caption of item_record is hidden because showDetails sets the section title through
		// its own title view.
		ViewGroup mainPanel = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_record, null);
		TextView title = (TextView) mainPanel.findViewById(R.id.caption);
		title.setVisibility(TextView.GONE);
		// A null application yields the empty panel rather than null, so the caller can add the
		// result unconditionally.
		if (application != null){
			int fileCount = application.getFileCount();
			for (int i = 0; i < fileCount; i++){
				FileInfo fileInfo = application.getFile(i);
				if (fileInfo != null){
					ViewGroup recordView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.record_mad, null);
					TextView aid = (TextView) recordView.findViewById(R.id.aid);
					TextView typeCluster = (TextView) recordView.findViewById(R.id.description);
					TextView authCrypto = (TextView) recordView.findViewById(R.id.sectors);
					// The label is optional; a null or empty label leaves only the numeric id
					// after the File ID text.
					if (fileInfo.getLabel() != null && !fileInfo.getLabel().isEmpty()){
						aid.setText(context.getString(R.string.File_ID) + " " + fileInfo.getId() + ": " + fileInfo.getLabel());
					} else {
						aid.setText(context.getString(R.string.File_ID) + " " + fileInfo.getId());
					}
					aid.setVisibility(TextView.VISIBLE);
					// An invalid file shows only its id and an access error block, with no type,
					// size or buttons, so no detail page can be opened for it.
					if (!fileInfo.isValid()){
						typeCluster.setVisibility(TextView.GONE);
						authCrypto.setVisibility(TextView.GONE);

						View mainErrorView = LayoutInflater.from(context).inflate(R.layout.record, null);
						mainErrorView.setBackgroundResource(R.drawable.record_area_error);
						TextView typeError = (TextView) mainErrorView.findViewById(R.id.record_type);
						typeError.setVisibility(TextView.VISIBLE);
						typeError.setText(R.string.Error);
						TextView msgError = (TextView) mainErrorView.findViewById(R.id.record_payload_string);
						msgError.setVisibility(TextView.VISIBLE);
						msgError.setText(Html.fromHtml("<font color=\"#880000\">" + context.getString(R.string.access_error) + "</font>"));

						recordView.addView(mainErrorView);

					} else {
						typeCluster.setText(fileInfo.describeFileType());
						typeCluster.setVisibility(TextView.VISIBLE);

						// A negative size drops the size line. For a size of 32, the line reads as
						// the bold-italic size label, then 32, the byte unit and a <br/>, with the
						// access-mode line after it.
						String aText = (fileInfo.getSize() >= 0) ? ("<b><i>" + context.getString(R.string.File_size) + ":</i></b> " + fileInfo.getSize() + " " + context.getString(R.string.Byte) + "<br/>") : "";
						aText = aText + "<b><i>" + context.getString(R.string.Access_mode) + ":</i></b> " + fileInfo.describeCommMode();

						authCrypto.setText(Html.fromHtml(aText));
						authCrypto.setVisibility(TextView.VISIBLE);

						// A false isWritable() is reported with the read_error text. The same flag
						// decides, in showDetails and writeXml, whether file contents are shown or
						// readError is set, so it acts as the "contents were read" condition
						// throughout.
						if (!fileInfo.isWritable()){
							View mainErrorView = LayoutInflater.from(context).inflate(R.layout.record, null);
							mainErrorView.setBackgroundResource(R.drawable.record_area_error);
							TextView typeError = (TextView) mainErrorView.findViewById(R.id.record_type);
							typeError.setVisibility(TextView.VISIBLE);
							typeError.setText(R.string.Error);
							TextView msgError = (TextView) mainErrorView.findViewById(R.id.record_payload_string);
							msgError.setVisibility(TextView.VISIBLE);
							msgError.setText(Html.fromHtml("<font color=\"#880000\">" + context.getString(R.string.read_error) + "</font>"));

							recordView.addView(mainErrorView);
						}

						// Worked tag: with val = 0xc108200 (application 2) and i = 3, this gives
						// 0xc408000 | 0x200 | 0x80 | 3 = 0xc408283. Because & binds tighter than
						// |, only the 0x7f00 bits of val are kept. showDetails then sees 0x8000
						// and 0x80 set, posApp 2, posFile 3 and kind 0x400000.
						if (fileInfo.isReadable()){
							View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
							Button detailsButton = (Button) buttonView.findViewById(R.id.menu_button);
							
							detailsButton.setText(R.string.show_access_conditions);
							detailsButton.setTag(new TreeNode(0xc408000 | val.getValue() & 0x7f00 | 0x80 | i, val));
							recordView.addView(buttonView);
						}

						// Binary files get three buttons for the same data, whose tags carry
						// format bits 0x10000, 0x20000 and 0x30000 under mask 0xf0000; showDetails
						// shows ASCII for 0x20000, UTF-8 for 0x30000 and hex for anything else. No
						// button is added when the contents could not be read.
						if (fileInfo instanceof BinaryRecord){
							if (fileInfo.isWritable()){
								View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
								Button detailsButton = (Button) buttonView.findViewById(R.id.menu_button);
								detailsButton.setText(R.string.show_data_hex);
								detailsButton.setTag(new TreeNode(0xc218000 | val.getValue() & 0x7f00 | 0x80 | i, val));
								recordView.addView(buttonView);
								
								View buttonView1 = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
								Button detailsButton1 = (Button) buttonView1.findViewById(R.id.menu_button);
								detailsButton1.setText(R.string.show_data_ascii);
								detailsButton1.setTag(new TreeNode(0xc228000 | val.getValue() & 0x7f00 | 0x80 | i, val));
								recordView.addView(buttonView1);

								View buttonView2 = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
								Button detailsButton2 = (Button) buttonView2.findViewById(R.id.menu_button);
								detailsButton2.setText(R.string.show_data_utf8);
								detailsButton2.setTag(new TreeNode(0xc238000 | val.getValue() & 0x7f00 | 0x80 | i, val));
								recordView.addView(buttonView2);
							}

						}else if(fileInfo instanceof RecordFile){
							// A record file with read contents and at least one record gets the
							// same three format buttons. Otherwise, if its metadata is readable,
							// it gets a single button with format bits 0xf0000, which shows the
							// record counts under the plain Records title.
							if (fileInfo.isWritable() && ((RecordFile)fileInfo).getRecordCount() != 0){
								View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
								Button detailsButton = (Button) buttonView.findViewById(R.id.menu_button);
								detailsButton.setText(R.string.show_records_hex);
								detailsButton.setTag(new TreeNode(0xc218000 | val.getValue() & 0x7f00 | 0x80 | i, val));
								recordView.addView(buttonView);
								
								View buttonView1 = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
								Button detailsButton1 = (Button) buttonView1.findViewById(R.id.menu_button);
								detailsButton1.setText(R.string.show_records_ascii);
								detailsButton1.setTag(new TreeNode(0xc228000 | val.getValue() & 0x7f00 | 0x80 | i, val));
								recordView.addView(buttonView1);
								
								View buttonView2 = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
								Button detailsButton2 = (Button) buttonView2.findViewById(R.id.menu_button);
								detailsButton2.setText(R.string.show_records_utf8);
								detailsButton2.setTag(new TreeNode(0xc238000 | val.getValue() & 0x7f00 | 0x80 | i, val));
								recordView.addView(buttonView2);
							}else if (fileInfo.isReadable()){
								View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
								Button detailsButton = (Button) buttonView.findViewById(R.id.menu_button);
								detailsButton.setText(R.string.show_records);
								detailsButton.setTag(new TreeNode(0xc2f8000 | val.getValue() & 0x7f00 | 0x80 | i, val));
								recordView.addView(buttonView);
							}
						}else if(fileInfo instanceof ValueFile){
								// Value files get this button regardless of the readable and
								// writable flags; the value page decides which rows it can show.
								View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
								Button detailsButton = (Button) buttonView.findViewById(R.id.menu_button);
								detailsButton.setText(R.string.show_value);
								detailsButton.setTag(new TreeNode(0xc308000 | val.getValue() & 0x7f00 | 0x80 | i, val));
								recordView.addView(buttonView);
						}

					}
					// A spacer follows every file row, including the last one.
					mainPanel.addView(recordView);
					mainPanel.addView(LayoutInflater.from(context).inflate(R.layout.record_spacer, null));
				}
			}
		}
		return mainPanel;
	}

	/**
	 * Returns the version rows for the card and never returns null. The array is empty when bit
	 * 0x8000 is set, when the 0xf00000 bits are not zero, or when tagInfo reports the card as
	 * unsupported. showDetails (with the version button's tag) and writeXml (with 0xc000000) both
	 * pass values whose masked bits are zero, so both get the same list.
	 */
	private MemoryInfoItem[] buildInfoItems(int val){
		List<MemoryInfoItem> items = new ArrayList<MemoryInfoItem>();

			if ((val & 0x8000) != 0x8000){
			switch (val & 0xf00000){
				case 0:
					if (tagInfo.isSupported()){
							// The first argument is a fixed key that writeXml exports as the name
							// attribute, so these keys are part of the XML output; the second
							// argument is the localized label shown in the view.
							items.add(new MemoryInfoItem("serialNumber", context.getString(R.string.Serial_number), tagInfo.getSerialNumber(), DisplayType.dispText));
							items.add(new MemoryInfoItem("batchNumber", context.getString(R.string.Batch_number), tagInfo.getBatchNumber(), DisplayType.dispText));
							// This is the only item built with two value arguments. showDetails
							// renders getHtmlValue() when it is non-null and otherwise getValue(),
							// while writeXml exports only getValue().
							items.add(new MemoryInfoItem("productionDate", context.getString(R.string.Production_date), tagInfo.getProductionDate(), tagInfo.getProductionDateText(), DisplayType.dispText));
							items.add(new MemoryInfoItem("hardwareVendor", context.getString(R.string.Hardware_vendor), tagInfo.getManufacturer(), DisplayType.dispText));
							items.add(new MemoryInfoItem("hardwareVersion", context.getString(R.string.Hardware_version), tagInfo.getHwVersion(), DisplayType.dispText));
							// The type name is appended in parentheses after the hex type only
							// when it is non-empty; otherwise the hex type stands alone.
							if (tagInfo.getHwTypeName() != null && !tagInfo.getHwTypeName().isEmpty()){
								items.add(new MemoryInfoItem("hardwareType", context.getString(R.string.Hardware_type), tagInfo.getHwTypeHex() + " (" + tagInfo.getHwTypeName() + ")", DisplayType.dispText));
							}else{
								items.add(new MemoryInfoItem("hardwareType", context.getString(R.string.Hardware_type), tagInfo.getHwTypeHex(), DisplayType.dispText));
							}
							// The single protocol byte is wrapped in a one-element array so the
							// byte-array hex encoder can be reused, and the result is prefixed
							// with 0x.
							items.add(new MemoryInfoItem("hardwareCommProtocol", context.getString(R.string.Hardware_communication_protocol), "0x" + HexCodec.toHex(new byte[]{tagInfo.getCommProtocol()}), DisplayType.dispText));
							items.add(new MemoryInfoItem("hardwareMemorySize", context.getString(R.string.Hardware_memory_size), tagInfo.getStorageSizeText() + " " + context.getString(R.string.Byte), DisplayType.dispText));
							items.add(new MemoryInfoItem("softwareVendor", context.getString(R.string.Software_vendor), tagInfo.getSwVendor(), DisplayType.dispText));
							items.add(new MemoryInfoItem("softwareVersion", context.getString(R.string.Software_version), tagInfo.getSwVersion(), DisplayType.dispText));
							items.add(new MemoryInfoItem("softwareType", context.getString(R.string.Software_type), tagInfo.getSwTypeHex(), DisplayType.dispText));
							items.add(new MemoryInfoItem("softwareCommProtocol", context.getString(R.string.Software_communication_protocol), "0x" + HexCodec.toHex(new byte[]{tagInfo.getProtocolType()}), DisplayType.dispText));
							items.add(new MemoryInfoItem("softwareMemorySize", context.getString(R.string.Software_memory_size), tagInfo.getFullStorageSizeText() + " " + context.getString(R.string.Byte), DisplayType.dispText));
					}
				break;
			}

		}
		// toArray with a zero-length array returns a correctly sized new array, so an empty list
		// becomes an empty array rather than null.
		return items.toArray(new MemoryInfoItem[0]);
	}

	
	/**
	 * Appends one card block to scrollView. It holds the type name as caption, a version button
	 * when the card is supported, an applications button when a file system was read, and one
	 * button per non-null entry of getApplications(). Nothing is added if scrollView or tagInfo is
	 * null.
	 */
	public final void addCardView(ViewGroup scrollView){
		if (scrollView != null && tagInfo != null){
			ViewGroup cardInfo = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card, null);
			TextView desfireCaption = (TextView) cardInfo.findViewById(R.id.caption);
			desfireCaption.setVisibility(TextView.VISIBLE);
			desfireCaption.setText(tagInfo.getTypeName());
			if (tagInfo.isSupported()){
				View versionView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
				Button versionInfoButton = (Button) versionView.findViewById(R.id.menu_button);
				versionInfoButton.setText(R.string.show_version_information);
				// 0xc000000 has bit 0x8000 and the 0xf00000 bits clear, so showDetails takes case
				// 0 of its top-level switch.
				versionInfoButton.setTag(new TreeNode(0xc000000));
				cardInfo.addView(versionView);
			}
			if(tagInfo.getFileSystem() != null){
				View appView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
				Button appInfoButton = (Button) appView.findViewById(R.id.menu_button);
				appInfoButton.setText(R.string.show_applications);
				// 0xc100000 masks to kind 0x100000, the application list. It carries no index
				// because the list covers the whole file system.
				appInfoButton.setTag(new TreeNode(0xc100000));
				cardInfo.addView(appView);
			}

			CardType[] apps = tagInfo.getApplications();
			if (apps != null){
				// The stored value is the array index rather than a count of the non-null entries,
				// so showDetails can index getApplications() directly; null slots produce no
				// button.
				for (int i = 0; i < apps.length; i++){
					if (apps[i] != null){
						View appView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
						Button appInfoButton = (Button) appView.findViewById(R.id.menu_button);
						appInfoButton.setText(apps[i].getName() + "...");
						// i & 0x7fff is evaluated before the OR, so the index stays out of bit
						// 0x8000. For example, i = 2 gives 0xc500002, which showDetails reads back
						// with the same mask.
						appInfoButton.setTag(new TreeNode(0xc500000 | i & 0x7fff));
						cardInfo.addView(appView);
					}
				}

			}
			scrollView.addView(cardInfo);
		}
	}

	/**
	 * Decodes the TreeNode value, appends the matching detail views to scrollView and sets title
	 * to the section name. With bit 0x8000 clear, the 0xf00000 bits select a top-level section: 0
	 * for version, 0x100000 for the application list, 0x500000 for a decoded application. With
	 * 0x8000 set and 0x80 clear it shows an application page (files or key configuration); with
	 * 0x80 also set it shows a file page. A value matching no case leaves both views unchanged,
	 * and any null argument or a null tagInfo makes the call do nothing.
	 */
	public final void showDetails(ViewGroup scrollView, TextView title, TreeNode val){
		if (scrollView != null && title != null && val != null && tagInfo != null) {
			// posApp and posFile are decoded up front although only the 0x8000 paths use them; for
			// example, 0xc408283 gives posApp 2 and posFile 3.
			int posApp = (val.getValue() & 0x7f00) >>> 8;
			int posFile = val.getValue() & 0x7f;

			// The three kinds handled in this switch are exactly the ones addCardView creates tags
			// for.
			if ((val.getValue() & 0x8000) != 0x8000){
				switch (val.getValue() & 0xf00000){
				case 0:
				{
					title.setText(R.string.Version_information);

					// The node value is passed through unchanged, so buildInfoItems applies its
					// own checks on bit 0x8000 and the 0xf00000 bits.
					MemoryInfoItem[] items = buildInfoItems(val.getValue());
					if(items != null){
						for (MemoryInfoItem item : items){
							if(item != null){
								View view = null;
								// Only the two text display types have a layout; an item of any
								// other type leaves view null and is skipped below.
								switch(item.getType()){
								case dispFixedText:
									view = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
									break;
								case dispText:
									view = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									break;
								}
								if(view != null){
									TextView description = (TextView) view.findViewById(R.id.caption);
									TextView value = (TextView) view.findViewById(R.id.value);
									description.setText(item.getDescription());
									// An item with an HTML value is shown parsed, and otherwise
									// the plain value is shown as it is.
									if (item.getHtmlValue() == null){
										value.setText(item.getValue());
									}else{
										value.setText(Html.fromHtml(item.getHtmlValue()));
									}
									scrollView.addView(view);
								}
							}
						}
					}
				}	break;
				case 0x500000:
					CardType[] apps = tagInfo.getApplications();
					// The index comes from addCardView, which only creates buttons for non-null
					// entries; an index past the end of the array shows the Error title and no
					// rows.
					int currentPosition = val.getValue() & 0x7fff;
					if (apps != null && apps.length > currentPosition){
						title.setText(apps[currentPosition].getName());
						MemoryInfoItem[] items = apps[currentPosition].getInfoItems();
						if(items != null){
							for (MemoryInfoItem item : items){
								if(item != null){
									View view = null;
									switch(item.getType()){
									case dispFixedText:
										view = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
										break;
									case dispText:
										view = LayoutInflater.from(context).inflate(R.layout.item_text, null);
										break;
									}
									if(view != null){
										TextView description = (TextView) view.findViewById(R.id.caption);
										TextView value = (TextView) view.findViewById(R.id.value);
										description.setText(item.getDescription());
										if (item.getHtmlValue() == null){
											value.setText(item.getValue());
										}else{
											value.setText(Html.fromHtml(item.getHtmlValue()));
										}
										scrollView.addView(view);
									}
								}
							}
						}
					}else{
						title.setText(R.string.Error);
					}
					break;
				case 0x100000:
					title.setText(R.string.Applications);
					// The list is built only when a file system was read, the same condition under
					// which addCardView offers the button.
					if(tagInfo.getFileSystem() != null){

						DesfireApplication fs = tagInfo.getFileSystem();
						ViewGroup tableInfo = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_record, null);
						TextView tableTitle = (TextView) tableInfo.findViewById(R.id.caption);
						tableTitle.setVisibility(TextView.GONE);
						if (fs != null){
							int itemCount = fs.getApplicationCount();
							for (int i = 0; i < itemCount; i++){
								CardInfo appFile = fs.getApplication(i);
								if (appFile != null){
									ViewGroup recordView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.record_mad, null);
									TextView aid = (TextView) recordView.findViewById(R.id.aid);
									TextView typeCluster = (TextView) recordView.findViewById(R.id.description);
									TextView authCrypto = (TextView) recordView.findViewById(R.id.sectors);
									aid.setText(context.getString(R.string.AID) + " " + appFile.getAppIdHex());
									aid.setVisibility(TextView.VISIBLE);
									// getDescription() and getGroup() must not return null here,
									// because isEmpty() is called on them directly. Each text is
									// shown only when non-empty, and the description line is
									// hidden when both are empty.
									if (!appFile.getDescription().isEmpty() && !appFile.getGroup().isEmpty()){
										typeCluster.setText(Html.fromHtml(appFile.getDescription() + "<br/><b><i>" + context.getString(R.string.Category) + ":</i></b> " + appFile.getGroup()));
										typeCluster.setVisibility(TextView.VISIBLE);
									}else if (!appFile.getDescription().isEmpty()){
										typeCluster.setText(appFile.getDescription());
										typeCluster.setVisibility(TextView.VISIBLE);
									}else if (!appFile.getGroup().isEmpty()){
										typeCluster.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Category) + ":</i></b> " + appFile.getGroup()));
										typeCluster.setVisibility(TextView.VISIBLE);
									}else{
										typeCluster.setVisibility(TextView.GONE);
									}

									// When key data is present, a green line names the current key
									// number and key type; otherwise a red not-authenticated line
									// is shown.
									if (appFile.hasKeyData()){
										authCrypto.setText(Html.fromHtml("<font color=\"#00cc00\"><b><i>" + context.getString(R.string.Authenticated_with_key) + " " + appFile.getCurrentKey() + "</i></b><br/>" + appFile.getKeyTypeDescription() + "</font>"));
										
									}else{
										authCrypto.setText(Html.fromHtml("<font color=\"#cc0000\"><b><i>" + context.getString(R.string.Not_authenticated) + "</i></b></font>"));
									}
									authCrypto.setVisibility(TextView.VISIBLE);
									
									if(appFile.hasKeySettings()){
										View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
										Button detailsButton = (Button) buttonView.findViewById(R.id.menu_button);
										
										detailsButton.setText(R.string.show_key_configuration);
										// Worked tag: for i = 2, 0xc408000 | 2 << 8 = 0xc408200,
										// because the shift binds tighter than |. Bit 0x80 is
										// clear, so showDetails opens the key configuration page
										// for posApp 2. Only indices 0 to 127 survive the 0x7f00
										// decode.
										detailsButton.setTag(new TreeNode(0xc408000 | i << 8, val));
										recordView.addView(buttonView);
									}

									if (appFile.getFileCount() > 0){
										View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
										Button detailsButton = (Button) buttonView.findViewById(R.id.menu_button);
										
										detailsButton.setText(R.string.show_files);
										// Sets bit 0x8000 with kind 0x100000, so the next
										// showDetails call lists this application's files through
										// buildFileList, which receives this new node as val and
										// copies its application bits onward.
										detailsButton.setTag(new TreeNode(0xc108000 | i << 8, val));
										recordView.addView(buttonView);
									}

									tableInfo.addView(recordView);
									tableInfo.addView(LayoutInflater.from(context).inflate(R.layout.record_spacer, null));
								}
							}
						}
						// The table is added even when no application produced a row, which leaves
						// an empty block under the title.
						scrollView.addView(tableInfo);
					}
					break;
				}
			} else {
				// A clear 0x80 bit means the node names an application rather than a file.
				if ((val.getValue() & 0x80) != 0x80){
					if (tagInfo.getFileSystem() != null){
						// posApp indexes the same getApplication() list that produced the buttons in the
						// 0x100000 branch, so both must enumerate in the same order.
						CardInfo appFile = tagInfo.getFileSystem().getApplication(posApp);
						// When the entry is a DesfireApplication, the page describes card-level
						// settings: labels refer to applications rather than files, key 0 is
						// called the PICC master key, and the key-change row is omitted.
						boolean isPicc = false;
						if ((appFile instanceof DesfireApplication)){
							isPicc = true;
						}
						if (appFile != null){
							// Only kinds 0x100000 and 0x400000 exist at application level; any
							// other kind draws nothing and leaves the title unchanged.
							switch (val.getValue() & 0xf00000){
							case 0x100000:
							{
								title.setText(R.string.Files);
								// buildFileList receives val so that its button tags copy this
								// node's application bits.
								View tableInfo = buildFileList(appFile, val);
								scrollView.addView(tableInfo);
							}	break;
							case 0x400000:
							{
								title.setText(R.string.Key_configuration);
								View recordView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								TextView description = (TextView) recordView.findViewById(R.id.caption);
								TextView value = (TextView) recordView.findViewById(R.id.value);
								description.setText(R.string.key_configuration_changeable);
								// In this row true is green and false is red; the two
								// master-key-required rows below use the opposite colours.
								value.setText(Html.fromHtml((appFile.isConfigChangeable()) ? ("<font color=\"#00cc00\">" + context.getString(R.string.yes) + "</font>") : ("<font color=\"#cc0000\">" + context.getString(R.string.no) + "</font>")));
								scrollView.addView(recordView);
								View recordView2 = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								TextView description2 = (TextView) recordView2.findViewById(R.id.caption);
								TextView value2 = (TextView) recordView2.findViewById(R.id.value);
								// Same row layout for both levels; only the label changes with
								// isPicc.
								description2.setText((isPicc)?R.string.master_key_required_for_create_delete_applications:R.string.master_key_required_for_create_delete_files);
								// A true isMasterKeyRequiredForCreateDelete() is shown as a red
								// "yes", inverted relative to the configuration-changeable row
								// above. writeXml writes the same value as createDeleteRequiresKey.
								value2.setText(Html.fromHtml((appFile.isMasterKeyRequiredForCreateDelete()) ? ("<font color=\"#cc0000\">" + context.getString(R.string.yes) + "</font>") : ("<font color=\"#00cc00\">" + context.getString(R.string.no) + "</font>")));
								scrollView.addView(recordView2);
								View recordView3 = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								TextView description3 = (TextView) recordView3.findViewById(R.id.caption);
								TextView value3 = (TextView) recordView3.findViewById(R.id.value);
								description3.setText((isPicc)?R.string.master_key_required_for_list_applications:R.string.master_key_required_for_list_files);
								value3.setText(Html.fromHtml((appFile.isMasterKeyRequiredForList()) ? ("<font color=\"#cc0000\">" + context.getString(R.string.yes) + "</font>") : ("<font color=\"#00cc00\">" + context.getString(R.string.no) + "</font>")));
								scrollView.addView(recordView3);
								View recordView4 = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								TextView description4 = (TextView) recordView4.findViewById(R.id.caption);
								TextView value4 = (TextView) recordView4.findViewById(R.id.value);
								description4.setText(R.string.master_key_changeable);
								value4.setText(Html.fromHtml((appFile.isMasterKeyChangeable()) ? ("<font color=\"#00cc00\">" + context.getString(R.string.yes) + "</font>") : ("<font color=\"#cc0000\">" + context.getString(R.string.no) + "</font>")));
								scrollView.addView(recordView4);

								// An auth mode of 0 omits the minimum-authentication row
								// entirely.
								if (appFile.getAuthMode() != 0){
									View recordView5 = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									TextView description5 = (TextView) recordView5.findViewById(R.id.caption);
									TextView value5 = (TextView) recordView5.findViewById(R.id.value);
									description5.setText(R.string.minimum_authentication_mode);
									// describeAuthMode is static, so the text depends only on the
									// numeric mode value.
									value5.setText(CardInfo.describeAuthMode(appFile.getAuthMode()));
									scrollView.addView(recordView5);
								}
								
								// The key-change access row appears only below card level;
								// writeXml likewise writes ChangeKeyAccessRights only for entries
								// that are not a DesfireApplication.
								if (!isPicc){
									View recordView6 = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									TextView description6 = (TextView) recordView6.findViewById(R.id.caption);
									TextView value6 = (TextView) recordView6.findViewById(R.id.value);
									description6.setText(R.string.Key_change_access);
									value6.setText(Html.fromHtml(CardInfo.describeKeyNumberHtml(appFile.getChangeKeyAccess())));
									scrollView.addView(recordView6);
								}

								// Key 0 is always labelled as the master key: the PICC master key
								// at card level, the application master key otherwise. The loop
								// then lists key versions 1 up to getDeclaredKeyCount() - 1.
								if (appFile.getDeclaredKeyCount() > 0){
									View recordView7 = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									TextView description7 = (TextView) recordView7.findViewById(R.id.caption);
									TextView value7 = (TextView) recordView7.findViewById(R.id.value);
									description7.setText(R.string.Available_keys);
									// With three declared keys, the text is the key 0 line with
									// the master-key label and version, then a <br/> and the key 1
									// line, then a <br/> and the key 2 line. The <br/> separators
									// take effect only because the text goes through
									// Html.fromHtml.
									String txtKeys = context.getString(R.string.Key) + " 0 (" + context.getString((isPicc)?R.string.PICC_master_key:R.string.Application_master_key) + "): " + context.getString(R.string.Key_version) + " " + appFile.getKeyVersion(0);
									for (int i2 = 1; i2 < appFile.getDeclaredKeyCount(); i2++){
										txtKeys = txtKeys + "<br/>" + context.getString(R.string.Key) + " " + i2 + ": " + context.getString(R.string.Key_version) + " " + appFile.getKeyVersion(i2);
									}
									value7.setText(Html.fromHtml(txtKeys));
									scrollView.addView(recordView7);
								}
							}	break;
							}

						}
					}
				}else{
					// The application is looked up by posApp and then the file by posFile, the two
					// indices buildFileList encoded. A missing application or file leaves the page
					// empty with the title unchanged.
					if(tagInfo.getFileSystem() != null){
						CardInfo appFile = tagInfo.getFileSystem().getApplication(posApp);
						if(appFile != null){
							FileInfo fileInfo = appFile.getFile(posFile);
							if (fileInfo != null){
								// File-level kinds are 0x200000 for contents, 0x300000 for value
								// and 0x400000 for access conditions. A kind that does not fit the
								// file's class, such as 0x200000 for a ValueFile, draws nothing.
								switch (val.getValue() & 0xf00000){
								case 0x200000:
									if (fileInfo instanceof BinaryRecord){
										// The 0xf0000 bits choose the format: 0x20000 for ASCII,
										// 0x30000 for UTF-8, and anything else, including the hex
										// button's 0x10000, for hex.
										int formatType = val.getValue() & 0xf0000;
										byte[] data = ((BinaryRecord) fileInfo).getData();

										// text is split into blocks of textSize rows, each rowLength characters long
										String fullText = "";
										int textSize = 0;
										int rowLength = 8;
										int rowCount = 0;
										int rowRemaining = 0;
										int lastRow = 0;
										switch (formatType) {
										case 0x20000:{
											title.setText(R.string.data_ascii);
											fullText = HexCodec.toAscii(data);
											// Text formats use one block of a single row spanning
											// the whole string, so the loop below draws exactly
											// one view. The tail block is skipped because lastRow
											// and rowRemaining are 0, and an empty string still
											// gives one empty view.
											rowLength = fullText.length();
											rowRemaining = 0;
											rowCount = 1;
											lastRow = 0;
											textSize = 1;
										}	break;
										case 0x30000:{
											title.setText(R.string.data_utf8);
											fullText = HexCodec.toUtf8(data);
											rowLength = fullText.length();
											rowRemaining = 0;
											rowCount = 1;
											lastRow = 0;
											textSize = 1;
										}	break;
										default:
										{
											title.setText(R.string.data_hex);
											fullText = HexCodec.toHex(data);
											// Hex is cut into rows of 32 characters, grouped 8
											// rows to a view. For example, a 600-character string
											// gives lineCount 18, rowRemaining 24, rowCount 2 and
											// lastRow 2, so two full 8-row views are drawn and
											// then one tail view.
											int lineCount = fullText.length()/32;
											rowRemaining = fullText.length()%32;
											rowCount = lineCount/8;
											lastRow = lineCount%8;
											rowLength = 32;
											textSize = 8;
										}	break;
										}

										// Each block starts at position*rowLength*textSize; in the
										// hex example, block 1 covers characters 256 to 511.
										for(int position = 0; position < rowCount; position++){
											View lineView = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
											TextView description = (TextView) lineView.findViewById(R.id.caption);
											TextView value = (TextView) lineView.findViewById(R.id.value);
											description.setVisibility(TextView.GONE);
											String rowText = "";
											for (int i = 0; i < textSize; i++){
												if (i != 0) rowText = rowText + "<br/>";
												rowText = rowText + fullText.substring(position*rowLength*textSize + i*rowLength, position*rowLength*textSize + (i+1)*rowLength);
											}
											value.setText(Html.fromHtml(rowText));
											scrollView.addView(lineView);
										}

										// The tail holds the full rows after the last complete
										// block plus any partial row. Continuing the example, it
										// shows characters 512-543 and 544-575, a <br/>, then the
										// remaining 576-599. For a 520-character string lastRow is
										// 0, so no separator is added and only characters 512-519
										// appear.
										if (lastRow != 0 || rowRemaining != 0){
											int i = 0;
											String rowText = "";
											View lineView = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
											TextView description = (TextView) lineView.findViewById(R.id.caption);
											TextView value = (TextView) lineView.findViewById(R.id.value);
											description.setVisibility(TextView.GONE);
											while (i < lastRow){
												if (i != 0) rowText = rowText + "<br/>";
												rowText = rowText + fullText.substring(rowCount*textSize*rowLength + i*rowLength, rowCount*textSize*rowLength + (i+1)*rowLength);
												i++;
											}
											// A separator before the partial row is needed only if
											// full rows come before it; when rowRemaining is 0,
											// this leaves a trailing <br/> after the last full
											// row.
											if (lastRow != 0){
												rowText = rowText + "<br/>";
											}
											rowText = rowText + fullText.substring(rowCount*textSize*rowLength + lastRow*rowLength, rowCount*textSize*rowLength + lastRow*rowLength + rowRemaining);
											value.setText(Html.fromHtml(rowText));
											scrollView.addView(lineView);
										}

									}else if (fileInfo instanceof RecordFile){
										// The title follows the format bits; 0xf0000 comes from
										// the plain Records button in buildFileList.
										switch (val.getValue() & 0xf0000){
										case 0x20000:
											title.setText(R.string.Records_ascii);
											break;
										case 0x30000:
											title.setText(R.string.Records_utf8);
											break;
										case 0xf0000:
											title.setText(R.string.Records);
											break;
										default:
											title.setText(R.string.Records_hex);
											break;
										}

										int records = ((RecordFile) fileInfo).getRecordCount();
										int recordMax = ((RecordFile) fileInfo).getMaxRecordCount();
										int recordSize = ((RecordFile) fileInfo).getRecordSize();

										// The record size, maximum count and current count rows
										// need readable metadata.
										if(fileInfo.isReadable()){
											View recordSizeView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
											TextView description = (TextView) recordSizeView.findViewById(R.id.caption);
											TextView value = (TextView) recordSizeView.findViewById(R.id.value);
											description.setText(R.string.Record_size);
											value.setText(Integer.toString(recordSize)+ " " + context.getString(R.string.Byte));
											scrollView.addView(recordSizeView);

											View recordMaxView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
											TextView description2 = (TextView) recordMaxView.findViewById(R.id.caption);
											TextView value2 = (TextView) recordMaxView.findViewById(R.id.value);
											description2.setText(R.string.Maximum_number_of_records);
											value2.setText(Integer.toString(recordMax));
											scrollView.addView(recordMaxView);

											View recordCountView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
											TextView description3 = (TextView) recordCountView.findViewById(R.id.caption);
											TextView value3 = (TextView) recordCountView.findViewById(R.id.value);
											description3.setText(R.string.Number_of_records);
											value3.setText(Integer.toString(records));
											scrollView.addView(recordCountView);
										}
										// If the contents were read, readable files get one
										// labelled row per record, while files with unreadable
										// metadata get all records concatenated into a single
										// unlabelled row. Otherwise a read-error block is shown.
										if (fileInfo.isWritable()){
											if(fileInfo.isReadable()){
												for(int i = 0; i < records; i++){
													View view = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
													TextView description = (TextView) view.findViewById(R.id.caption);
													TextView value = (TextView) view.findViewById(R.id.value);
													String recordValue = "";
													description.setText(context.getString(R.string.Record) + " " + i);
													byte[] recordData = ((RecordFile) fileInfo).getRecord(i);
													// A null record is shown as red error text in place
													// of its data, and the other records still appear.
													if (recordData != null){
														switch (val.getValue() & 0xf0000){
														case 0x20000:
															recordValue = HexCodec.toAscii(recordData);
															break;
														case 0x30000:
															recordValue = HexCodec.toUtf8(recordData);
															break;
														default:
															recordValue = HexCodec.toHex(recordData);
															break;
														}
													}else{
														recordValue = "<font color=\"#cc0000\">" + context.getString(R.string.read_error) + "</font>";
													}
													value.setText(Html.fromHtml(recordValue));
													scrollView.addView(view);
												}
											} else {
												View view = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
												TextView description = (TextView) view.findViewById(R.id.caption);
												TextView value = (TextView) view.findViewById(R.id.value);
												description.setVisibility(TextView.GONE);
												String recordValue = "";
												// Null records are skipped here with no error
												// marker, so the concatenation simply leaves them
												// out.
												for(int i = 0; i < records; i++){
													byte[] recordData = ((RecordFile) fileInfo).getRecord(i);
													if (recordData != null){
														switch (val.getValue() & 0xf0000){
														case 0x20000:
															recordValue = recordValue + HexCodec.toAscii(recordData);
															break;
														case 0x30000:
															recordValue = recordValue + HexCodec.toUtf8(recordData);
															break;
														default:
															recordValue = recordValue + HexCodec.toHex(recordData);
															break;
														}
													}
												}
												value.setText(Html.fromHtml(recordValue));
												scrollView.addView(view);
											}
										}else{
											View recordView = LayoutInflater.from(context).inflate(R.layout.record, null);
											recordView.setBackgroundResource(R.drawable.record_area_error);
											TextView typeError = (TextView) recordView.findViewById(R.id.record_type);
											typeError.setVisibility(TextView.VISIBLE);
											typeError.setText(R.string.Error);
											TextView msgError = (TextView) recordView.findViewById(R.id.record_payload_string);
											msgError.setVisibility(TextView.VISIBLE);
											msgError.setText(Html.fromHtml("<font color=\"#880000\">" + context.getString(R.string.read_error) + "</font>"));

											scrollView.addView(recordView);
										}
									}
									break;
								case 0x300000:
									// Other file classes are ignored here, which leaves the page
									// empty apart from the title.
									if (fileInfo instanceof ValueFile){
										title.setText(R.string.Value);

										// The limits and limited-credit settings need readable
										// metadata, while the current value below needs
										// isWritable, as on the other file pages.
										if(fileInfo.isReadable()){
											View vLimitView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
											TextView vLimitDesc = (TextView) vLimitView.findViewById(R.id.caption);
											TextView vLimitValue = (TextView) vLimitView.findViewById(R.id.value);
											vLimitDesc.setText(R.string.value_lower_limit);
											vLimitValue.setText(Integer.toString(((ValueFile)fileInfo).getValueLimit()));
											scrollView.addView(vLimitView);

											View vMaxView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
											TextView vMaxDesc = (TextView) vMaxView.findViewById(R.id.caption);
											TextView vMaxValue = (TextView) vMaxView.findViewById(R.id.value);
											vMaxDesc.setText(R.string.value_upper_limit);
											vMaxValue.setText(Integer.toString(((ValueFile)fileInfo).getMaxValue()));
											scrollView.addView(vMaxView);

											View vLimitedCView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
											TextView vLimitedCDesc = (TextView) vLimitedCView.findViewById(R.id.caption);
											TextView vLimitedCValue = (TextView) vLimitedCView.findViewById(R.id.value);
											vLimitedCDesc.setText(R.string.is_limited_credit_enabled);
											vLimitedCValue.setText((((ValueFile)fileInfo).isLimitedCreditEnabled())?R.string.yes:R.string.no);
											scrollView.addView(vLimitedCView);

											// The credit limit row appears only when limited
											// credit is enabled, matching the limitedCreditValue
											// attribute in writeXml.
											if (((ValueFile)fileInfo).isLimitedCreditEnabled()) {

												View vLimitedCVView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
												TextView vLimitedCVDesc = (TextView) vLimitedCVView.findViewById(R.id.caption);
												TextView vLimitedCVValue = (TextView) vLimitedCVView.findViewById(R.id.value);
												vLimitedCVDesc.setText(R.string.Limited_credit_value);
												vLimitedCVValue.setText(Integer.toString(((ValueFile)fileInfo).getLimitedCreditLimit()));
												scrollView.addView(vLimitedCVView);
											}
										}
										if (fileInfo.isWritable()){
											View vCurrentView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
											TextView vCurrentDesc = (TextView) vCurrentView.findViewById(R.id.caption);
											TextView vCurrentValue = (TextView) vCurrentView.findViewById(R.id.value);
											vCurrentDesc.setText(R.string.Value);
											vCurrentValue.setText(Integer.toString(((ValueFile)fileInfo).getCurrentValue()));
											scrollView.addView(vCurrentView);
										}else{
											View recordView = LayoutInflater.from(context).inflate(R.layout.record, null);
											recordView.setBackgroundResource(R.drawable.record_area_error);
											TextView typeError = (TextView) recordView.findViewById(R.id.record_type);
											typeError.setVisibility(TextView.VISIBLE);
											typeError.setText(R.string.Error);
											TextView msgError = (TextView) recordView.findViewById(R.id.record_payload_string);
											msgError.setVisibility(TextView.VISIBLE);
											msgError.setText(Html.fromHtml("<font color=\"#880000\">" + context.getString(R.string.read_error) + "</font>"));

											scrollView.addView(recordView);
										}

									}
									break;
								case 0x400000:
									// Any file class can show this page, but the rows appear only
									// for readable files; otherwise only the title is set.
									title.setText(R.string.Access_conditions);

									if(fileInfo.isReadable()){
										View readAView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
										TextView readADesc = (TextView) readAView.findViewById(R.id.caption);
										TextView readAValue = (TextView) readAView.findViewById(R.id.value);
										readADesc.setText(fileInfo.describeRead());
										// describeKeyHtml is static and formats only the key
										// number, while the row caption comes from the file
										// instance.
										readAValue.setText(Html.fromHtml(FileInfo.describeKeyHtml(fileInfo.getReadAccess())));
										scrollView.addView(readAView);

										View writeAView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
										TextView writeADesc = (TextView) writeAView.findViewById(R.id.caption);
										TextView writeAValue = (TextView) writeAView.findViewById(R.id.value);
										writeADesc.setText(fileInfo.describeWrite());
										writeAValue.setText(Html.fromHtml(FileInfo.describeKeyHtml(fileInfo.getWriteAccess())));
										scrollView.addView(writeAView);

										View readWriteAView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
										TextView readWriteADesc = (TextView) readWriteAView.findViewById(R.id.caption);
										TextView readWriteAValue = (TextView) readWriteAView.findViewById(R.id.value);
										readWriteADesc.setText(fileInfo.describeReadWrite());
										readWriteAValue.setText(Html.fromHtml(FileInfo.describeKeyHtml(fileInfo.getReadWriteAccess())));
										scrollView.addView(readWriteAView);

										View changeView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
										TextView changeDesc = (TextView) changeView.findViewById(R.id.caption);
										TextView changeValue = (TextView) changeView.findViewById(R.id.value);
										// This caption is fetched through the application class
										// rather than through context, the same call writeXml
										// uses.
										changeDesc.setText(NFCTagInfoApplication.getStringById(R.string.Change_access_rights));
										changeValue.setText(Html.fromHtml(FileInfo.describeKeyHtml(fileInfo.getChangeAccess())));
										scrollView.addView(changeView);
									}
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Serializes the same information as the views into one MemoryTag element: the general version
	 * items, the file system as Applications, then the decoded entries as DecodedApplications. It
	 * neither starts nor ends the XML document, and it requires a non-null tagInfo. IOExceptions
	 * from the serializer propagate to the caller, except those thrown by text() for the Value
	 * items, which are caught.
	 */
	public final void writeXml(XmlSerializer out) throws IOException{

		out.startTag(null, "MemoryTag");
		// XmlSerializer requires attributes to be written right after startTag and before any text
		// or child tag, which is why every attribute in this method comes before its element's
		// content.
		out.attribute(null, "type", tagInfo.getTypeName());

		// general information
		MemoryInfoItem[] items = buildInfoItems(0xc000000);
		// buildInfoItems never returns null, so GeneralInformation is always written, possibly
		// with no children.
		if(items != null){
			out.startTag(null, "GeneralInformation");
			for(MemoryInfoItem item : items){
				// Only text-type items are exported; the name attribute is the fixed key from
				// buildInfoItems, and description is the localized label.
				if ( item != null && ( item.getType() == DisplayType.dispText || item.getType() == DisplayType.dispFixedText) ){
					out.startTag(null, "Value");
					if (item.getName() != null) out.attribute(null, "name", item.getName());
					if (item.getDescription() != null) out.attribute(null, "description", item.getDescription());
					if (item.getValue() != null){
						// If text() throws, the exception is dropped and the Value element is
						// closed with only its attributes.
						try{
							out.text(item.getValue());
						}catch(Exception e){}
					}
					out.endTag(null, "Value");
				}
			}
			out.endTag(null, "GeneralInformation");
		}

		// Applications is always written, and it stays empty when no file system was read.
		out.startTag(null, "Applications");

		DesfireApplication fs = tagInfo.getFileSystem();
		if(fs != null){
			int appCount = fs.getApplicationCount();
			for(int j = 0; j < appCount; j++){
				CardInfo appFile = fs.getApplication(j);
				// An Application element is written even for a null entry, so the element count
				// always equals getApplicationCount().
				out.startTag(null, "Application");
				if (appFile != null){
					out.attribute(null, "aid", appFile.getAppIdHex());

					// Marks the card-level directory entry, the same test the views use for isPicc.
					if (appFile instanceof DesfireApplication) out.attribute(null, "piccLevel", Boolean.toString(true));

					// Description and group become separate child elements, each written only when
					// non-empty, whereas the application list view combines them into one line.
					if (!appFile.getDescription().isEmpty()){
						out.startTag(null, "ApplicationString");
						out.text(appFile.getDescription());
						out.endTag(null, "ApplicationString");
					}

					if (!appFile.getGroup().isEmpty()){
						out.startTag(null, "ClusterString");
						out.text(appFile.getGroup());
						out.endTag(null, "ClusterString");
					}

					// keyNumber and key hold the same current key number and key type description
					// that the application list shows in green.
					if (appFile.hasKeyData()){
						out.startTag(null, "AuthenticationData");
						out.attribute(null, "keyNumber", String.valueOf(appFile.getCurrentKey()));
						out.attribute(null, "key", appFile.getKeyTypeDescription());
						out.endTag(null, "AuthenticationData");
					}

					// The four flags are written as raw booleans, without the colour meaning the
					// key configuration page gives them.
					if (appFile.hasKeySettings()){
						out.startTag(null, "KeyConfiguration");

						out.attribute(null, "configChangeable", Boolean.toString(appFile.isConfigChangeable()));
						out.attribute(null, "createDeleteRequiresKey", Boolean.toString(appFile.isMasterKeyRequiredForCreateDelete()));
						out.attribute(null, "listRequiresKey", Boolean.toString(appFile.isMasterKeyRequiredForList()));
						out.attribute(null, "masterKeyChangeable", Boolean.toString(appFile.isMasterKeyChangeable()));

						if (!(appFile instanceof DesfireApplication)){
							out.startTag(null, "ChangeKeyAccessRights");
							out.attribute(null, "authenticateKey", String.valueOf(appFile.getChangeKeyAccess()));
							out.attribute(null, "description", CardInfo.describeKeyNumber(appFile.getChangeKeyAccess()));
							out.endTag(null, "ChangeKeyAccessRights");
						}

						int keyCount = appFile.getDeclaredKeyCount();
						if (keyCount > 0){
							out.startTag(null, "Keys");
							// Unlike the view, key 0 is written in the same loop as the others and
							// is marked with masterKey=true instead of a separate label.
							for(int i = 0; i < keyCount; i++){
								out.startTag(null, "Key");
								out.attribute(null, "keyNumber", String.valueOf(i));
								out.attribute(null, "keyVersion", String.valueOf(appFile.getKeyVersion(i)));
								if (i == 0) out.attribute(null, "masterKey", Boolean.toString(true));
								out.endTag(null, "Key");
							}
							out.endTag(null, "Keys");
						}

						out.endTag(null, "KeyConfiguration");
					}

					// Files is written only when the application reports at least one file; a null
					// file still gets an empty File element, so element positions match getFile
					// indices.
					int fileCount = appFile.getFileCount();
					if (fileCount > 0){
						out.startTag(null, "Files");
						for (int i = 0; i < fileCount; i++){
							FileInfo fileInfo = appFile.getFile(i);
							out.startTag(null, "File");
							if (fileInfo != null){
								out.attribute(null, "fileId", String.valueOf(fileInfo.getId()));
								if (fileInfo.getLabel() != null && !fileInfo.getLabel().isEmpty()) out.attribute(null, "description", String.valueOf(fileInfo.getLabel()));
								// readError here matches the access-error block in buildFileList,
								// and such files get no further attributes or children.
								if (!fileInfo.isValid()){
									out.attribute(null, "readError", Boolean.toString(true));
								}else{
									// fileSize is omitted for negative sizes, just as the view
									// drops the size line.
									if (fileInfo.getSize() >= 0) out.attribute(null, "fileSize", String.valueOf(fileInfo.getSize()));

									out.startTag(null, "FileType");
									out.attribute(null, "value", String.valueOf(fileInfo.getFileType()));
									out.attribute(null, "description", fileInfo.describeFileType());
									out.endTag(null, "FileType");

									out.startTag(null, "CommunicationSettings");
									out.attribute(null, "value", String.valueOf(fileInfo.getCommMode()));
									out.attribute(null, "description", fileInfo.describeCommMode());
									out.endTag(null, "CommunicationSettings");

									// AccessRights mirrors the access-conditions page and, like
									// it, is written only for readable files; describeKey gives
									// the plain-text counterpart of describeKeyHtml.
									if (fileInfo.isReadable()){
										out.startTag(null, "AccessRights");

										out.startTag(null, "ReadAccess");
										out.attribute(null, "value", String.valueOf(fileInfo.getReadAccess()));
										out.attribute(null, "caption", fileInfo.describeRead());
										out.attribute(null, "description", FileInfo.describeKey(fileInfo.getReadAccess()));
										out.endTag(null, "ReadAccess");

										out.startTag(null, "WriteAccess");
										out.attribute(null, "value", String.valueOf(fileInfo.getWriteAccess()));
										out.attribute(null, "caption", fileInfo.describeWrite());
										out.attribute(null, "description", FileInfo.describeKey(fileInfo.getWriteAccess()));
										out.endTag(null, "WriteAccess");

										out.startTag(null, "ReadWriteAccess");
										out.attribute(null, "value", String.valueOf(fileInfo.getReadWriteAccess()));
										out.attribute(null, "caption", fileInfo.describeReadWrite());
										out.attribute(null, "description", FileInfo.describeKey(fileInfo.getReadWriteAccess()));
										out.endTag(null, "ReadWriteAccess");

										out.startTag(null, "ChangeAccessRights");
										out.attribute(null, "value", String.valueOf(fileInfo.getChangeAccess()));
										out.attribute(null, "caption", NFCTagInfoApplication.getStringById(R.string.Change_access_rights));
										out.attribute(null, "description", FileInfo.describeKey(fileInfo.getChangeAccess()));
										out.endTag(null, "ChangeAccessRights");

										out.endTag(null, "AccessRights");
									}

									// Binary contents are exported only as hex, whatever formats
									// the view offers; readError and text are exclusive, so the
									// attribute never follows text.
									if (fileInfo instanceof BinaryRecord) {
										out.startTag(null, "Data");
										if (!fileInfo.isWritable()){
											out.attribute(null, "readError", Boolean.toString(true));
										}else{
											out.text(HexCodec.toHex(((BinaryRecord)fileInfo).getData()));
										}
										out.endTag(null, "Data");
									} else if (fileInfo instanceof RecordFile) {
										out.startTag(null, "Records");

										int records = ((RecordFile) fileInfo).getRecordCount();
										int recordMax = ((RecordFile) fileInfo).getMaxRecordCount();
										int recordSize = ((RecordFile) fileInfo).getRecordSize();
										// With readable metadata, the counts become attributes and
										// each record becomes an indexed child. Without it, but
										// with read contents, all records are concatenated into
										// one Record with index all, as the view concatenates
										// them.
										if (fileInfo.isReadable()){
											out.attribute(null, "records", String.valueOf(records));
											out.attribute(null, "maximumRecord", String.valueOf(recordMax));
											out.attribute(null, "recordSize", String.valueOf(recordSize));

											if(!fileInfo.isWritable()){
												out.attribute(null, "readError", Boolean.toString(true));
											}else{
												for(int k = 0; k < records; k++){
													out.startTag(null, "Record");
													out.attribute(null, "index", String.valueOf(k));
													out.text(HexCodec.toHex(((RecordFile)fileInfo).getRecord(k)));
													out.endTag(null, "Record");
												}
											}
										} else {
											if(!fileInfo.isWritable()){
												out.attribute(null, "readError", Boolean.toString(true));
											} else {
												out.startTag(null, "Record");
												out.attribute(null, "index", "all");
												String recordData = "";
												for(int k = 0; k < records; k++){
													recordData = recordData + HexCodec.toHex(((RecordFile)fileInfo).getRecord(k));
												}
												out.text(recordData);
												out.endTag(null, "Record");
											}
										}
										out.endTag(null, "Records");

									} else if (fileInfo instanceof ValueFile) {

										// The limits are attributes only for readable files, and
										// limitedCreditEnabled is written explicitly in both
										// states. The current value becomes element text only when
										// isWritable is true; otherwise readError is set.
										out.startTag(null, "Value");

										if (fileInfo.isReadable()){
											out.attribute(null, "lowerLimit", String.valueOf(((ValueFile)fileInfo).getValueLimit()));
											out.attribute(null, "upperLimit", String.valueOf(((ValueFile)fileInfo).getMaxValue()));
											if (((ValueFile)fileInfo).isLimitedCreditEnabled()){
												out.attribute(null, "limitedCreditEnabled", Boolean.toString(true));
												out.attribute(null, "limitedCreditValue", String.valueOf(((ValueFile)fileInfo).getLimitedCreditLimit()));
											}else{
												out.attribute(null, "limitedCreditEnabled", Boolean.toString(false));
											}
										}
										if (!fileInfo.isWritable()){
											out.attribute(null, "readError", Boolean.toString(true));
										}else{
											out.text(String.valueOf(((ValueFile)fileInfo).getCurrentValue()));
										}

										out.endTag(null, "Value");
									}
								}
							}

							out.endTag(null, "File");
						}
						out.endTag(null, "Files");
					}
				}

				out.endTag(null, "Application");
			}
		}

		out.endTag(null, "Applications");

		// DecodedApplications is written only when the array is non-null and non-empty, unlike
		// Applications, which is always present; null entries inside it are skipped.
		CardType[] appList = tagInfo.getApplications();
		if (appList != null && appList.length > 0){

			out.startTag(null, "DecodedApplications");

			for (int i = 0; i < appList.length; i++){

				if (appList[i] != null){

					out.startTag(null, "ApplicationInformation");

					// Each entry's items pass through the same type filter and text error handling
					// as the general information above.
					out.attribute(null, "name", appList[i].getName());

					MemoryInfoItem[] appInfos = appList[i].getInfoItems();
					if(appInfos != null){
						for(MemoryInfoItem item : appInfos){
							if ( item != null && ( item.getType() == DisplayType.dispText || item.getType() == DisplayType.dispFixedText) ){
								out.startTag(null, "Value");
								if (item.getName() != null) out.attribute(null, "name", item.getName());
								if (item.getDescription() != null) out.attribute(null, "description", item.getDescription());
								if (item.getValue() != null){
									try{
										out.text(item.getValue());
									}catch(Exception e){}
								}
								out.endTag(null, "Value");
							}
						}
					}

					out.endTag(null, "ApplicationInformation");

				}

			}

			out.endTag(null, "DecodedApplications");
		}

		out.endTag(null, "MemoryTag");

	}

}
