/*
 * Builds Android views that show one scanned tag's information, and writes the same information as
 * an XML dump. The constructor creates one section helper for each technology the tag reports.
 * showView then shows one of two things. With no selected node it shows the root card, which has a
 * general-information button followed by each present section's menu entries. With a selected node
 * it shows a detail container, chosen by the top byte of the node's value; this container is built
 * once and reused from a per-node cache. writeXml walks the same sections in the same order as the
 * root card. Scroll positions are stored for the root and on parent nodes so that going back
 * restores them.
 */
package at.valtedor.android.taginfo;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.felica.CardIdentity;
import at.valtedor.android.nfc.tag.TagInfo;
import at.valtedor.common.HexCodec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public final class TagInfoView {
	// the data
	private TagInfo tagInfo;

	// the section views
	private NdefInfoView ndefSection = null;
	/**
	 * Each section field stays null unless the constructor found the matching technology. showView
	 * and writeXml test both the tag's has...() flag and non-null before using one.
	 */
	private PageMemoryRenderer type1Section = null;
	private MemoryCardView ultralightSection = null;
	private MemoryInfoView felicaSection = null;
	private TagInfoViewBuilder nfcFSection = null;
	private MifareClassicCard mifareClassicSection = null;
	private BlockMemoryRenderer nfcVSection = null;
	private TagInfoCard isoDepSection = null;
	private BarcodeInfoView barcodeSection = null;
	
	// store the current scrollview position for the root view
	private IntPair scrollPosition = new IntPair(0, 0);
	
	// context
	private Context context;
	
	// main view container
	private ViewGroup mainContainer = null;

	// cache the generated containers
	private Map containerCache = new HashMap();

	/**
	 * Only passes its arguments to the section constructors; no views are inflated here. Inflation
	 * is deferred to showView.
	 */
	public TagInfoView(TagInfo tagInfo, Context context) {
		this.context = context;
		this.tagInfo = tagInfo;
	
		// With a null tagInfo every section field stays null.
		if (this.tagInfo != null) {
			// create the views for all available sections
			if (tagInfo.hasNdef())
				ndefSection = new NdefInfoView(tagInfo.getNdef(), context);
			if (tagInfo.hasType1())
				type1Section = new PageMemoryRenderer(tagInfo.getType1(), context);
			if (tagInfo.hasUltralight())
				ultralightSection = new MemoryCardView(tagInfo.getUltralight(), context);
			if (tagInfo.hasMifareClassic())
				mifareClassicSection = new MifareClassicCard(tagInfo.getMifareClassic(), context);
			if (tagInfo.hasFelica())
				felicaSection = new MemoryInfoView(tagInfo.getFelica(), context);
			// The NfcF section also needs hasServices(). The same double check guards it in showView
			// and writeXml, so the three places must stay in step.
			if (tagInfo.hasNfcF() && tagInfo.getNfcF().hasServices())
				nfcFSection = new TagInfoViewBuilder(tagInfo.getNfcF(), context);
			if (tagInfo.hasNfcV())
				nfcVSection = new BlockMemoryRenderer(tagInfo.getNfcV(), context);
			if (tagInfo.hasIsoDep())
				isoDepSection = new TagInfoCard(tagInfo.getIsoDep(), context);
			if (tagInfo.hasBarcode())
				barcodeSection = new BarcodeInfoView(tagInfo.getBarcode(), context);
		}
	}
	
	/**
	 * Collects the label/value rows of the general information list in display order. Rows whose
	 * source data is absent or empty are left out. Returns a non-null array, which may be empty.
	 */
	private MemoryInfoItem[] buildEntries(final int id) {
		ArrayList itemList = new ArrayList();
		
		 // Only bits 20-23 of the id are tested. For the root button's 0x01000000, the mask gives
		 // 0, so the general case runs. An id such as 0x01100000 masks to 0x00100000 and yields an
		 // empty array.
		 switch (id & 0x00f00000) {
			case 0x00000000:
				// General information
				itemList.add(new MemoryInfoItem("uid", tagInfo.getUidLabel(), tagInfo.getUidHex(), DisplayType.dispFixedText));
				// This row uses the five-argument constructor: the raw value is the string "true",
				// while the localized "yes" is passed separately.
				if (tagInfo.isRandomUid())	
			        itemList.add(new MemoryInfoItem("uidRandom", context.getString(R.string.is_random_uid), Boolean.toString(true), context.getString(R.string.yes), DisplayType.dispText));
				itemList.add(new MemoryInfoItem("rfTechnology", context.getString(R.string.RF_technology), tagInfo.getTypeName(), DisplayType.dispText));
				if (!tagInfo.getSummary().isEmpty())
					itemList.add(new MemoryInfoItem("tagType", context.getString(R.string.Tag_type), tagInfo.getSummary(), DisplayType.dispText));
				if (!tagInfo.getDescription().isEmpty())
					itemList.add(new MemoryInfoItem("manufacturer", context.getString(R.string.Manufacturer), tagInfo.getDescription(), DisplayType.dispText));
				if (tagInfo.hasNfcA()) {
					// The ATQA bytes are rendered in reversed byte order, unlike the other hex
					// rows, which use plain toHex.
					itemList.add(new MemoryInfoItem("atqa", context.getString(R.string.ATQA), HexCodec.toReversedHex(tagInfo.getNfcA().getAtqa()), DisplayType.dispFixedText));
					// no SAK for type 1 tags, show the header ROM instead
					if ( !tagInfo.hasType1() )
						itemList.add(new MemoryInfoItem("sak", context.getString(R.string.SAK), HexCodec.toHex(new byte[]{ (byte)tagInfo.getNfcA().getSak() }), DisplayType.dispFixedText));
					else
						itemList.add(new MemoryInfoItem("headerRom", context.getString(R.string.Header_ROM), HexCodec.toHex(tagInfo.getType1().getVersion()), DisplayType.dispFixedText));
				}
				if (tagInfo.hasNfcB()) {
					itemList.add(new MemoryInfoItem("atqbApplicationData", context.getString(R.string.application_data_atqb), HexCodec.toHex(tagInfo.getNfcB().getFirst()), DisplayType.dispFixedText));
					itemList.add(new MemoryInfoItem("atqbProtocolInfo", context.getString(R.string.protocol_info_atqb), HexCodec.toHex(tagInfo.getNfcB().getSecond()), DisplayType.dispFixedText));
				}
				if (tagInfo.hasNfcF()) {
					itemList.add(new MemoryInfoItem("manufacturerCode", context.getString(R.string.Manufacturer_code), HexCodec.toHex(tagInfo.getNfcF().getIdmType()), DisplayType.dispFixedText));
					itemList.add(new MemoryInfoItem("cardIdentificationNumber", context.getString(R.string.Card_identification_number), HexCodec.toHex(tagInfo.getNfcF().getIdmNumber()), DisplayType.dispFixedText));
					// Stays null for any id type not listed below, and then no assignment-rule row
					// is added.
					String cinString = null;
					switch(tagInfo.getNfcF().getIdType()) {
						case eSonyDefined:
							cinString = context.getString(R.string.cin_rule_defined_by_Sony);
							break;
						case eRandom:
							cinString = context.getString(R.string.cin_rule_random_number);
							break;
						case eNoRule:
							cinString = context.getString(R.string.cin_rule_none);
							break;
						default:
							break;
					}
					if (cinString != null)
						itemList.add(new MemoryInfoItem("cardIdentificationNumberAssignmentRule", context.getString(R.string.Card_identification_number_assignment_rule), cinString, DisplayType.dispText));
						
					itemList.add(new MemoryInfoItem("manufacturerBytes", context.getString(R.string.Manufacturer_bytes), HexCodec.toHex(tagInfo.getNfcF().getPmm()), DisplayType.dispFixedText));
					itemList.add(new MemoryInfoItem("icCode", context.getString(R.string.IC_code), HexCodec.toHex(tagInfo.getNfcF().getPmmPrefix()), DisplayType.dispFixedText));
					if (tagInfo.getNfcF().getManufacturerName() != null)
						itemList.add(new MemoryInfoItem("icType", context.getString(R.string.IC_type), tagInfo.getNfcF().getManufacturerName(), DisplayType.dispText));

					// Each non-null entry yields a code row and, when it has a non-empty name, a
					// name row. Null entries are skipped.
					CardIdentity[] systems = tagInfo.getNfcF().getSystemCodeBlocks();
					if (systems != null) {
						for (CardIdentity system : systems) {
							if (system == null)
								continue;
								
							// show a system as list of two entries (for the system code as well as for the system name)
							if (systems.length > 1) {
								// When there are several systems, each label carries its system
								// number so the rows can be told apart. The value shown is the
								// system code.
								itemList.add(new MemoryInfoItem("systemCode", context.getString(R.string.System_code_x, system.systemNumber), HexCodec.toHex(system.systemCode), DisplayType.dispFixedText));
								if (system.systemName != null && !system.systemName.isEmpty())
									itemList.add(new MemoryInfoItem("systemName", context.getString(R.string.System_name_x, system.systemNumber), system.systemName, DisplayType.dispText));
							} else {
								itemList.add(new MemoryInfoItem("systemCode", context.getString(R.string.System_code), HexCodec.toHex(system.systemCode), DisplayType.dispFixedText));
								if (system.systemName != null && !system.systemName.isEmpty())
									itemList.add(new MemoryInfoItem("systemName", context.getString(R.string.System_name), system.systemName, DisplayType.dispText));
							}
						}
					}

					// Each of the six PMm byte rows is added only when its info string is
					// non-null. They appear in byte order 2 to 7.
					if (tagInfo.getNfcF().getPmmByte2Info() != null)
						itemList.add(new MemoryInfoItem("maxResponseTimeRequestService", context.getString(R.string.Maximum_response_time_request_service), tagInfo.getNfcF().getPmmByte2Info(), DisplayType.dispFixedText));
					if (tagInfo.getNfcF().getPmmByte3Info() != null)
						itemList.add(new MemoryInfoItem("maxResponseTimeRequestResponse", context.getString(R.string.Maximum_response_time_request_response), tagInfo.getNfcF().getPmmByte3Info(), DisplayType.dispFixedText));
					if (tagInfo.getNfcF().getPmmByte4Info() != null)
						itemList.add(new MemoryInfoItem("maxResponseTimeAuthentication", context.getString(R.string.Maximum_response_time_authentication), tagInfo.getNfcF().getPmmByte4Info(), DisplayType.dispFixedText));
					if (tagInfo.getNfcF().getPmmByte5Info() != null)
						itemList.add(new MemoryInfoItem("maxResponseTimeRead", context.getString(R.string.Maximum_response_time_read), tagInfo.getNfcF().getPmmByte5Info(), DisplayType.dispFixedText));
					if (tagInfo.getNfcF().getPmmByte6Info() != null)
						itemList.add(new MemoryInfoItem("maxResponseTimeWrite", context.getString(R.string.Maximum_response_time_write), tagInfo.getNfcF().getPmmByte6Info(), DisplayType.dispFixedText));
					if (tagInfo.getNfcF().getPmmByte7Info() != null)
						itemList.add(new MemoryInfoItem("maxResponseTimeIssuance", context.getString(R.string.Maximum_response_time_issuance), tagInfo.getNfcF().getPmmByte7Info(), DisplayType.dispFixedText));
						
					// specification version info
					if (tagInfo.getNfcF().hasSystemInfo()) {
						// These three specification rows are only attempted when system info is
						// present. Each is then skipped on its own when its string is null.
						String specVersion = tagInfo.getNfcF().getVersionString();
						if (specVersion != null)
							itemList.add(new MemoryInfoItem("specificationBasicVersion", context.getString(R.string.Specification_basic_version), specVersion, DisplayType.dispText));
						String specOption = tagInfo.getNfcF().getCardType();
						if (specOption != null)
							itemList.add(new MemoryInfoItem("specificationOption", context.getString(R.string.Specification_option), specOption, DisplayType.dispText));
						String specOptionVersion = tagInfo.getNfcF().getOptionsText();
						if (specOptionVersion != null)
							itemList.add(new MemoryInfoItem("specificationOptionVersion", context.getString(R.string.Specification_option_version), specOptionVersion, DisplayType.dispText));
					} // if
				} // if (tagInfo.hasNfcF()) {
				if (tagInfo.hasNfcV()) {

					// The decoded AFI name and the raw AFI bytes are separate rows, and either can
					// be absent.
					String afi = tagInfo.getNfcV().getAfiName();
					if (!afi.isEmpty())
						itemList.add(new MemoryInfoItem("afiString", context.getString(R.string.afi), afi, DisplayType.dispText));
				
					byte[] afiBytes = tagInfo.getNfcV().getAfi();
					if (afiBytes != null && afiBytes.length > 0)
						itemList.add(new MemoryInfoItem("afi", context.getString(R.string.afi_numeric), HexCodec.toHex(afiBytes), DisplayType.dispFixedText));

					// DSFID and response flags are single bytes, so each is wrapped in a
					// one-element array for toHex. Both rows are always added for NfcV tags.
					itemList.add(new MemoryInfoItem("dsfid", context.getString(R.string.DSFId), HexCodec.toHex(new byte[]{ tagInfo.getNfcV().getDsfId() }), DisplayType.dispFixedText));
				
					itemList.add(new MemoryInfoItem("responseFlags", context.getString(R.string.Response_flags), HexCodec.toHex(new byte[]{ tagInfo.getNfcV().getResponseFlags() }), DisplayType.dispFixedText));
				
					byte[] icRefBytes = tagInfo.getNfcV().getIcReference();
					if (icRefBytes != null && icRefBytes.length > 0)
						itemList.add(new MemoryInfoItem("icRef", context.getString(R.string.IC_reference), HexCodec.toHex(icRefBytes), DisplayType.dispFixedText));
									
				} // if (tagInfo.hasNfcV()) {

				if (tagInfo.hasIsoDep()) {
					// Historical bytes and the higher-layer response are independent, so a tag can
					// show either, both, or neither.
					if (tagInfo.getIsoDep().hasHistoricalBytes())
						itemList.add(new MemoryInfoItem("historicalBytes", context.getString(R.string.Historical_bytes), HexCodec.toHex(tagInfo.getIsoDep().getHistoricalBytes()), DisplayType.dispFixedText));
					if (tagInfo.getIsoDep().hasHiLayerResponse()) {
						itemList.add(new MemoryInfoItem("higherLayerBytes", context.getString(R.string.Higher_layer_bytes), HexCodec.toHex(tagInfo.getIsoDep().getHiLayerResponse()), DisplayType.dispFixedText));
					}
				}
				
				// finally add the available tech classes
				itemList.add(new MemoryInfoItem("targetTechClasses", context.getString(R.string.target_technology_classes_android), tagInfo.getTechListText(), DisplayType.dispText));
			// The general case falls through into this default, which only breaks, so the list
			// built above is kept.
			default:
				break;
		}
		
		// The typed array argument makes toArray return MemoryInfoItem[] rather than Object[].
		return (MemoryInfoItem[])itemList.toArray(new MemoryInfoItem[0]);
	}
	
	/**
	 * Replaces the content of layoutContainer with either the root view (selectedNode null) or the
	 * detail view for selectedNode. It also adjusts scrollView. Does nothing if layoutContainer is
	 * null.
	 */
	public final void showView(ViewGroup layoutContainer, ScrollView scrollView, TreeNode selectedNode) {
		// check input parameters
		if (layoutContainer == null)
			return;

		if (selectedNode == null) {
			// selectedNode == null means that we're on root level

			if (layoutContainer != null) {
				// The whole root tree is built only on the first root-level call. Later calls just
				// re-attach it.
				if (mainContainer == null) {					
					mainContainer = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.tag_main_container, null);
					// An unreadable tag gets only the NDEF card, and it is added directly to
					// mainContainer instead of into a typed card.
					if (!tagInfo.isReadable()) {
						// not readable - NDEF only
						if (tagInfo.hasNdef() && ndefSection != null) {
							ndefSection.addInfoCard(mainContainer);
						}
					} else {						
						// add tag info			
						if (tagInfo != null) {
							// container
							ViewGroup card = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.card, null);
							
							// caption view
							TextView captionView = (TextView)card.findViewById(R.id.caption);
							// The card caption is the RF technology name, the same value writeXml
							// puts in the rfTechnology attribute.
							captionView.setText(tagInfo.getTypeName());
							captionView.setVisibility(View.VISIBLE);

							mainContainer.addView(card);
							
							// menu button
							View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button, null);
							Button button = (Button)buttonView.findViewById(R.id.menu_button);
							button.setText(R.string.show_tag_information);
							// The value 0x01000000 has top byte 0x01. In the detail branch that
							// selects the general-information case, and buildEntries, masking with
							// 0x00f00000, gets 0 and fills the general list.
							button.setTag(new TreeNode(0x01000000));
							card.addView(buttonView);


							// add the individual sections
							if (tagInfo.hasNdef() && ndefSection != null) {
								// spacer
								card.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));

								ndefSection.addInfoCard(card);
							}
							
							if (tagInfo.hasType1() && type1Section != null) {
								// spacer
								card.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
								
								type1Section.addCard(card);
							}
							
							if (tagInfo.hasUltralight() && ultralightSection != null) {
								// spacer
								card.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
								
								ultralightSection.addMenuCard(card);
							}
							
							if ( tagInfo.hasMifareClassic() && mifareClassicSection != null) {
								// spacer
								card.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
								
								mifareClassicSection.addCard(card);
							}
							
							if ( tagInfo.hasFelica() && felicaSection != null) {
								// spacer
								card.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
								
								felicaSection.addMenuCard(card);
							}

							if ( tagInfo.hasNfcF() && tagInfo.getNfcF().hasServices() && nfcFSection != null) {
								// spacer
								card.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
								
								nfcFSection.addSystemCards(card);
							}

							if (tagInfo.hasNfcV() && nfcVSection != null) {
								// spacer
								card.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
								
								nfcVSection.addCard(card);
							}
														
							if (tagInfo.hasIsoDep() && isoDepSection != null) {
								// spacer
								card.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
								
								isoDepSection.addCard(card);
							}
								
							if (tagInfo.hasBarcode() && barcodeSection != null) {
								// spacer
								card.addView(LayoutInflater.from(context).inflate(R.layout.menu_spacer, null));
								
								barcodeSection.addBarcodeCard(card);
							}
						}
					} // if (!tagInfo.isReadable())
					
					
					// The spacer and back button are added after the branch, so both readable and
					// unreadable layouts end with them.
					View spacer = LayoutInflater.from(context).inflate(R.layout.record_spacer, null);
					mainContainer.addView(spacer);

					// add a back button for root level
					View backView = LayoutInflater.from(context).inflate(R.layout.back_button, null);
					Button backButton = (Button)backView.findViewById(R.id.back_button);
					// A null back-button tag marks the root level, unlike detail views, where the
					// button carries its node.
					backButton.setTag( null );
					mainContainer.addView(backView);								

				}

				// remove any existing views and add the ScrollView containing the tag infos
				layoutContainer.removeAllViews();
				// The container's tag records what is shown: null for the root, the selected node
				// for a detail view.
				layoutContainer.setTag(null);
				layoutContainer.addView(mainContainer);
			}
			
			// scroll back to the position
			if (scrollView != null) {
				// Restores the offset saved when the user last left the root for a child node. The
				// first visit restores (0, 0).
				scrollView.scrollTo(scrollPosition.getFirst(), scrollPosition.getSecond());
			}

		} else {
			// selectedNode != null means that a sub view was selected

			// remember the scroll position for the root views (or nodes with no parent)
			if (scrollView != null && !selectedNode.isSelected()) {
				// The offset is saved only when entering a node whose isSelected() is false. A
				// node without a parent saves into the root field; otherwise the offset goes on
				// the parent, for restoring when the parent is shown again.
				if ( selectedNode.getParent() == null )
					scrollPosition = new IntPair( scrollView.getScrollX(), scrollView.getScrollY());
				else
					selectedNode.getParent().setPosition( new IntPair( scrollView.getScrollX(), scrollView.getScrollY() ) );
			}

			if (layoutContainer != null && selectedNode != null) {
				// check wether we have the desired container in our cache 
				ViewGroup container = (ViewGroup)containerCache.get(selectedNode);
				if ( container == null ) {
					// create the container view
					container = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.tag_info_container, null);

					// cache the container for future use of the TagInfoView class
					containerCache.put(selectedNode, container);

					// The caption view is handed to the section helpers below, and each sets its
					// own title on it.
					TextView captionView = (TextView)container.findViewById(R.id.caption);
					
					// the upper byte of the node value selects the section
					switch( selectedNode.getValue() & ~0x00ffffff ) {
						case 0x01000000:
							captionView.setText(R.string.Tag_information);

							// create modifiable list of items
							MemoryInfoItem[] items = buildEntries( selectedNode.getValue() );
							
							// get the misc tag info items
							if (items != null) {
								for (MemoryInfoItem item : items) {
									if (item == null)
										continue;

									View itemView = null;
									// Only the two text display types get a row layout. An item of
									// any other type produces no view and is skipped.
									switch (item.getType()) {
										case dispFixedText:
											itemView = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
											break;
										case dispText:
											itemView = LayoutInflater.from(context).inflate(R.layout.item_text, null);
											break;
										default:
											break;
									} // switch
									if (itemView != null) {
										TextView itemTextView = (TextView)itemView.findViewById(R.id.caption);
										TextView itemValueView = (TextView)itemView.findViewById(R.id.value);
										
										itemTextView.setText(item.getDescription());
										// An HTML value, when present, takes precedence over the
										// plain value and is rendered through Html.fromHtml.
										if (item.getHtmlValue() == null) {
											itemValueView.setText(item.getValue());
										} else {
											itemValueView.setText(Html.fromHtml(item.getHtmlValue()));
										}
										

										container.addView(itemView);
									}
								}
							}
							break;
						// A top byte with no case, and a case whose section is null, leave the
						// container holding just its caption and back button.
						case 0x02000000:
							if (ndefSection != null)
								ndefSection.showInfo(container, captionView, selectedNode);
							break;
						case 0x0B000000:
							if (isoDepSection != null)
								isoDepSection.fillDetails(container, captionView, selectedNode);
							break;
						// 0x0C nodes are also served from the IsoDep section, but through its
						// inner getDesfire() object. Both must be non-null.
						case 0x0C000000:
							if (isoDepSection != null && isoDepSection.getDesfire() != null)
								isoDepSection.getDesfire().showDetails(container, captionView, selectedNode);
							break;
						case 0x04000000:
							if (type1Section != null)
								type1Section.fillView(container, captionView, selectedNode);
							break;
						case 0x05000000:
							if (ultralightSection != null)
								ultralightSection.showContent(container, captionView, selectedNode);
							break;
						case 0x06000000:
							if (mifareClassicSection != null)
								mifareClassicSection.fillDetails(container, captionView, selectedNode);
							break;
						case 0x08000000:
							if (felicaSection != null)
								felicaSection.fillInfoView(container, captionView, selectedNode);
							break;
						case 0x09000000:
							if (nfcFSection != null)
								nfcFSection.fillDetails(container, captionView, selectedNode);
							break;
						case 0x0A000000:
							if (nfcVSection != null)
								nfcVSection.fillView(container, captionView, selectedNode);
							break;
						case 0x0D000000:
							if (barcodeSection != null)
								barcodeSection.showInfo(container, captionView, selectedNode);
							break;
						default:
							break;
					}

					// add a back button
					View backButtonView = LayoutInflater.from(context).inflate(R.layout.back_button, null);
					Button backButton = (Button)backButtonView.findViewById(R.id.back_button);
					// The back button carries the node it leaves from. In the root container it
					// carries null instead.
					backButton.setTag(selectedNode);
					container.addView(backButtonView);
				}

				// remove any contained views
				layoutContainer.removeAllViews();
				
				// set the appropriate tag
				layoutContainer.setTag(selectedNode);

				// The same cached ViewGroup is re-added on each visit. It is first removed from
				// the container by removeAllViews above.
				layoutContainer.addView(container);
			}
			
			// scroll back to the position
			if (scrollView != null) {
				// Nodes with isSelected() true scroll to their stored position; other nodes start
				// at the top.
				if (selectedNode.isSelected()) {
					scrollView.scrollTo(selectedNode.getPosition().getFirst(), selectedNode.getPosition().getSecond());
				} else {
					scrollView.scrollTo(0, 0);
				}
			}
		}
	}

	/**
	 * Writes an InfoDump document whose section order mirrors the root card in showView. The file
	 * argument is used only by the IsoDep section.
	 */
	public final void writeXml(XmlSerializer serializer, File file) throws IOException {
		// This xmlpull feature asks the serializer to indent nested elements.
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		// Passing true as the second argument writes standalone="yes" in the XML declaration.
		serializer.startDocument("UTF-8", Boolean.valueOf(true));
		serializer.startTag(null, "InfoDump");
		serializer.attribute(null, "application", context.getString(R.string.app_name));
		serializer.attribute(null, "version", context.getString(R.string.app_version));

		// As in showView, an unreadable tag contributes only its NDEF data, directly under
		// InfoDump and without a Tag element.
		if (!tagInfo.isReadable()) {
			// not readable - NDEF only
			if (tagInfo.hasNdef() && ndefSection != null) {
				ndefSection.serialize(serializer);
			}
		} else {						
			// add tag info			
			if (tagInfo != null) {
				serializer.startTag(null, "Tag");

				serializer.attribute(null, "rfTechnology", tagInfo.getTypeName());

				// general information
				MemoryInfoItem[] items = buildEntries( 0x01000000 );
				if (items != null) {
					serializer.startTag(null, "GeneralInformation");
					for (MemoryInfoItem item : items) {
						// Only the two text display types are written. Any other item type is
						// skipped and gets no Value element.
						if (item == null || !((item.getType() == DisplayType.dispText) || (item.getType() == DisplayType.dispFixedText)))
							continue;
						// Each row becomes a Value element, with its stable name and localized
						// description as attributes and the plain value as text. HTML values are
						// not written.
						serializer.startTag(null, "Value");

						if (item.getName() != null)
							serializer.attribute(null, "name", item.getName());
						if (item.getDescription() != null)
							serializer.attribute(null, "description", item.getDescription());
						if (item.getValue() != null) {
							// An exception thrown by text() is caught here, so the end tag below
							// is still written and the rest of the dump continues.
							try {
								serializer.text(item.getValue());
							} catch (Exception e) {
								}
						}

						serializer.endTag(null, "Value");
					}
					serializer.endTag(null, "GeneralInformation");
				}
												
				// add the individual sections
				if (tagInfo.hasNdef() && ndefSection != null) {
					ndefSection.serialize(serializer);
				}
				
				if (tagInfo.hasType1() && type1Section != null) {
					type1Section.writeXml(serializer);
				}
				
				if (tagInfo.hasUltralight() && ultralightSection != null) {
					ultralightSection.writeXml(serializer);
				}
				
				if ( tagInfo.hasMifareClassic() && mifareClassicSection != null) {
					mifareClassicSection.writeXml(serializer);
				}
							
				if ( tagInfo.hasFelica() && felicaSection != null) {
					felicaSection.writeXml(serializer);
				}
				
				if ( tagInfo.hasNfcF() && tagInfo.getNfcF().hasServices() && nfcFSection != null) {
					// nothing is written for this section
				}
				
				if (tagInfo.hasNfcV() && nfcVSection != null) {
					nfcVSection.writeXml(serializer);
				}
											
				if (tagInfo.hasIsoDep() && isoDepSection != null) {
					// The IsoDep section also gets the output file, unlike every other section
					// writer.
					isoDepSection.writeXml(serializer, file);
				}

				if (tagInfo.hasBarcode() && barcodeSection != null) {
					barcodeSection.serialize(serializer);
				}
				
				serializer.endTag(null, "Tag");
			}
		} // if (!tagInfo.isReadable())
		
		// The InfoDump root is closed in both the readable and unreadable paths before the
		// document ends.
		serializer.endTag(null, "InfoDump");
		serializer.endDocument();
	}
	
}
