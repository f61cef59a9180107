/*
 * Turns an IsoTagInfo into Android views and an XML export. The constructor builds up to three
 * renderers, one for each kind of info the tag reports, and later methods check for them before
 * delegating. addCard draws a summary card whose menu buttons carry TreeNode tags. Given such a
 * node, fillDetails reads the category from bits 16..23 of its value, then either lists the
 * applications itself or hands the node to the matching renderer. writeXml walks the same info to
 * emit an IsoDep element.
 */
package at.valtedor.android.taginfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.valtedor.android.apps.nfctaginfo.R;
import at.valtedor.android.cardbrand.CardBrands;
import at.valtedor.android.nfc.tag.ApplicationInfo;
import at.valtedor.android.nfc.tag.IsoTagInfo;
import at.valtedor.android.passport.TagConstants;
import at.valtedor.common.HexCodec;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class TagInfoCard
{
	/**
	 * Each renderer stays null unless the constructor found the matching info, so later methods
	 * test both the has-flag and the field.
	 */
	private TagInfoRenderer desfire = null;
	private PassportRenderer epassport = null;
	private EmvCardRenderer emv = null;
	private Context context;
	private IsoTagInfo tagInfo;

	/**
	 * A null tagInfo leaves every renderer null and makes addCard and fillDetails do nothing;
	 * writeXml has no such check and needs a non-null tagInfo.
	 */
	public TagInfoCard(IsoTagInfo tagInfo, Context context)
	{
		this.context = context;
		this.tagInfo = tagInfo;
		if(this.tagInfo != null)
		{
			if(this.tagInfo.hasSpecificInfo())
			{
				this.desfire = new TagInfoRenderer(this.tagInfo.getSpecificInfo(), context);
			}
			if(this.tagInfo.hasFileInfo())
			{
				this.epassport = new PassportRenderer(this.tagInfo.getFileInfo(), context);
			}
			if(this.tagInfo.hasCryptoInfo())
			{
				this.emv = new EmvCardRenderer(this.tagInfo.getCryptoInfo(), context);
			}
		}
	}

	public final TagInfoRenderer getDesfire()
	{
		return this.desfire;
	}

	public final void addCard(ViewGroup parent)
	{
		if(parent != null && this.tagInfo != null)
		{
			// The outer card carries the tag name; the renderer section and the nested menu card
			// are appended below it, each after its own spacer.
			ViewGroup card = (ViewGroup)LayoutInflater.from(this.context).inflate(R.layout.card, null);
			TextView caption = (TextView)card.findViewById(R.id.caption);
			caption.setVisibility(View.VISIBLE);
			caption.setText(this.tagInfo.getName());

			//add some general info based on the IsoDep tech
			if(this.tagInfo.hasSpecificInfo() && this.desfire != null)
			{
				//insert empty spacer
				card.addView(LayoutInflater.from(this.context).inflate(R.layout.menu_spacer, null));
				//add desfire view
				this.desfire.addCardView(card);
			}

			// The nested card is built only when hasAnyInfo is true, and gets one button per info
			// kind present, in the order file info, crypto info, applications.
			if(this.tagInfo.hasAnyInfo())
			{
				//insert empty spacer
				card.addView(LayoutInflater.from(this.context).inflate(R.layout.menu_spacer, null));

				//then make a new card
				ViewGroup ispCard = (ViewGroup)LayoutInflater.from(this.context).inflate(R.layout.card, null);
				TextView ispCaption = (TextView)ispCard.findViewById(R.id.caption);
				ispCaption.setVisibility(View.VISIBLE);
				ispCaption.setText(this.tagInfo.getDescription());
				// Reassigned for each button; every button is a fresh inflation of the same
				// layout.
				View child = null;//menu button view

				//menu entry to display the epassport
				if(this.tagInfo.hasFileInfo())
				{
					child = LayoutInflater.from(this.context).inflate(R.layout.menu_button, null);
					Button display = (Button)child.findViewById(R.id.menu_button);
					display.setText(R.string.show_epassport);
					// The tag value encodes the category that fillDetails switches on: 0x0B020000
					// & 0xff0000 gives 0x20000, the passport case; the top byte is masked off
					// there.
					display.setTag(new TreeNode(0x0B020000));
					ispCard.addView(child);
				}

				if(this.tagInfo.hasCryptoInfo())
				{
					child = LayoutInflater.from(this.context).inflate(R.layout.menu_button, null);
					Button display = (Button)child.findViewById(R.id.menu_button);
					display.setText(R.string.show_emv);
					// 0x0B030000 masks to 0x30000, the EMV case in fillDetails.
					display.setTag(new TreeNode(0x0B030000));

					ispCard.addView(child);
				}

				if(this.tagInfo.hasApplications())
				{
					child = LayoutInflater.from(this.context).inflate(R.layout.menu_button, null);
					Button display = (Button)child.findViewById(R.id.menu_button);
					display.setText(R.string.show_further_applications);
					// 0x0B000000 masks to 0, the case that lists the applications directly.
					display.setTag(new TreeNode(0x0B000000));

					ispCard.addView(child);
				}

				card.addView(ispCard);
			}
			parent.addView(card);
		}
	}

	public final void fillDetails(ViewGroup parent, TextView heading, TreeNode reference)
	{
		// Any null argument, or a null tagInfo, makes this a no-op; the heading is set here before
		// a renderer fills parent.
		if(parent != null && heading != null && reference != null && this.tagInfo != null)
		{
			LayoutInflater inflater = null;
			View record = null;
			//the menu category is kept in bits 16..23 of the node value
			switch(reference.getValue() & 0xff0000)
			{
				case 0:
					heading.setText(R.string.further_applications);
					TextView lhsView = null;
					TextView rhsView = null;
					// Each application gets one record row followed by a spacer, so the list also
					// ends with a spacer.
					for(ApplicationInfo pair : this.tagInfo.getApplications())
					{
						inflater = LayoutInflater.from(this.context);
						record = inflater.inflate(R.layout.record_mad, null);
						lhsView = (TextView)record.findViewById(R.id.aid);
						rhsView = (TextView)record.findViewById(R.id.description);
						lhsView.setVisibility(View.VISIBLE);
						// The left column shows the aid if set, else the description, else the
						// unknown string; the right column is made visible only when both aid and
						// description exist, and a null entry also shows unknown.
						if(pair != null)
						{
							if(pair.aid != null)
							{
								lhsView.setText(pair.aid);//aid
								if(pair.description != null)
								{
									rhsView.setText(pair.description);
									rhsView.setVisibility(View.VISIBLE);//make visible if present
								}
							}
							else
							{
								if(pair.description != null)
								{
									//aid not set
									lhsView.setText(pair.description);//description = application name;
								}
								else
								{
									//neither aid nor description available
									lhsView.setText(R.string.unknown);
								}
							}
						}
						else
						{
							lhsView.setText(R.string.unknown);
						}
						parent.addView(record);
						//insert empty spacer
						View gap = LayoutInflater.from(this.context).inflate(R.layout.record_spacer, null);
						parent.addView(gap);
					}
					break;
				case 0x20000:
					heading.setText(R.string.epassport);
					if(this.epassport != null)
					{
						// The whole node, not just its category, is passed on to the renderer.
						this.epassport.displayItem(parent, heading, reference);
					}
					break;
				case 0x30000:
					heading.setText(R.string.emv);
					if(this.emv != null)
					{
						this.emv.fillRecordView(parent, heading, reference);
					}
					break;
				// Any other category leaves heading and parent unchanged.
				default:
					break;
			}
		}
	}

	public final void writeXml(XmlSerializer serializer, File cacheFolder) throws IOException
	{
		// Output nests as IsoDep, then the renderer's own elements, then Applications holding one
		// Application per entry; each branch must end every tag it starts so the nesting stays
		// balanced.
		serializer.startTag(null, "IsoDep");
		if(this.tagInfo.hasSpecificInfo() && this.desfire != null)
		{
			this.desfire.writeXml(serializer);
		}
		serializer.startTag(null, "Applications");
		if(this.tagInfo.hasFileInfo())
		{
			serializer.startTag(null, "Application");
			this.tagInfo.getFileInfo();
			// The passport entry's aid is the hex text of TagConstants.ldsAid, and the renderer's
			// export is nested inside this Application element.
			String aidHex = HexCodec.toHex(TagConstants.ldsAid);
			serializer.attribute(null, "aid", aidHex);
			serializer.attribute(null, "name", "eMRTD");
			
			if(this.epassport != null)
			{
				this.epassport.exportXml(serializer, cacheFolder);
			}
			serializer.endTag(null, "Application");
		}
		if(this.tagInfo.hasCryptoInfo())
		{
			serializer.startTag(null, "Application");
			this.tagInfo.getCryptoInfo();
			// The crypto entry uses the directory aid from CardBrands and a fixed name.
			serializer.attribute(null, "aid", CardBrands.getDirectoryAid());
			serializer.attribute(null, "name", "2PAY.SYS.DDF01");
			
			if(this.emv != null)
			{
				this.emv.writeXml(serializer);
			}
			serializer.endTag(null, "Application");
		}
		if(this.tagInfo.hasApplications())
		{
			for(ApplicationInfo pair : this.tagInfo.getApplications())
			{
				// Null entries are skipped here, while fillDetails shows them as unknown rows.
				if(pair != null)
				{
					serializer.startTag(null, "Application");
					serializer.attribute(null, "aid", pair.aid);
					serializer.attribute(null, "name", pair.description);
					serializer.endTag(null, "Application");
				}
			}
		}
		// Applications is always emitted, and is empty when the tag has none of the three kinds.
		serializer.endTag(null, "Applications");
		serializer.endTag(null, "IsoDep");
	}
}
