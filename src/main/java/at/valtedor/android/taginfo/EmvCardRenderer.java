/*
 * Turns the EMV payment applications held by a CardBrands list into Android views and into XML.
 * fillRecordView works from a TreeNode value: with bits 12 to 15 clear it builds a menu of one
 * button per application, and otherwise it shows the details of the application whose index sits
 * in the low 12 bits. Each menu button is tagged with a new node whose value selects that detail
 * branch, so the menu and the detail screens are linked only through that value. writeXml emits
 * one EMVApplication element per list entry with the same fields, adding localized descriptions
 * from the same Context.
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
import at.valtedor.android.cardbrand.CardBrands;
import at.valtedor.android.cardbrand.EmvApplication;
import at.valtedor.common.HexCodec;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class EmvCardRenderer
{
	/**
	 * Used to inflate every layout and to look up the localized strings, both for the views and
	 * for the XML descriptions.
	 */
	private Context context;
	/**
	 * Source of the applications, read by index from 0 to getCount() minus one; fillRecordView
	 * draws nothing while it is null.
	 */
	private CardBrands brands;

	public EmvCardRenderer(CardBrands aCardBrands, Context aContext)
	{
		this.context = aContext;
		this.brands = aCardBrands;
	}

	/**
	 * Adds views for aNode to aViewGroup and sets aMainCaption; returns without any change if an
	 * argument or the brand list is null.
	 */
	public final void fillRecordView(ViewGroup aViewGroup, TextView aMainCaption, TreeNode aNode)
	{
		if(aViewGroup == null || aMainCaption == null || aNode == null || brands == null)
		{
			return;
		}
	
		// Only bits 12 to 15 pick the branch: a value of 0x0005 gives 0 and lands in the menu,
		// while 0xB03F002 gives 0xF000 and lands in default.
		switch(aNode.getValue() & 0xF000)
		{
			case 0:
				aMainCaption.setText(R.string.EMV_Payment_Card);
				{
					// Outer record container with its caption hidden; the card layout inside it
					// receives the buttons so they appear grouped on one card.
					ViewGroup l = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.item_record, null);
					l.findViewById(R.id.caption).setVisibility(View.GONE);
					aViewGroup.addView(l);
					ViewGroup l1 = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.card, null);
					l1.findViewById(R.id.caption).setVisibility(View.GONE);
					l.addView(l1);

					/* Build menu with all applications: */
					for(int i = 0; i < brands.getCount(); ++i)
					{
						// A null entry is skipped, but later buttons still encode their list
						// position because the loop index, not a button count, goes into the tag.
						EmvApplication application = brands.getItem(i);
						if(application != null)
						{
							View buttonView = LayoutInflater.from(context).inflate(R.layout.menu_button_small, null);
							
							Button button = (Button)buttonView.findViewById(R.id.menu_button);
							// Applications that could not be selected keep their button and tag
							// but get the error background.
							if(!application.isSelectable())
							{
								button.setBackgroundResource(R.drawable.btn_custom_error);
							}
							if(application.getName() != null)
							{
								button.setText(application.getName() + "\n" + application.getAid());
							}
							else
							{
								button.setText(application.getAid());
							}
							/* tag encodes the application index in the lower 12 bits: */
							button.setTag(new TreeNode(0xB03F000 | (i & 0xFFF), aNode));

							// The tag set just above ORs the index into 0xB03F000: for i = 2 the
							// value is 0xB03F002, whose bits 12 to 15 are 0xF000, so it selects
							// the default branch with index 2; an index above 4095 would be cut to
							// its low 12 bits.
							l1.addView(buttonView);
						}
					}

					// The spacer goes into the outer container after the card, closing the menu
					// block.
					l.addView(LayoutInflater.from(context).inflate(R.layout.record_spacer, null));
				}
				break;

			default:
				// The generic caption is set first so it remains when no application exists at the
				// index; otherwise it is replaced by the name or, failing that, the AID.
				aMainCaption.setText(R.string.EMV_Payment_Card);
				{
					// The index is recovered from the low 12 bits, matching how the menu builds
					// its tags; when getItem returns null only the caption is set and no views are
					// added.
					int appIndex = aNode.getValue() & 0xFFF;
					EmvApplication a = brands.getItem(appIndex);
					if(a != null)
					{
						/* set name: */
						if(a.getName() != null)
						{
							aMainCaption.setText(a.getName());
						}
						else
						{
							aMainCaption.setText(a.getAid());
						}

						/* Check whether the application was selectable: */
						if(!a.isSelectable())
						{
							// An unselectable application gets only this error record and none of
							// its other fields.
							View l = LayoutInflater.from(context).inflate(R.layout.record, null);
							l.setBackgroundResource(R.drawable.record_area_error);
	
							TextView t = (TextView)l.findViewById(R.id.record_type);
							t.setVisibility(View.VISIBLE);
							t.setText(R.string.Error);
				
							t = (TextView)l.findViewById(R.id.record_payload_string);
							t.setVisibility(View.VISIBLE);
							// The message is wrapped in a dark red font tag and parsed by
							// Html.fromHtml so it shows coloured in the payload field.
							t.setText(Html.fromHtml("<font color=\"#880000\">" + context.getString(R.string.could_not_select_application) + "</font>"));
	
							aViewGroup.addView(l);
						}
						else
						{
							if(a.getAid() != null)
							{
								View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								((TextView)l.findViewById(R.id.caption)).setText(R.string.Application_identifier);
								((TextView)l.findViewById(R.id.value)).setText(a.getAid());
								aViewGroup.addView(l);
							}
				
							if(a.getName() != null)
							{
								View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								((TextView)l.findViewById(R.id.caption)).setText(R.string.Application_name);
								((TextView)l.findViewById(R.id.value)).setText(a.getName());
								aViewGroup.addView(l);
							}
	
							// -1 marks an absent priority, as it does for the other integer fields
							// below; absent fields get no row.
							if(a.getPriority() != -1)
							{
								View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								((TextView)l.findViewById(R.id.caption)).setText(R.string.Application_priority);
								((TextView)l.findViewById(R.id.value)).setText(Integer.toString(a.getPriority()));
								aViewGroup.addView(l);
							}

							/* Application Interchange Profile: */
							{
								// The interchange profile row is always added: one line per
								// supported feature, then a final line that is either EMV mode or
								// mag-stripe only, so the text never ends with a newline. With
								// only SDA set and EMV mode off, it shows two lines: the SDA text
								// and the mag-stripe text.
								View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								((TextView)l.findViewById(R.id.caption)).setText(R.string.Application_interchange_profile);
								TextView t = (TextView)l.findViewById(R.id.value);
								StringBuilder s = new StringBuilder();
								if(a.isStaticDataAuthSupported())
								{
									s.append(context.getString(R.string.Offline_static_data_authentication_supported));
									s.append("\n");
								}
								if(a.isDynamicDataAuthSupported())
								{
									s.append(context.getString(R.string.Offline_dynamic_data_authentication_supported));
									s.append("\n");
								}
								if(a.isCardholderVerificationSupported())
								{
									s.append(context.getString(R.string.Cardholder_verification_supported));
									s.append("\n");
								}
								if(a.isTerminalRiskManagement())
								{
									s.append(context.getString(R.string.Perform_terminal_risk_management));
									s.append("\n");
								}
								if(a.isIssuerAuthenticationSupported())
								{
									s.append(context.getString(R.string.Issuer_authentication_supported));
									s.append("\n");
								}
								if(a.isOnDeviceCvmSupported())
								{
									s.append(context.getString(R.string.On_device_cardholder_verification_supported));
									s.append("\n");
								}
								if(a.isCombinedDdaSupported())
								{
									s.append(context.getString(R.string.Combined_DDA_AC_generation_supported));
									s.append("\n");
								}
								if(a.isEmvMode())
								{
									s.append(context.getString(R.string.EMV_mode_supported));
								}							
								else
								{
									s.append(context.getString(R.string.MagStripe_mode_only));
								}
								t.setText(s);
								aViewGroup.addView(l);
							}
							
							/* Application File Locator (AFL): */
							if(a.getShortEf() != -1)
							{
								// The cast keeps only the low 8 bits of the short EF value before
								// it is hex-encoded.
								View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								((TextView)l.findViewById(R.id.caption)).setText(R.string.Application_file_ID);
								((TextView)l.findViewById(R.id.value)).setText(HexCodec.toHex(new byte[] {(byte)a.getShortEf()}));
								aViewGroup.addView(l);
							}
							if(a.getFirstRecord() != -1)
							{
								View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								((TextView)l.findViewById(R.id.caption)).setText(R.string.Application_file_first_record);
								((TextView)l.findViewById(R.id.value)).setText(Integer.toString(a.getFirstRecord()));
								aViewGroup.addView(l);
							}
							if(a.getLastRecord() != -1)
							{
								View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								((TextView)l.findViewById(R.id.caption)).setText(R.string.Application_file_last_record);
								((TextView)l.findViewById(R.id.value)).setText(Integer.toString(a.getLastRecord()));
								aViewGroup.addView(l);
							}
							// Signed records are shown only when positive, so a count of 0 gets no
							// row.
							if(a.getSignedRecords() > 0)
							{
								View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
								((TextView)l.findViewById(R.id.caption)).setText(R.string.Application_file_signed_records);
								((TextView)l.findViewById(R.id.value)).setText(Integer.toString(a.getSignedRecords()));
								aViewGroup.addView(l);
							}
	
							/* Check whether the data could be read: */
							if(!a.isReadable())
							{
								// Unreadable record data gets this error record in place of every
								// card data item; the profile and file locator rows above are
								// still shown.
								View l = LayoutInflater.from(context).inflate(R.layout.record, null);
								l.setBackgroundResource(R.drawable.record_area_error);
		
								TextView t = (TextView)l.findViewById(R.id.record_type);
								t.setVisibility(View.VISIBLE);
								t.setText(R.string.Error);
					
								t = (TextView)l.findViewById(R.id.record_payload_string);
								t.setVisibility(View.VISIBLE);
								t.setText(Html.fromHtml("<font color=\"#880000\">" + context.getString(R.string.could_not_read_record_data) + "</font>"));
		
								aViewGroup.addView(l);
							}
							else
							{
								/* data items: */
								if(a.getPan() != null)
								{
									View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									((TextView)l.findViewById(R.id.caption)).setText(R.string.Primary_account_number);
									TextView t = (TextView)l.findViewById(R.id.value);
									// The loop copies 4 characters at a time with a space after
									// each block while more characters follow, then appends the
									// remaining 1 to 4 characters without a space. "123456789"
									// becomes "1234 5678 9", an 8-digit value becomes "1234 5678",
									// and an empty value gives an empty text.
									String pan = a.getPan();
									int j = 0;
									StringBuilder s = new StringBuilder();
									/* group the PAN in blocks of 4 digits: */
									for(int k = 4; k < pan.length(); k += 4)
									{
										s.append(pan.substring(j, k));
										s.append(" ");
										j = k;
									}
									
									t.setText(s.append(pan.substring(j, pan.length())));
									aViewGroup.addView(l);
								}
									
								if(a.getCardholderName() != null)
								{
									View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									((TextView)l.findViewById(R.id.caption)).setText(R.string.Cardholder);
									((TextView)l.findViewById(R.id.value)).setText(a.getCardholderName());
									aViewGroup.addView(l);
								}
								
								if(a.getExpiryMonth() != -1 && a.getExpiryYear() != -1)
								{
									View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									((TextView)l.findViewById(R.id.caption)).setText(R.string.Expiry_date_month_year);
									TextView t = (TextView)l.findViewById(R.id.value);
									StringBuilder s = new StringBuilder();
									// Month and year are appended as plain integers, so month 3
									// and year 25 show as "3/25" with no zero padding.
									t.setText(s.append(a.getExpiryMonth()).append("/").append(a.getExpiryYear()));
									aViewGroup.addView(l);
								}

								if(a.getServiceCode() != -1)
								{
									View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									((TextView)l.findViewById(R.id.caption)).setText(R.string.Service_code);
									((TextView)l.findViewById(R.id.value)).setText(Integer.toString(a.getServiceCode()));
									aViewGroup.addView(l);
								}

								if(a.getTrack1Discretionary() != null)
								{
									View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									((TextView)l.findViewById(R.id.caption)).setText(R.string.Track_1_discretionary_data);
									((TextView)l.findViewById(R.id.value)).setText(a.getTrack1Discretionary());
									aViewGroup.addView(l);
								}

								if(a.getTrack2Discretionary() != null)
								{
									View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									((TextView)l.findViewById(R.id.caption)).setText(R.string.Track_2_discretionary_data);
									((TextView)l.findViewById(R.id.value)).setText(a.getTrack2Discretionary());
									aViewGroup.addView(l);
								}
	
								if(a.getMagStripeVersion() != -1)
								{
									View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									((TextView)l.findViewById(R.id.caption)).setText(R.string.MagStripe_version);
									((TextView)l.findViewById(R.id.value)).setText(Integer.toString(a.getMagStripeVersion()));
									aViewGroup.addView(l);
								}
	
								if(a.getTrack1() != null)
								{
									View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									((TextView)l.findViewById(R.id.caption)).setText(R.string.Track_1_data);
									((TextView)l.findViewById(R.id.value)).setText(HexCodec.toHex(a.getTrack1()).toUpperCase());
									aViewGroup.addView(l);
								}
							
								if(a.getTrack2() != null)
								{
									View l = LayoutInflater.from(context).inflate(R.layout.item_text, null);
									((TextView)l.findViewById(R.id.caption)).setText(R.string.Track_2_data);
									((TextView)l.findViewById(R.id.value)).setText(HexCodec.toHex(a.getTrack2()).toUpperCase());
									aViewGroup.addView(l);
								}
							} /* if(readable) */
						}

						// This spacer ends the detail block for every existing application,
						// selectable or not.
						aViewGroup.addView(LayoutInflater.from(context).inflate(R.layout.record_spacer, null));
					}
				}
				break;

		}
	}
	
	/**
	 * Writes one EMVApplication element per list position, in list order, into a document the
	 * caller has already started; it neither starts nor ends the document.
	 */
	public final void writeXml(XmlSerializer aSerializer) throws IOException
	{
		/* add all applications: */
		for(int i = 0; i < brands.getCount(); ++i)
		{
			EmvApplication application = brands.getItem(i);
			// The element is opened even for a null entry, which then appears as an empty
			// EMVApplication, so element positions in the XML match list indices.
			aSerializer.startTag(null, "EMVApplication");
			if(application != null)
			{
				// All attributes of EMVApplication are written here, before the first child tag,
				// because XmlSerializer accepts attributes only directly after startTag.
				if(application.getAid() != null)
					aSerializer.attribute(null, "aid", application.getAid());
				
				if(application.getName() != null)
					aSerializer.attribute(null, "name", application.getName());
				
				if(application.getPriority() != -1)
					aSerializer.attribute(null, "priority", Integer.toString(application.getPriority()));
			
				// selectable, like readable further down, is written only when false; a missing
				// attribute means true.
				if(!application.isSelectable())
					aSerializer.attribute(null, "selectable", Boolean.toString(false));
				
				{
					/* Application Interchange Profile: */
					aSerializer.startTag(null, "ApplicationInterchangeProfile");
					// The raw profile bytes go into value, and each child element gives one flag
					// as true or false with its localized description, so all eight flags are
					// always present, whereas the view lists only the set ones.
					aSerializer.attribute(null, "value", HexCodec.toHex(application.getInterchangeProfile()));

					aSerializer.startTag(null, "SDA");
					aSerializer.attribute(null, "value", Boolean.toString(application.isStaticDataAuthSupported()));
					aSerializer.attribute(null, "description", context.getString(R.string.Offline_static_data_authentication_supported));
					aSerializer.endTag(null, "SDA");

					aSerializer.startTag(null, "DDA");
					aSerializer.attribute(null, "value", Boolean.toString(application.isDynamicDataAuthSupported()));
					aSerializer.attribute(null, "description", context.getString(R.string.Offline_dynamic_data_authentication_supported));
					aSerializer.endTag(null, "DDA");

					aSerializer.startTag(null, "CHV");
					aSerializer.attribute(null, "value", Boolean.toString(application.isCardholderVerificationSupported()));
					aSerializer.attribute(null, "description", context.getString(R.string.Cardholder_verification_supported));
					aSerializer.endTag(null, "CHV");

					aSerializer.startTag(null, "TerminalRiskManagement");
					aSerializer.attribute(null, "value", Boolean.toString(application.isTerminalRiskManagement()));
					aSerializer.attribute(null, "description", context.getString(R.string.Perform_terminal_risk_management));
					aSerializer.endTag(null, "TerminalRiskManagement");

					aSerializer.startTag(null, "IssuerAuthentication");
					aSerializer.attribute(null, "value", Boolean.toString(application.isIssuerAuthenticationSupported()));
					aSerializer.attribute(null, "description", context.getString(R.string.Issuer_authentication_supported));
					aSerializer.endTag(null, "IssuerAuthentication");

					aSerializer.startTag(null, "OnDeviceCHV");
					aSerializer.attribute(null, "value", Boolean.toString(application.isOnDeviceCvmSupported()));
					aSerializer.attribute(null, "description", context.getString(R.string.On_device_cardholder_verification_supported));
					aSerializer.endTag(null, "OnDeviceCHV");

					aSerializer.startTag(null, "CDA");
					aSerializer.attribute(null, "value", Boolean.toString(application.isCombinedDdaSupported()));
					aSerializer.attribute(null, "description", context.getString(R.string.Combined_DDA_AC_generation_supported));
					aSerializer.endTag(null, "CDA");

					aSerializer.startTag(null, "EMVMode");
					aSerializer.attribute(null, "value", Boolean.toString(application.isEmvMode()));
					// EMVMode carries the EMV-mode description even when its value is false; the
					// view shows the mag-stripe-only text in that case.
					aSerializer.attribute(null, "description", context.getString(R.string.EMV_mode_supported));
					aSerializer.endTag(null, "EMVMode");

					aSerializer.endTag(null, "ApplicationInterchangeProfile");
				}
				
				/* Application File Locator (AFL): */
				aSerializer.startTag(null, "ApplicationFileLocator");
				// The whole locator is written as hex, followed by its decoded parts as children,
				// each omitted when -1.
				aSerializer.attribute(null, "value", HexCodec.toHex(application.getFileLocator()));
				if(application.getShortEf() != -1)
				{
					aSerializer.startTag(null, "ShortEF");
					aSerializer.attribute(null, "value", HexCodec.toHex(new byte[] {(byte)application.getShortEf()}));
					aSerializer.endTag(null, "ShortEF");
				}

				if(application.getFirstRecord() != -1)
				{
					aSerializer.startTag(null, "FirstRecord");
					aSerializer.attribute(null, "value", Integer.toString(application.getFirstRecord()));
					aSerializer.endTag(null, "FirstRecord");
				}

				if(application.getLastRecord() != -1)
				{
					aSerializer.startTag(null, "LastRecord");
					aSerializer.attribute(null, "value", Integer.toString(application.getLastRecord()));
					aSerializer.endTag(null, "LastRecord");
				}

				// Here signed records are written whenever they are not -1, so a count of 0
				// appears in the XML though the view skips it.
				if(application.getSignedRecords() != -1)
				{
					aSerializer.startTag(null, "SignedRecords");
					aSerializer.attribute(null, "value", Integer.toString(application.getSignedRecords()));
					aSerializer.endTag(null, "SignedRecords");
				}

				aSerializer.endTag(null, "ApplicationFileLocator");
			
				aSerializer.startTag(null, "RecordFile");

				// readable goes on RecordFile before any child tag, for the same XmlSerializer
				// ordering reason as above.
				if(!application.isReadable())
					aSerializer.attribute(null, "readable", Boolean.toString(false));

				// The data items follow whenever they are present, whether or not the record data
				// was readable; the view shows only the error in that case.
				if(application.getMagStripeVersion() != -1)
				{
					aSerializer.startTag(null, "MagStripeVersion");
					aSerializer.attribute(null, "value", Integer.toString(application.getMagStripeVersion()));
					aSerializer.attribute(null, "description", context.getString(R.string.MagStripe_version));
					aSerializer.endTag(null, "MagStripeVersion");
				}

				if(application.getPan() != null)
				{
					aSerializer.startTag(null, "PAN");
					aSerializer.attribute(null, "value", application.getPan());
					aSerializer.attribute(null, "description", context.getString(R.string.Primary_account_number));
					aSerializer.endTag(null, "PAN");
				}

				if(application.getCardholderName() != null)
				{
					aSerializer.startTag(null, "Cardholder");
					aSerializer.attribute(null, "value", application.getCardholderName());
					aSerializer.attribute(null, "description", context.getString(R.string.Cardholder));
					aSerializer.endTag(null, "Cardholder");
				}

				if(application.getExpiryMonth() != -1 && application.getExpiryYear() != -1)
				{
					aSerializer.startTag(null, "ExpiryDate");
					StringBuilder s = new StringBuilder();
					// Same unpadded month/year form as the view, for example "3/25".
					s.append(application.getExpiryMonth()).append("/").append(application.getExpiryYear());
					aSerializer.attribute(null, "value", s.toString());
					aSerializer.attribute(null, "description", context.getString(R.string.Expiry_date_month_year));
					aSerializer.endTag(null, "ExpiryDate");
				}

				if(application.getServiceCode() != -1)
				{
					aSerializer.startTag(null, "ServiceCode");
					aSerializer.attribute(null, "value", Integer.toString(application.getServiceCode()));
					aSerializer.attribute(null, "description", context.getString(R.string.Service_code));
					aSerializer.endTag(null, "ServiceCode");
				}

				if(application.getTrack1Discretionary() != null)
				{
					aSerializer.startTag(null, "Track1DiscretionaryData");
					aSerializer.attribute(null, "value", application.getTrack1Discretionary());
					aSerializer.attribute(null, "description", context.getString(R.string.Track_1_discretionary_data));
					aSerializer.endTag(null, "Track1DiscretionaryData");
				}

				if(application.getTrack2Discretionary() != null)
				{
					aSerializer.startTag(null, "Track2DiscretionaryData");
					aSerializer.attribute(null, "value", application.getTrack2Discretionary());
					aSerializer.attribute(null, "description", context.getString(R.string.Track_2_discretionary_data));
					aSerializer.endTag(null, "Track2DiscretionaryData");
				}

				if(application.getTrack1() != null)
				{
					aSerializer.startTag(null, "Track1");
					// Track bytes are written as upper-case hex and, unlike the other record
					// items, carry no description attribute.
					aSerializer.attribute(null, "value", HexCodec.toHex(application.getTrack1()).toUpperCase());
					aSerializer.endTag(null, "Track1");
				}
	
				if(application.getTrack2() != null)
				{
					aSerializer.startTag(null, "Track2");
					aSerializer.attribute(null, "value", HexCodec.toHex(application.getTrack2()).toUpperCase());
					aSerializer.endTag(null, "Track2");
				}
	
				aSerializer.endTag(null, "RecordFile");
			}
			// Closed for every entry, matching the startTag that is opened for every entry above.
			aSerializer.endTag(null, "EMVApplication");
		}
	}
}
