/*
 * Presents an NDEF container (NdefTagInfo) as a card, an information page, a view of its messages,
 * and XML. addInfoCard attaches TreeNode ids to its buttons; in showInfo, the bits of those ids
 * under 0xf00000 choose between the information rows from getInfoItems and the message views from
 * createMessageView. createMessageView and writeMessage walk the same record structure and recurse
 * into nested messages, one producing views and the other XML elements. serialize reuses
 * getInfoItems and writeMessage, so the export mirrors what the screen shows.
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
import at.valtedor.android.ndef.NdefMessageWrapper;
import at.valtedor.android.ndef.NdefRecordWrapper;
import at.valtedor.android.nfc.tag.NdefTagInfo;
import at.valtedor.android.util.LinkMovement;
import at.valtedor.common.HexCodec;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public final class NdefInfoView {
	/**
	 * Read by every method. addInfoCard and showInfo skip all work when it is null, while
	 * serialize requires it to be non-null.
	 */
	private NdefTagInfo tag;
	private Context context;
	
	public NdefInfoView(NdefTagInfo tag, Context context) {
		this.context = context;
		this.tag = tag;
	}
	
	/**
	 * Builds a framed area for one message, with one inflated record view per record. A null
	 * message, a null record array or a null record switches the matching frame to the error
	 * background instead of failing. Nested messages are built by recursion and placed inside
	 * their record's view, so view nesting follows message nesting. Never returns null.
	 */
	private View createMessageView(NdefMessageWrapper msg) {
		ViewGroup recordAreaView = null;
		
		recordAreaView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.record, null); 
		recordAreaView.setBackgroundResource(R.drawable.record_area_message);
		
		if (msg != null) {
			NdefRecordWrapper[] records = msg.getRecords();
			
			if (records != null) {
				int i = 0;
				while(i < records.length) {
					// Spacers go only between records, so three records get two spacers.
					if (i > 0) {
						View spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null);
						recordAreaView.addView(spacerView);
					}
					
					NdefRecordWrapper thisRecord = records[i];
					ViewGroup recordView = null;
					TextView typeView = null;
					TextView optionsView = null;
					TextView idView = null;
					TextView textView = null;
					
					recordView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.record, null); 
					
					typeView = (TextView) recordView.findViewById(R.id.record_type);
					optionsView = (TextView) recordView.findViewById(R.id.record_options);
					idView = (TextView) recordView.findViewById(R.id.record_id);
					textView = (TextView) recordView.findViewById(R.id.record_payload_string);
					
					// Each optional field is made visible only when it has a value. The type field
					// is always made visible, with a null placeholder text when the type is
					// missing.
					if (thisRecord != null) {
						if (thisRecord.getType() != null)
							typeView.setText(thisRecord.getType());
						else
							typeView.setText(R.string._null);
						typeView.setVisibility(View.VISIBLE);
						
						if (thisRecord.getOptions() != null) {
							optionsView.setText(thisRecord.getOptions());
							optionsView.setVisibility(View.VISIBLE);
						}
						
						if (thisRecord.getId() != null) {
							idView.setText(thisRecord.getId());
							idView.setVisibility(View.VISIBLE);
						}
						
						if (thisRecord.getText() != null) {
							if (thisRecord.isTextHtml()) {
								// Newlines become <br /> before parsing because Html.fromHtml
								// treats plain line breaks as ordinary whitespace.
								textView.setText(Html.fromHtml(thisRecord.getText().replace("\n", "<br />\n")));
								textView.setMovementMethod(LinkMovement.getInstance());
								textView.setVisibility(View.VISIBLE);
							} else {
								textView.setText(thisRecord.getText());
								textView.setVisibility(View.VISIBLE);
							}
						}
						
						if (thisRecord.getNestedMessage() != null) {
							View nestedMessageView = null;
							
							nestedMessageView = createMessageView(thisRecord.getNestedMessage());
							if (nestedMessageView != null) {
								recordView.addView(nestedMessageView);
							}
						}
						
						// A record that reports itself invalid keeps its content but gets the
						// error background.
						if (!thisRecord.isValid()) {
							recordView.setBackgroundResource(R.drawable.record_area_error);
						}
					} else {
						recordView.setBackgroundResource(R.drawable.record_area_error);
					}
					
					if (recordView != null)
						recordAreaView.addView(recordView);
					
					i++;
				}
			} else {
				recordAreaView.setBackgroundResource(R.drawable.record_area_error);
			}
		} else {
			recordAreaView.setBackgroundResource(R.drawable.record_area_error);
		}
		
		return recordAreaView;
	}
	
	/**
	 * Writes one NdefMessage element with one NdefRecord per array entry, including null entries,
	 * which carry only isValid=false. Type, Id and Payload put the hex of the raw bytes in a value
	 * attribute and the readable form in element text. A nested message is written recursively
	 * inside its record's Payload element, matching the nesting built by createMessageView.
	 */
	private void writeMessage(XmlSerializer s, NdefMessageWrapper msg) throws IOException {
		s.startTag(null, "NdefMessage");
		if (msg != null) {
			NdefRecordWrapper[] records = msg.getRecords();
			
			if (records != null) {
				for (NdefRecordWrapper thisRecord : records) {
					s.startTag(null, "NdefRecord");
					if (thisRecord != null) {
						// isValid is written only when false, so its absence means valid.
						if (!thisRecord.isValid())
							s.attribute(null, "isValid", Boolean.toString(false));
						
						s.startTag(null, "Type");
						s.attribute(null, "value", HexCodec.toHex(thisRecord.getTypeBytes()));
						// Only the low 8 bits of the TNF are hex-encoded, as a single byte.
						s.attribute(null, "tnf", HexCodec.toHex(new byte[] {(byte) (thisRecord.getTnf() & 0xff)}));
						if (thisRecord.getType() != null) {
							// A failure while writing the text is caught and ignored, so the
							// enclosing element is still closed.
							try {
								s.text(thisRecord.getType());
							} catch (Exception e) {
								
							}
						}
						s.endTag(null, "Type");
						
						if (thisRecord.getOptions() != null) {
							s.startTag(null, "Options");
							s.text(thisRecord.getOptions());
							s.endTag(null, "Options");
						}
						
						if (thisRecord.getId() != null) {
							s.startTag(null, "Id");
							s.attribute(null, "value", HexCodec.toHex(thisRecord.getIdBytes()));
							try {
								s.text(thisRecord.getId());
							} catch (Exception e) {
								
							}
							s.endTag(null, "Id");
						}
						
						s.startTag(null, "Payload");
						s.attribute(null, "value", HexCodec.toHex(thisRecord.getPayloadBytes()));
						if (thisRecord.getText() != null) {
							s.startTag(null, "String");
							try {
								s.text(thisRecord.getText());
							} catch (Exception e) {
								
							}
							s.endTag(null, "String");
						}
						
						if (thisRecord.getNestedMessage() != null) {
							writeMessage(s, thisRecord.getNestedMessage());
						}
						
						s.endTag(null, "Payload");
					} else {
						// XmlSerializer accepts attributes only directly after startTag; that
						// holds here because nothing has yet been written inside NdefRecord.
						s.attribute(null, "isValid", Boolean.toString(false));
					}
					s.endTag(null, "NdefRecord");
				} 
			} else {
				// As with the null record, the attribute directly follows the NdefMessage start
				// tag. A null msg skips this and yields an empty element without isValid.
				s.attribute(null, "isValid", Boolean.toString(false));
			}
		}
		s.endTag(null, "NdefMessage");
	}
	
	/**
	 * Only page 0 has rows; any other masked id gives an empty array. A tag-based container gets
	 * four rows (type, maximum size and the two write flags); any other container gets only a type
	 * row.
	 */
	private MemoryInfoItem[] getInfoItems(int selectedNode) {
		ArrayList<MemoryInfoItem> memItems = new ArrayList<MemoryInfoItem>();
		
		// bits 20-23 of the node id select the sub-page of this card
		switch(selectedNode & 0xf00000) {
			case 0:
				if (tag.isTagBased()) {
					memItems.add(new MemoryInfoItem("tagType", context.getString(R.string.Tag_type), tag.getType(), DisplayType.dispText));
					// The maximum size is appended as given, so 137 becomes "137 " followed by the
					// byte unit.
					memItems.add(new MemoryInfoItem("maxMessageSize", context.getString(R.string.Maximum_message_size), tag.getMaxSize() + " " + context.getString(R.string.Byte), DisplayType.dispText));
					memItems.add(new MemoryInfoItem("writable", context.getString(R.string.is_tag_writable), Boolean.toString(tag.isWritable()), context.getString(tag.isWritable() ? R.string.yes : R.string.no), DisplayType.dispText));
					memItems.add(new MemoryInfoItem("writeProtectable", context.getString(R.string.can_tag_be_write_protected), Boolean.toString(tag.canMakeReadOnly()), context.getString(tag.canMakeReadOnly() ? R.string.yes : R.string.no), DisplayType.dispText));
				} else {
					memItems.add(new MemoryInfoItem("type", context.getString(R.string.Type), tag.getType(), DisplayType.dispText));
				}
				break;
		}
		
		return memItems.toArray(new MemoryInfoItem[0]);
	}
	
	/**
	 * Adds a card titled with the container type. 33554432 masks to 0, the information page, and
	 * that button is offered only for tag-based containers. 35651584 masks to 2097152, the message
	 * page, and that button is always added.
	 */
	public final void addInfoCard(ViewGroup parentLayout) {
		if (parentLayout != null && tag != null) {
			ViewGroup cardView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card, null);
			TextView titleView = (TextView) cardView.findViewById(R.id.caption);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(tag.getType());
			
			if (tag.isTagBased()) {
				View menuBtnView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
				Button menuBtn = (Button) menuBtnView.findViewById(R.id.menu_button);
				menuBtn.setText(R.string.show_ndef_information);
				menuBtn.setTag(new TreeNode(33554432));
				cardView.addView(menuBtnView);
			}
			View menuBtnView2 = LayoutInflater.from(context).inflate(R.layout.menu_button, null); 
			Button menuBtn2 = (Button) menuBtnView2.findViewById(R.id.menu_button);
			menuBtn2.setText(R.string.show_ndef_message);
			menuBtn2.setTag(new TreeNode(35651584));
			cardView.addView(menuBtnView2);
			
			parentLayout.addView(cardView);
		}
	}
	
	/**
	 * Dispatches on the masked id: 2097152 stacks every message in one record item view, and 0
	 * lists the information rows. Any other id adds nothing. showSpacer records that the message
	 * page was built, so a trailing spacer is appended after its content.
	 */
	public final void showInfo(ViewGroup parentView, TextView titleView, TreeNode selectedNode) {
		if (parentView != null && titleView != null && selectedNode != null && tag != null) {
			boolean showSpacer = false;
			
			switch(selectedNode.getValue() & 0xf00000) {
				case 2097152:
					showSpacer = true;
					titleView.setText(R.string.NDEF_message);
					NdefMessageWrapper[] messages = tag.getRecords();
					
					ViewGroup itemView;
					// With a null or empty message array, a single caption row saying there is no
					// NDEF message replaces the record view, with its value field hidden.
					if (messages != null && messages.length > 0) {
						itemView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_record, null);
						TextView labelView = (TextView)itemView.findViewById(R.id.caption);
						labelView.setVisibility(View.GONE);
						
						for (int i = 0; i < messages.length; i++) {
							// Spacers separate messages in the same way createMessageView
							// separates records.
							if (i > 0) {
								View spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null);
								itemView.addView(spacerView);
							}

							View msgView = null;
								
							msgView = createMessageView(messages[i]);
							if (msgView != null)
								itemView.addView(msgView);
						}
					} else {
						itemView = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.item_text, null);
						TextView captionView = (TextView)itemView.findViewById(R.id.caption);
						TextView valueView = (TextView)itemView.findViewById(R.id.value);
						
						captionView.setText(R.string.No_NDEF_message);
						valueView.setVisibility(View.GONE);
					}
					
					if (itemView != null)
						parentView.addView(itemView);
					break;
				case 0:
					titleView.setText(R.string.NDEF_information);
					MemoryInfoItem[] infoItems = getInfoItems(selectedNode.getValue());
					if (infoItems != null) {
						for (MemoryInfoItem i : infoItems) {
							if (i != null) {
								View fieldView = null;
									
								switch(i.getType()) {
									case dispText:
										fieldView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
										break;
									case dispFixedText:
										fieldView = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
										break;
								}
									
								if (fieldView != null) {
									TextView labelView = (TextView)fieldView.findViewById(R.id.caption);
									TextView valueView = (TextView)fieldView.findViewById(R.id.value);
									labelView.setText(i.getDescription());
									if (i.getHtmlValue() == null) {
										valueView.setText(i.getValue());
									} else {
										valueView.setText(Html.fromHtml(i.getHtmlValue()));
									}
									parentView.addView(fieldView);
								}
							}
						}
					}
					break;
			}
			if (showSpacer) {
				View itemView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null);
				parentView.addView(itemView);
			}
		}
	}
	
	/**
	 * Writes an NdefContainer element with ndefTag and containerType attributes. The
	 * GeneralInformation section appears only for tag-based containers. It is followed by an
	 * NdefMessages element, which is always present and stays empty when there are no messages.
	 */
	public final void serialize(XmlSerializer s) throws IOException {
		s.startTag(null, "NdefContainer");
		s.attribute(null, "ndefTag", Boolean.toString(tag.isTagBased()));
		s.attribute(null, "containerType", tag.getType());
		
		if (tag.isTagBased()) {
			// Id of the information button; it masks to 0, giving the same rows as the information
			// page.
			MemoryInfoItem[] memItems = getInfoItems(33554432);
			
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
		}
		
		NdefMessageWrapper[] messages = tag.getRecords();
		
		s.startTag(null, "NdefMessages");
		if (messages != null) {
			if (messages.length > 0) {
				// Each array entry, including a null one, becomes one NdefMessage element through
				// writeMessage.
				for (NdefMessageWrapper msg : messages) {
					writeMessage(s, msg);
				}
			}
		}
		s.endTag(null, "NdefMessages");
		
		s.endTag(null, "NdefContainer");
	}
}
