/*
 * Opens key setup with argument 2 from the owner's context, cast to an Activity, through the
 * application object; any exception, including a failed cast, is silently dropped.
 */
package at.valtedor.android.taginfo;

import android.app.Activity;
import android.view.View;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;

final class ActivityLaunchClickListener implements View.OnClickListener
{
	final PassportRenderer owner;
	
	ActivityLaunchClickListener(PassportRenderer aOwner)
	{
		this.owner = aOwner;
	}

	@Override
	public final void onClick(View v)
	{
		try
		{
			Activity a = (Activity)this.owner.context;
			((NFCTagInfoApplication)this.owner.context.getApplicationContext()).showKeySetup(a, 2);
		}
		catch(Exception e)
		{
		}
	}
}
