/*
 * Starts the market intent from the application class using the owner's context; any exception
 * from building or starting it is silently dropped.
 */
package at.valtedor.android.taginfo;

import android.view.View;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;

final class IntentLaunchClickListener implements View.OnClickListener
{
	final PassportRenderer owner;
	
	IntentLaunchClickListener(PassportRenderer aOwner)
	{
		this.owner = aOwner;
	}

	@Override
	public final void onClick(View aView)
	{
		try
		{
			this.owner.context.startActivity(NFCTagInfoApplication.getMarketIntent());
		}
		catch(Exception e)
		{
			/* no-op */
		}
	}
}
