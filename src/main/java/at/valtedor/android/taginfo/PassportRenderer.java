/*
 * Turns the data read from a passport chip into Android views and into an XML export.
 * buildInfoItems collects a flat list of labelled values, separators and images from the MRZ,
 * face, personal-details and document-details files. displayItem and exportXml both use that list.
 * displayItem chooses a view from the upper bits of the tree node's value: 0 draws the document
 * summary plus one button per file, and any other value draws one file's TLV records through the
 * recursive addRecordViews. exportXml writes the same summary as XML elements and saves each
 * readable file's raw bytes, and each image, as separate files beside the cache directory,
 * referring to them by name.
 */
package at.valtedor.android.taginfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.image.ImageData;
import at.valtedor.android.image.ImageFormat;
import at.valtedor.android.passport.DocumentDetailsGroup;
import at.valtedor.android.passport.ElementaryFile;
import at.valtedor.android.passport.FaceImageGroup;
import at.valtedor.android.passport.ImageBlock;
import at.valtedor.android.passport.MrzDataFile;
import at.valtedor.android.passport.MrzRecord;
import at.valtedor.android.passport.PassportData;
import at.valtedor.android.passport.PersonalDetailsFile;
import at.valtedor.android.passport.BiometricInfoTemplate;
import at.valtedor.android.passport.TagConstants;
import at.valtedor.android.passport.TagInfo;
import at.valtedor.android.passport.CountryMaps;
import at.valtedor.android.passport.ValueType;
import at.valtedor.common.HexCodec;
import at.valtedor.common.Tlv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

public final class PassportRenderer {
	
	/**
	 * Source of every LayoutInflater and every localized string used below, including inside the
	 * recursive record rendering.
	 */
	Context context ;
	/**
	 * Parsed chip contents. displayItem draws nothing when this is null, but exportXml calls
	 * methods on it straight away, so export needs non-null data.
	 */
	private PassportData card ;
			
	/**
	 * Only stores both references; no parsing or view work happens until displayItem or exportXml
	 * is called.
	 */
	public PassportRenderer(PassportData data, Context context) {
		this.context = context ;
		this.card = data ;
	}
	
	/**
	 * Appends one record box per TLV element to scrollView, with a spacer row between neighbours.
	 * Constructed elements call this method again with their children and the element's own box as
	 * the parent. The nesting of boxes on screen therefore follows the nesting of the TLV tree.
	 */
	private void addRecordViews(ArrayList<Tlv> list, ViewGroup scrollView) {
		// Without a parent there is nowhere to attach views, so the call does nothing and the
		// recursion stops for that branch.
		if (scrollView == null) return ;
		// A null or empty list still produces exactly one visible box. A file or constructed
		// element with no children is shown as empty rather than as nothing.
		if (list == null || list.isEmpty()) {
			View box = LayoutInflater.from(context).inflate(R.layout.record, null);
			
			// The error background marks the empty case in the same way as invalid or null records
			// further down.
			box.setBackgroundResource(R.drawable.record_area_error);
			
			TextView typeView = (TextView) box.findViewById(R.id.record_type) ;
			typeView.setVisibility(View.VISIBLE) ;
			typeView.setText(R.string.file_is_empty);
			
			// empty the payload
			TextView content = (TextView) box.findViewById(R.id.record_payload_string) ;
			// Only the type line is needed here; the other text fields keep whatever the layout
			// defines.
			content.setVisibility(View.GONE) ;
			
			scrollView.addView(box);
			return ;
		}
	    
	    // The index t drives both the spacer decision and the element lookup. The first element
	    // gets no spacer in front, so n elements produce n-1 spacers.
	    for (int t=0; t<list.size(); ++t) {
	    	// add a spacer before each record, except for the first
	    	if (t>0) {
	    		View box = LayoutInflater.from(context).inflate(R.layout.record_spacer, null) ;
	    		
	    		scrollView.addView(box) ;
	    	}
	    	
			// Elements may be null; those still get a box, but with only the error background set
			// at the end of the loop.
			Tlv tlv = list.get(t);
			
			ViewGroup box = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.record, null);
			
			TextView typeView = (TextView) box.findViewById(R.id.record_type) ;
			TextView optionsView = (TextView) box.findViewById(R.id.record_options) ;
			TextView idView = (TextView) box.findViewById(R.id.record_id) ;
			TextView additionalView = (TextView) box.findViewById(R.id.record_additional) ;
			TextView payloadView = (TextView) box.findViewById(R.id.record_payload_string) ;
			  			
			if (tlv != null) {
				// The uppercase hex of the tag bytes is the lookup key into the tag table. For
				// example, tag bytes 5F 0E become the key "5F0E".
				String strVal = HexCodec.toHex(tlv.getTag()).toUpperCase();
				TagInfo tinfo = TagConstants.tagInfos.get(strVal);
				// A tag missing from the table is still drawn, with its hex tag, length and a
				// hexadecimal payload, but without a type name.
				if (tinfo != null) {
					// hidden records are skipped
					if (tinfo.valueType == ValueType.eHIDE) {
						// Hidden tags produce no box of their own. The loop moves on before the
						// box is added to the parent.
						continue ;
					}
					
					// type name
					typeView.setText(tinfo.name) ;
					typeView.setVisibility(View.VISIBLE);
				} else {
					// unknown tag: no type name
					typeView.setVisibility(View.GONE);
				}
				
				// The tag line is shown for known and unknown tags alike, so every drawn record
				// names its raw tag.
				optionsView.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Tag) + ":</i></b> " + (strVal))) ;
				optionsView.setVisibility(View.VISIBLE);
				
				// value length
				idView.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Length) + ":</i></b>" + " " + Integer.toString(tlv.getValueLength())  + " " + context.getString(R.string.Byte)));
				idView.setVisibility(View.VISIBLE);
				
				// A constructed element draws no payload. Its box switches to the message
				// background, gets a spacer under its header lines, and then receives its children
				// through a recursive call. An invalid constructed element is switched to the
				// error background afterwards.
				if (tlv.isConstructed()) {
					View spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null) ;
					
					box.addView(spacerView);
					
					box.setBackgroundResource(R.drawable.record_area_message);
					
					// no content then
					payloadView.setVisibility(View.GONE);
		    		additionalView.setVisibility(View.GONE) ;
		    		
					addRecordViews(tlv.getChildren(), box) ;
				} else
				// primitive value
	    		if (tlv.getValueLength() > 0)  {
	    			// format the value depending on its type
	    			if ((tinfo != null) && (tinfo.valueType != ValueType.eBLOB)) {
	    				if (tinfo.valueType == ValueType.eHEXSTRING) {
	    					payloadView.setText(HexCodec.toHex(tlv.getValue()).toUpperCase()) ;
	    					additionalView.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Encoding) + ":</i></b> " + context.getString(R.string.hexadecimal))) ;
	    				} else if (tinfo.valueType == ValueType.eASCIISTRING) {
	    					payloadView.setText(HexCodec.toAscii(tlv.getValue())) ;
	    					additionalView.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Encoding) + ":</i></b> " + context.getString(R.string.ascii))) ;
	    				} else if (tinfo.valueType == ValueType.eUTF8STRING) {
	    					payloadView.setText(HexCodec.toUtf8(tlv.getValue())) ;
	    					additionalView.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Encoding) + ":</i></b> " + context.getString(R.string.utf8))) ;
	    				} else if (tinfo.valueType == ValueType.eUTF16STRING) {
	    					payloadView.setText(HexCodec.toUtf16(tlv.getValue())) ;
	    					additionalView.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Encoding) + ":</i></b> " + context.getString(R.string.utf16))) ;
	    				} else  if (tinfo.valueType == ValueType.eBITSTRING) {
	    					payloadView.setText(HexCodec.toHex(tlv.getValue()).toUpperCase()) ;
	    					additionalView.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Encoding) + ":</i></b> " + context.getString(R.string.hexadecimal))) ;
	    				} else  if (tinfo.valueType == ValueType.eINTEGER) {
	    					// convert the hexadecimal string to integer. To ensure
	    					// positivity, pad the number with a leading 0
	    					String hex = "00" + HexCodec.toHex(tlv.getValue()) ;
	    					
	    					payloadView.setText((new BigInteger(hex, 16)).toString()) ;
	    					additionalView.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Encoding) + ":</i></b> " + context.getString(R.string.numeric))) ;
	    				} else {
	    					// Value types without their own case here are shown as uppercase hex
	    					// with the hexadecimal encoding label.
	    					payloadView.setText(HexCodec.toHex(tlv.getValue()).toUpperCase()) ;
	    					additionalView.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Encoding) + ":</i></b> " + context.getString(R.string.hexadecimal))) ;
	    				}
	    			} else {
	    				payloadView.setText(HexCodec.toHex(tlv.getValue()).toUpperCase()) ;
	    				additionalView.setText(Html.fromHtml("<b><i>" + context.getString(R.string.Encoding) + ":</i></b> " + context.getString(R.string.hexadecimal))) ;
	    			}
	    			// The payload and its encoding label are always shown or hidden together.
	    			payloadView.setVisibility(View.VISIBLE);
	    			// shown together with the payload
		    		additionalView.setVisibility(View.VISIBLE) ;
	    		} else {
	    			payloadView.setVisibility(View.GONE);
	    			// hidden together with the payload
		    		additionalView.setVisibility(View.GONE) ;
	    		}
				
				// mark invalid records
				if (!tlv.isValid()) {
					box.setBackgroundResource(R.drawable.record_area_error);
				}
		    } else {
				box.setBackgroundResource(R.drawable.record_area_error);
			}
	    	
	    	// Each finished box is attached to the parent passed in, which for nested elements is
	    	// the enclosing element's box.
	    	if (box != null) {
	    		scrollView.addView(box);
	    	}
		}
	}
	
	/**
	 * Builds the summary items for the view selected by the upper four bits of item (mask 0xf000).
	 * Only selector 0 fills the list, so any other value returns an empty array rather than null.
	 * The order of additions is the order in which displayItem and exportXml show them.
	 */
	private MemoryInfoItem[] buildInfoItems(int item) {
		ArrayList<MemoryInfoItem> valueList = new ArrayList<MemoryInfoItem>() ;
		ElementaryFile personalDetails, faceElem, mrzElem, docElem ;
		
		// the upper bits select the view, 0 is the document overview
		switch (item & 0xf000) {
		case 0:
			// Each data group is kept only when it exists, has no source text and is of the
			// expected class. Otherwise its variable is set to null and every section that depends
			// on it is skipped.
			mrzElem = card.getFileByName("EF.DG1") ;
			if ((mrzElem == null) || mrzElem.hasSource() ||
				!(mrzElem instanceof MrzDataFile))
				mrzElem = null ;
			
			faceElem = card.getFileByName("EF.DG2") ;
			if ((faceElem == null) || faceElem.hasSource() ||
				!(faceElem instanceof FaceImageGroup))
				faceElem = null ;
			
			personalDetails = card.getFileByName("EF.DG11") ;
			if ((personalDetails == null) || personalDetails.hasSource() ||
				!(personalDetails instanceof PersonalDetailsFile))
				personalDetails = null ;
				
			docElem = card.getFileByName("EF.DG12") ;
			if ((docElem == null) || docElem.hasSource() ||
				!(docElem instanceof DocumentDetailsGroup))
				docElem = null ;
			
			// mrz stays null without a usable DG1, which removes the document type, document
			// number, names fallback, nationality, sex, issuing country and expiry entries.
			MrzRecord mrz = null ;
			
			if (mrzElem != null)
				mrz = ((MrzDataFile) mrzElem).getMrzInfo() ;
			
			if (mrz != null) {
				// The document type is the code and subtype joined without a separator. A
				// horizontal rule follows the document number only when MRZ data exists.
				valueList.add(new MemoryInfoItem("documentType",
						context.getString(R.string.Document_type),
						mrz.getDocumentCode() + mrz.getDocumentSubtype(),
						DisplayType.dispText)) ;
				
				valueList.add(new MemoryInfoItem("documentNumber",
						context.getString(R.string.Document_number),
						mrz.getDocumentNumber(),
						DisplayType.dispText)) ;
				
				valueList.add(new MemoryInfoItem(DisplayType.dispHRule)) ;
			}
			
			// A non-empty full name from DG11 takes precedence. Only when it is missing or empty
			// are the MRZ primary and secondary identifiers shown as surname and given name.
			if ((personalDetails != null) && !((PersonalDetailsFile) personalDetails).getFullName().isEmpty()) {
				valueList.add(new MemoryInfoItem("fullName",
						context.getString(R.string.Full_name),
						((PersonalDetailsFile) personalDetails).getFullName(),
						DisplayType.dispText)) ;
			} else
				if (mrz != null) {
					valueList.add(new MemoryInfoItem("surname",
							context.getString(R.string.Surname),
							mrz.getPrimaryIdentifier(),
							DisplayType.dispText)) ;
					
					valueList.add(new MemoryInfoItem("givenName",
							context.getString(R.string.Given_name),
							mrz.getSecondaryIdentifier(),
							DisplayType.dispText)) ;
				}
			
			// Title and profession are added only when non-empty, so absent DG11 fields leave no
			// blank rows.
			if (personalDetails != null) {
				if (!((PersonalDetailsFile) personalDetails).getTitle().isEmpty()) {
					valueList.add(new MemoryInfoItem("title",
							context.getString(R.string.Title),
							((PersonalDetailsFile) personalDetails).getTitle(),
							DisplayType.dispText)) ;
				}
				
				if (!((PersonalDetailsFile) personalDetails).getProfession().isEmpty()) {
					valueList.add(new MemoryInfoItem("profession",
							context.getString(R.string.Profession),
							((PersonalDetailsFile) personalDetails).getProfession(),
							DisplayType.dispText)) ;
				}
				
				// Each non-empty other name becomes its own item. They all share the key
				// "otherName", so the XML export can contain several Value elements with the same
				// name.
				String[] names = ((PersonalDetailsFile) personalDetails).getOtherNames() ;
				if (names != null) {
					for (String name : names) {
						if ((name != null) && !name.isEmpty()) {
							valueList.add(new MemoryInfoItem("otherName",
									context.getString(R.string.Other_name),
									name,
									DisplayType.dispText)) ;
						}
					}
				}
			}
			
			// The birth date starts from the MRZ and is replaced by DG11's date of birth when that
			// is non-empty. This way DG11 wins whenever both exist.
			String date = null ;
			
			if (mrz != null)
				date = mrz.getBirthDate() ;
			
			if ((personalDetails != null) && !((PersonalDetailsFile) personalDetails).getDateOfBirth().isEmpty()) {
				date = ((PersonalDetailsFile) personalDetails).getDateOfBirth() ;
			}
			
			if (date != null) {
				
				// Six characters are split as YYMMDD into YY-MM-DD, and eight characters as
				// YYYYMMDD into YYYY-MM-DD. Any other length is shown unchanged.
				if (date.length() == 6)
					date = date.substring(0, 2) + "-" +
							date.substring(2, 4) + "-" +
							date.substring(4, 6) ;
				else
					if (date.length() == 8)
						date = date.substring(0, 4) + "-" +
								date.substring(4, 6) + "-" +
								date.substring(6, 8) ;
				
				valueList.add(new MemoryInfoItem("dateOfBirth",
						context.getString(R.string.Date_of_birth),
						date,
						DisplayType.dispText)) ;
			}
			
			if ((personalDetails != null) && !((PersonalDetailsFile) personalDetails).getPlaceOfBirth().isEmpty()) {
				valueList.add(new MemoryInfoItem("placeOfBirth",
						context.getString(R.string.Place_of_birth),
						((PersonalDetailsFile) personalDetails).getPlaceOfBirth(),
						DisplayType.dispText)) ;
			}
			
			if (mrz != null) {
				String value = mrz.getNationality() ;
				{
					// The three-letter code is replaced by a country name when the map has one;
					// otherwise the raw code is shown.
					String mappedText = CountryMaps.nameByAlpha3.get(value) ;
						
					if (mappedText == null)
						mappedText = value ;
					
					valueList.add(new MemoryInfoItem("nationality",
							context.getString(R.string.Nationality),
							mappedText,
							DisplayType.dispText)) ;
				}
				
				// "M" and "F" become the localized words male and female. Any other non-empty
				// value is shown as read, and an empty value adds no row.
				if (!mrz.getSex().isEmpty()) {
					value = mrz.getSex() ;
					if (value.equals("M"))
						valueList.add(new MemoryInfoItem("sex",
								context.getString(R.string.Sex),
								context.getString(R.string.male),
								DisplayType.dispText)) ;
					else
						if (value.equals("F"))
							valueList.add(new MemoryInfoItem("sex",
									context.getString(R.string.Sex),
									context.getString(R.string.female),
									DisplayType.dispText)) ;
						else
							valueList.add(new MemoryInfoItem("sex",
									context.getString(R.string.Sex),
									value,
									DisplayType.dispText)) ;
				}
			}
			
			// Every biometric info template first adds a horizontal rule, even when it ends up
			// contributing no image.
			if (faceElem != null) {
				int count = ((FaceImageGroup) faceElem).getFaceCount() ;
				
				for (int k=0; k<count; ++k) {
					// each biometric info template produces a separator
					valueList.add(new MemoryInfoItem(DisplayType.dispHRule)) ;
					
					BiometricInfoTemplate face = ((FaceImageGroup) faceElem).getFace(k) ;
					
					if (face != null) {
						for (int j=0; j<face.getCount(); ++j) {
							ImageBlock block = face.getItem(j) ;
						
							if (block != null) {
								// Each block can hold several entries. Only entries with non-empty
								// image bytes become items, and each one carries the entry's
								// jpegExceedsSize flag, which displayItem shows as a size error.
								for (int n=0; n<block.entries.length; ++n) {
									// decoding image afterwards
									byte[] image = block.entries[n].imageData ;
									boolean flagValue = block.entries[n].jpegExceedsSize ;
									
									if ((image != null) && (image.length > 0)) {
										ImageFormat format = ImageFormat.eAny ;
										
										// Image type 0 maps to JPEG, 1 to JPEG 2000, and any other
										// value to eAny, leaving the format for ImageData to work
										// out.
										switch (block.entries[n].imageType) {
										case 0:
											format = ImageFormat.eJPEG ;
											break ;
										case 1:
											format = ImageFormat.eJPEG2000 ;
											break ;
										default:
											format = ImageFormat.eAny ;
										}
										
										valueList.add(new MemoryInfoItem("biometricImage",
												ImageData.createImage(image, format), flagValue, DisplayType.dispImage)) ;
									}
								}
							}
						}
					}
				}
			}
			
			// The proof-of-citizenship image is always created as JPEG with the flag false. It
			// gets its own rule only when image bytes exist.
			if (personalDetails != null) {
				byte[] image = ((PersonalDetailsFile) personalDetails).getProofOfCitizenImage() ;
				
				if ((image != null) && (image.length > 0)) {
					// each set of images produces a separator
					valueList.add(new MemoryInfoItem(DisplayType.dispHRule)) ;
					
					valueList.add(new MemoryInfoItem("proofOfCitizenship",
							ImageData.createImage(image, ImageFormat.eJPEG),
								false, DisplayType.dispImage)) ;
				}
			}
			
			// Front and rear images are checked one by one, so one can appear without the other,
			// each with its own preceding rule.
			if (docElem != null) {
				byte[] image1 = ((DocumentDetailsGroup) docElem).getFrontImage() ;
				byte[] image2 = ((DocumentDetailsGroup) docElem).getRearImage() ;
				
				if ((image1 != null) && (image1.length > 0)) {
					// each set of images produces a separator
					valueList.add(new MemoryInfoItem(DisplayType.dispHRule)) ;
					
					valueList.add(new MemoryInfoItem("imageOfFront",
							ImageData.createImage(image1, ImageFormat.eJPEG),
								false, DisplayType.dispImage)) ;
				}
				
				if ((image2 != null) && (image2.length > 0)) {
					// each set of images produces a separator
					valueList.add(new MemoryInfoItem(DisplayType.dispHRule)) ;
					
					valueList.add(new MemoryInfoItem("imageOfRear",
							ImageData.createImage(image2, ImageFormat.eJPEG),
								false, DisplayType.dispImage)) ;
				}
			}
			
			// This rule is added unconditionally and separates the images from the issuing data
			// that follows, even when no issuing data exists.
			valueList.add(new MemoryInfoItem(DisplayType.dispHRule)) ;
			
			if (mrz != null) {
				// The issuing state uses the same country-name lookup and raw-code fallback as the
				// nationality above.
				String value = mrz.getIssuingState() ;
				{
					String mappedText = CountryMaps.nameByAlpha3.get(value) ;
						
					if (mappedText == null)
						mappedText = value ;
					
					valueList.add(new MemoryInfoItem("issuingCountry",
							context.getString(R.string.Issuing_country),
							mappedText,
							DisplayType.dispText)) ;
				}
			}
			
			// The DG12 fields are each optional. An empty issuing authority or serial adds no row,
			// and null or empty dates are skipped.
			if (docElem != null) {
				if (!((DocumentDetailsGroup) docElem).getIssuingAuthority().isEmpty()) {
					valueList.add(new MemoryInfoItem("issuingAuthority",
							context.getString(R.string.Issuing_authority),
							((DocumentDetailsGroup) docElem).getIssuingAuthority(),
							DisplayType.dispText)) ;
				}
				
				// date is reused here to hold the date of issue. It is reformatted the same
				// way as the date of birth.
				date = ((DocumentDetailsGroup) docElem).getDateOfIssue() ;
				
				if ((date != null) && !date.isEmpty()) {
					if (date.length() == 6)
						date = date.substring(0, 2) + "-" +
								date.substring(2, 4) + "-" +
								date.substring(4, 6) ;
					else
						if (date.length() == 8)
							date = date.substring(0, 4) + "-" +
									date.substring(4, 6) + "-" +
									date.substring(6, 8) ;
					
					valueList.add(new MemoryInfoItem("dateOfIssue",
							context.getString(R.string.Date_of_issue),
							date,
							DisplayType.dispText)) ;
				}
				
				// The personalization time is reformatted only when it has 14 characters,
				// splitting YYYYMMDDhhmmss into YYYY-MM-DD hh:mm:ss. Other lengths are shown
				// unchanged.
				date = ((DocumentDetailsGroup) docElem).getPersonalizationTime() ;
				
				if ((date != null) && !date.isEmpty()) {
					if (date.length() == 14)
						date = date.substring(0, 4) + "-" +
								date.substring(4, 6) + "-" +
								date.substring(6, 8) +
								" " +
								date.substring(8, 10) + ":" +
								date.substring(10, 12) + ":" +
								date.substring(12, 14) ;
					
					valueList.add(new MemoryInfoItem("personalizationTimestamp",
							context.getString(R.string.Personalization_timestamp),
							date,
							DisplayType.dispText)) ;
				}
				
				if (!((DocumentDetailsGroup) docElem).getPersonalizationSystemSerial().isEmpty()) {
					valueList.add(new MemoryInfoItem("personalizationSystemSerial",
							context.getString(R.string.Personalization_system_serial),
							((DocumentDetailsGroup) docElem).getPersonalizationSystemSerial(),
							DisplayType.dispText)) ;
				}
			}
			
			// date is reset to null without MRZ data, so a date of issue left over from DG12 is
			// never shown as the expiry.
			if (mrz != null) {
				date = mrz.getExpiryDate();
			} else {
				date = null ;
			}
			
			if ((date != null) && !date.isEmpty()) {
				// Only the six-character YYMMDD form is reformatted here. An eight-character
				// expiry is shown unchanged.
				if (date.length() == 6)
					date = date.substring(0, 2) + "-" +
							date.substring(2, 4) + "-" +
							date.substring(4, 6) ;
				
				valueList.add(new MemoryInfoItem("dateOfExpiry",
						context.getString(R.string.Date_of_expiry),
						date,
						DisplayType.dispText)) ;
			}
			
			break ;
		}
		
		// The returned array is never null, although it can be empty.
		return valueList.toArray(new MemoryInfoItem[0]) ;
	}
	
	/**
	 * Fills scrollView and sets title for the tree node selected by the user. The node's value
	 * picks the summary (upper bits 0) or a single file view (other upper bits, with the file
	 * index in the low 12 bits). All three arguments must be non-null or nothing happens.
	 */
	public void displayItem(ViewGroup scrollView, TextView title, TreeNode item) {
		if (scrollView == null) return ;
		if (title == null) return ;
		if ((item == null)) return ;
		
    	// With no card data the method returns without touching title or adding views.
    	if (card != null)
			// the upper bits select the view, the lower 12 bits a file index
			switch (item.getValue() & 0xf000) {
			// The summary view is a box holding, in order: access-control status, then either the
			// authentication error, a read error for a missing or failed COM file, or the info
			// card followed by the file buttons.
			case 0:
    			title.setText(R.string.epassport);
    			
    			// additional box around the content
    			ViewGroup box = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_record, null);
    			box.findViewById(R.id.caption).setVisibility(View.GONE) ;
    			scrollView.addView(box);
    			
    			View cardBox = LayoutInflater.from(context).inflate(R.layout.record, null);
    			
    			TextView tv = (TextView) cardBox.findViewById(R.id.record_type);
    			tv.setVisibility(View.VISIBLE);
    			// A card that needs authentication gets the normal background with the "has basic
    			// access control" text. A card that needs none is marked with the error
    			// background.
    			if (card.isAuthRequired() == true) {
    				tv.setText(R.string.has_basic_access_control);
    			} else {
    				cardBox.setBackgroundResource(R.drawable.record_area_error);
    				
    				tv.setText(R.string.no_basic_access_control) ;
    			}
    			
    			box.addView(cardBox) ;
    			
    			View spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null) ;
				
				box.addView(spacerView) ;
    			
    			// An authentication error shows the card's message in dark red, followed by a
    			// separate clickable row that opens the key setup through a click listener built
    			// with this renderer.
    			if (card.hasError() == true) {
    				cardBox = LayoutInflater.from(context).inflate(R.layout.record, null);
    				cardBox.setBackgroundResource(R.drawable.record_area_error);
    				
    				tv = (TextView) cardBox.findViewById(R.id.record_type);
    				tv.setVisibility(View.VISIBLE);
    				tv.setText(R.string.Authentication_error);
    				
    				tv = (TextView) cardBox.findViewById(R.id.record_payload_string);
    				tv.setVisibility(View.VISIBLE);
    				tv.setText(Html.fromHtml("<font color=\"#880000\">" +
    							card.getErrorMessage() + "</font>"));
    				
    				box.addView(cardBox) ;
    				
    				spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null) ;
    				
    				box.addView(spacerView) ;
    				
    				cardBox = LayoutInflater.from(context).inflate(R.layout.record, null);
    				
    				tv = (TextView) cardBox.findViewById(R.id.record_type);
    				tv.setVisibility(View.VISIBLE);
    				tv.setText(Html.fromHtml("<font color=\"#008800\">" +
							context.getString(R.string.setup_correct_authentication_keys) + "</font>"));
    				
    				cardBox.setOnClickListener(new ActivityLaunchClickListener(this));
    	    		cardBox.setClickable(true) ;
    				
    				box.addView(cardBox) ;
    				
    				spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null) ;
    				
    				box.addView(spacerView) ;
    			} else {
    				// A missing COM file is shown as a bare error row with its payload hidden,
    				// since there is no source text to display.
    				if (card.getComFile() == null) {
    					cardBox = LayoutInflater.from(context).inflate(R.layout.record, null);
        				cardBox.setBackgroundResource(R.drawable.record_area_error);
        				
        				tv = (TextView) cardBox.findViewById(R.id.record_type);
        				tv.setVisibility(View.VISIBLE);
        				tv.setText(R.string.Error);
        				
        				tv = (TextView) cardBox.findViewById(R.id.record_payload_string);
        				tv.setVisibility(View.GONE);
        				
        				box.addView(cardBox) ;
        				
        				spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null) ;
        				
        				box.addView(spacerView) ;
    				} else if (card.getComFile().hasSource()) {
    					cardBox = LayoutInflater.from(context).inflate(R.layout.record, null);
        				cardBox.setBackgroundResource(R.drawable.record_area_error);
        				
        				tv = (TextView) cardBox.findViewById(R.id.record_type);
        				tv.setVisibility(View.VISIBLE);
        				tv.setText(R.string.Error);
        				
        				tv = (TextView) cardBox.findViewById(R.id.record_payload_string);
        				tv.setVisibility(View.VISIBLE);
        				tv.setText(Html.fromHtml("<font color=\"#880000\">" +
        							card.getComFile().getSource() + "</font>"));
        				
        				box.addView(cardBox) ;
        				
        				spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null) ;
        				
        				box.addView(spacerView) ;
    				} else {
    					// Only when the COM file is present and has no source text are the summary
    					// items and file buttons drawn, inside a caption-less card group.
    					ViewGroup group = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card, null);
        				group.findViewById(R.id.caption).setVisibility(View.GONE) ;
        				box.addView(group);
        				
    					// The full node value is passed in, but only its upper bits matter to
    					// buildInfoItems. In this case branch they are 0, so the summary list is
    					// built.
    					MemoryInfoItem[] displayItems = buildInfoItems(item.getValue()) ;
            			
    					if (displayItems != null) {
    						for (MemoryInfoItem infoItem : displayItems) {
    							if (infoItem != null) {
    								View listBox = null ;
    								
    								// Images are handled apart from text types, because one item
    								// can yield an image view plus extra error rows.
    								if (infoItem.getType() == DisplayType.dispImage) {
    									Object objValue = infoItem.getRawValue() ;
    									
    									if ((objValue != null) && (objValue instanceof ImageData)) {
    										// A null bitmap means decoding failed. What is shown
    										// then depends on whether an image decoder is reported
    										// as available.
    										Bitmap image = ((ImageData) objValue).getBitmap() ;
    										
    										if (image != null) {
    											listBox = LayoutInflater.from(context).inflate(R.layout.item_image, null);
    											
    											ImageView imageView = (ImageView) listBox.findViewById(R.id.image);
    											imageView.setImageBitmap(image) ;
    											
    											group.addView(listBox) ;
    										} else {
    											// With a decoder available, a null bitmap is
    											// reported as a decode error. Without one, a
    											// clickable row that names the unsupported type is
    											// shown instead.
    											if (NFCTagInfoApplication.isImageDecoderAvailable() == true) {
    												cardBox = LayoutInflater.from(context).inflate(R.layout.record, null);
    												cardBox.setBackgroundResource(R.drawable.record_area_error);
    												
    												tv = (TextView) cardBox.findViewById(R.id.record_type);
    												tv.setVisibility(View.VISIBLE);
    												tv.setText(R.string.Error);
    												
    												tv = (TextView) cardBox.findViewById(R.id.record_payload_string);
    												tv.setVisibility(View.VISIBLE);
    												tv.setText(Html.fromHtml("<font color=\"#880000\">" +
    														context.getString(R.string.image_decode_error) + "</font>"));
    												
    												group.addView(cardBox) ;
    											} else {
    												cardBox = LayoutInflater.from(context).inflate(R.layout.record, null);
    												
    												tv = (TextView) cardBox.findViewById(R.id.record_type);
    												tv.setVisibility(View.VISIBLE);
    												tv.setText(R.string.image_type_not_supported);
    												
    												tv = (TextView) cardBox.findViewById(R.id.record_additional);
    												tv.setVisibility(View.VISIBLE);
    												tv.setText(Html.fromHtml("<font color=\"#008800\">" +
    														context.getString(R.string.image_decode_error_get_image_decoder1) + "</font>"));
    												
    												tv = (TextView) cardBox.findViewById(R.id.record_payload_string) ;
    												tv.setVisibility(View.VISIBLE);
    												tv.setText(Html.fromHtml("<font color=\"#008800\">" +
    														context.getString(R.string.image_decode_error_get_image_decoder2) + "</font>"));
    												
    												// This row gets an IntentLaunchClickListener built
    												// with this renderer and is made clickable, unlike
    												// the plain error rows.
    												cardBox.setOnClickListener(new IntentLaunchClickListener(this));
    									    		cardBox.setClickable(true) ;
    												
    												group.addView(cardBox) ;
    											}
    										}
    									} else {
    										// A raw value that is null or not ImageData gets an
    										// image data error row instead of an image.
    										cardBox = LayoutInflater.from(context).inflate(R.layout.record, null);
    										cardBox.setBackgroundResource(R.drawable.record_area_error);
    										
    										tv = (TextView) cardBox.findViewById(R.id.record_type);
    										tv.setVisibility(View.VISIBLE);
    										tv.setText(R.string.Error);
    										
    										tv = (TextView) cardBox.findViewById(R.id.record_payload_string);
    										tv.setVisibility(View.VISIBLE);
    										tv.setText(Html.fromHtml("<font color=\"#880000\">" +
    												context.getString(R.string.image_data_error) + "</font>"));
    										
    										group.addView(cardBox) ;
    									}
    									
    									// The size flag is checked after the image branch, so the
    									// size error row appears below whatever that branch drew
    									// for the same item.
    									if (infoItem.isFlag() == true) {
    										cardBox = LayoutInflater.from(context).inflate(R.layout.record, null);
    										cardBox.setBackgroundResource(R.drawable.record_area_error);
    										
    										tv = (TextView) cardBox.findViewById(R.id.record_type);
    										tv.setVisibility(View.VISIBLE);
    										tv.setText(R.string.Error);
    										
    										tv = (TextView) cardBox.findViewById(R.id.record_payload_string);
    										tv.setVisibility(View.VISIBLE);
    										tv.setText(Html.fromHtml("<font color=\"#880000\">" +
    												context.getString(R.string.image_size_error) + "</font>"));
    										
    										group.addView(cardBox) ;
    									}
    								} else {
        								// The item type selects the layout. Any type other than
        								// fixed text, text or rule gets no view, and the item is
        								// silently left out.
        								switch (infoItem.getType()) {
        								case dispFixedText:
        									listBox = LayoutInflater.from(context).inflate(R.layout.item_text_fixed, null);
        									break ;
        								case dispText:
        									listBox = LayoutInflater.from(context).inflate(R.layout.item_text, null);
        									break ;
        								case dispHRule:
        									listBox = LayoutInflater.from(context).inflate(R.layout.item_hrule, null);
        									break ;
    									default:
    										listBox = null ;
    								}
        								
        								if (listBox != null) {
        									// The caption is set only when the item has a
        									// description, so rules, which carry none, keep their
        									// layout's content.
        									if (infoItem.getDescription() != null)
        										((TextView) listBox.findViewById(R.id.caption)).setText(infoItem.getDescription()) ;
        									// When both exist, the HTML value wins over the plain
        									// value. Items with neither keep the layout's default
        									// value text.
        									if ((infoItem.getValue() != null) || (infoItem.getHtmlValue() != null)) {
        										TextView valueView = ((TextView) listBox.findViewById(R.id.value)) ;
        										
        										if (infoItem.getHtmlValue() == null)
        											valueView.setText(infoItem.getValue()) ;
        										else {
        											valueView.setText(Html.fromHtml(infoItem.getHtmlValue())) ;
        										}
        									}
        									
        									group.addView(listBox) ;
        								}
    								}
    							}
    						}
    					}
            			
    					// The file list is drawn only when the card reports at least one file. A
    					// spacer and a captioned "Filesystem" group come before the buttons.
    					if (card.getFileCount() > 0) {
    						// give some space
    		    			spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null) ;
    		    			
    		    			box.addView(spacerView) ;
    		    			
    						group = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card, null);
    						
    						TextView caption = (TextView) group.findViewById(R.id.caption) ;
    						caption.setVisibility(View.VISIBLE) ;
    						caption.setText(R.string.Filesystem) ;
    						
    						box.addView(group);
    						
    						for (int k=0; k<card.getFileCount(); ++k) {
    							ElementaryFile fileItem = card.getFileAt(k) ;
    							
    							if (fileItem == null) continue ;
    							
    							View fileButton = LayoutInflater.from(context).inflate(R.layout.menu_button_small, null);
    							
    		        			// Each button carries a TreeNode for its file view, with the
    		        			// current node as the second argument. For index k=3 the value is
    		        			// 0xb02f003: masked with 0xf000 it is nonzero, which selects the
    		        			// default branch, and masked with 0xfff it gives 3 for getFileAt.
    		        			// Only the low 12 bits of k are kept.
    		        			Button btn = (Button) fileButton.findViewById(R.id.menu_button) ;
    		        			// Files with source text get the error button style but remain in
    		        			// the list, so their error can still be opened.
    		        			if (fileItem.hasSource())
    		        				btn.setBackgroundResource(R.drawable.btn_custom_error);
    		        			// The button label puts the file name and the file label on two
    		        			// lines.
    		        			btn.setText(fileItem.getFileName() + "\n" + fileItem.getFileLabel()) ;
    		        			// file view node: view selector in the upper bits, file index in the lower 12 bits
    		        			btn.setTag(new TreeNode((0xb02f000 |
    		        					(k & 0xfff)), item)) ;
    		        			group.addView(fileButton) ;
    						}
    					}
    					
    					// give some space
    	    			spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null) ;
    	    			
    	    			// A closing spacer is added after the summary content whether or not file
    	    			// buttons were drawn.
    	    			box.addView(spacerView) ;
    				}
    				
    			}
				break ;
			// Any nonzero selector is treated as a file view. The title first gets the generic
			// passport text and is replaced only when the file exists.
			default:
				title.setText(R.string.epassport);
				
				// The low 12 bits hold the index set on the file button, so the file order must be
				// the same as when the buttons were made.
				int fileID = item.getValue() & 0xfff ;
				ElementaryFile fileItem = card.getFileAt(fileID) ;
				
    			// When getFileAt yields null, only the generic title is set and no content is
    			// added.
    			if (fileItem != null) {
    				title.setText(fileItem.getFileName() + ": " +
    						fileItem.getFileLabel());
    				
    				// A file with source text shows that text as a dark red error instead of its
    				// records.
    				if (fileItem.hasSource())
    				{
    					cardBox = LayoutInflater.from(context).inflate(R.layout.record, null);
        				cardBox.setBackgroundResource(R.drawable.record_area_error);
        				
        				tv = (TextView) cardBox.findViewById(R.id.record_type);
        				tv.setVisibility(View.VISIBLE);
        				tv.setText(R.string.Error);
        				
        				tv = (TextView) cardBox.findViewById(R.id.record_payload_string);
        				tv.setVisibility(View.VISIBLE);
        				tv.setText(Html.fromHtml("<font color=\"#880000\">" +
        							fileItem.getSource() + "</font>"));
        				
        				scrollView.addView(cardBox) ;
    				} else {
    					// Readable files get a caption-less outer box, which addRecordViews fills
    					// with the file's top-level TLV elements and their nested children.
    					box = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_record, null);
    					
	    				box.findViewById(R.id.caption).setVisibility(View.GONE) ;
	    				
	    				ArrayList<Tlv> tlvList = fileItem.getTlvElements() ;
	    				
	    				addRecordViews(tlvList, box) ;
	    				
	    				scrollView.addView(box);
    				}
    				
    				// give some space
	    			spacerView = LayoutInflater.from(context).inflate(R.layout.record_spacer, null) ;
	    			
	    			scrollView.addView(spacerView);
    			}
				break ;
			}
	}

	/**
	 * Adds attributes and child elements to the element the serializer currently has open.
	 * XmlSerializer only accepts attribute calls right after startTag, so the caller must have
	 * started an element and written no content into it yet. cacheDir's name prefixes every
	 * exported file, and its parent directory receives them.
	 */
	public void exportXml(XmlSerializer serializer, File cacheDir) throws IOException {
		// The access-control attribute is written first, before any child element, as
		// XmlSerializer requires for attributes.
		serializer.attribute(null /* ns */, "basicAccessControl", Boolean.toString(card.isAuthRequired())) ;
		// The same order of error checks as in displayItem decides whether any content is
		// exported. Only the last case writes GeneralInformation and Files.
		if (card.hasError() == true) {
			serializer.attribute(null /* ns */, "bacError", card.getErrorMessage()) ;
		} else if (card.getComFile() == null) {
			serializer.attribute(null /* ns */, "readError", "unknown") ;
		} else if (card.getComFile().hasSource()) {
			serializer.attribute(null /* ns */, "readError", card.getComFile().getSource()) ;
		} else {
			// Selector 0 builds the same summary list the screen shows. Rules produce no XML, so
			// only text and image items appear.
			MemoryInfoItem[] displayItems = buildInfoItems(0) ;
			
			if ((displayItems != null)) {
				serializer.startTag(null /* ns */, "GeneralInformation") ;
				
				for (MemoryInfoItem infoItem : displayItems)
					if (infoItem != null)
					{
						// Text and fixed-text items each become a Value element with optional name
						// and description attributes, and the value as element text.
						if ((infoItem.getType() == DisplayType.dispText) ||
							((infoItem.getType() == DisplayType.dispFixedText))) {
							// Tag open
							serializer.startTag(null /* ns */, "Value") ;
							
							// Name
							if (infoItem.getName() != null)
								serializer.attribute(null /* ns */, "name", infoItem.getName()) ;
							// Description
							if (infoItem.getDescription() != null)
								serializer.attribute(null /* ns */, "description", infoItem.getDescription()) ;
							// Value
							if (infoItem.getValue() != null)
								try {
									// Serialization failures of a single value are swallowed, so
									// the Value element is still closed and the export goes on.
									serializer.text(infoItem.getValue()) ;
								} catch (Exception error) {
									// values that cannot be serialized are left out
								}
							
							// Tag close
							serializer.endTag(null /* ns */, "Value") ;
						} else
							if (infoItem.getType() == DisplayType.dispImage) {
								// An image is exported only when the raw value is ImageData with
								// non-null bytes. Other image items leave no trace in the XML.
								Object objValue = infoItem.getRawValue() ;
								
								if ((objValue != null) && (objValue instanceof ImageData)) {
									byte[] data = ((ImageData) objValue).getData() ;
									
									if (data != null) {
										String ext = ((ImageData) objValue).getExtension() ;
										UUID uuid = UUID.randomUUID() ;
										
										// The file name joins cacheDir's name, "-emrtd-", the item
										// name or "image", a random UUID and the extension
										// returned by ImageData. The random part keeps images with
										// the same item name, such as several biometric images,
										// from overwriting each other.
										String objName = cacheDir.getName() + "-emrtd-" +
												(infoItem.getName() != null?infoItem.getName():"image") +
												(uuid != null?("-" + uuid.toString()):"") +
												ext ;
										
										serializer.startTag(null /* ns */, "Image") ;
										
										// Name
										if (infoItem.getName() != null)
											serializer.attribute(null /* ns */, "name", infoItem.getName()) ;
										
										// Flag
										if (infoItem.isFlag() == true)
											serializer.attribute(null /* ns */, "invalidSizeError", Boolean.toString(true)) ;
										
										// image reference file
										serializer.attribute(null /* ns */, "src", objName) ;
										
										// dump the image next to the XML file
										try {
											// The image is written into cacheDir's parent
											// directory, which is the same directory the relative
											// src name points into. Write errors are swallowed.
											FileOutputStream stream = new FileOutputStream(new File(cacheDir.getAbsoluteFile().getParentFile(), objName)) ;
											
											stream.write(data) ;
											
											stream.flush() ;
											
											stream.close() ;
										} catch (Exception error) {
										}
										
										serializer.endTag(null /* ns */, "Image") ;
									}
								}
							}
					}
				
				serializer.endTag(null /* ns */, "GeneralInformation") ;
			}
			
			// Every non-null file gets a File element with name and description. It holds either
			// its read error or a src reference to a dump of its bytes.
			if (card.getFileCount() > 0) {
				serializer.startTag(null /* ns */, "Files") ;
				
				for (int fileIndex=0; fileIndex<card.getFileCount(); ++fileIndex) {
					ElementaryFile fileItem = card.getFileAt(fileIndex) ;
					
					if (fileItem == null) continue ;
					
					// Tag open
					serializer.startTag(null /* ns */, "File") ;
					
					// Name
					serializer.attribute(null /* ns */, "name", fileItem.getFileName()) ;
					
					// Description
					serializer.attribute(null /* ns */, "description", fileItem.getFileLabel()) ;
					
					// read error or raw file content
					if (fileItem.hasSource() == true)
						serializer.attribute(null /* ns */, "readError", fileItem.getSource()) ;
					else {
						// A fresh UUID per file keeps two exports into the same directory from
						// reusing a name, even for files with the same name.
						UUID uuid = UUID.randomUUID() ;
						
						String objName = cacheDir.getName() + "-emrtd-file-" +
								fileItem.getFileName() +
								(uuid != null?("-" + uuid.toString()):"") +
								".dat" ;
						
						// file reference
						serializer.attribute(null /* ns */, "src", objName) ;
						
						// dump the file next to the XML file
						try {
							// The raw file bytes from getFileBytes are written unchanged as a .dat
							// file beside the XML. Failures are swallowed, so the export goes on
							// with the next file.
							FileOutputStream stream = new FileOutputStream(new File(cacheDir.getAbsoluteFile().getParentFile(), objName)) ;
							
							stream.write(fileItem.getFileBytes()) ;
							
							stream.flush() ;
							
							stream.close() ;
						} catch (Exception error) {
						}
					}
					
					// Tag close
					serializer.endTag(null /* ns */, "File") ;
				}
				
				// Files is closed only when it was opened, that is, when at least one file is
				// reported.
				serializer.endTag(null /* ns */, "Files") ;
			}
		}
	}

}
