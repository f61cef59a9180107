/*
 * Binds to the decoder service in a fixed package and forwards decode requests over that binding.
 * bind must come first; service is filled in later by DecoderServiceConnection, so decode returns
 * null until that callback has run.
 */
package at.valtedor.android.imagedecoder;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class ImageDecoderClient
{
	private Context context;
	private ServiceConnection connection;

	IImageDecoderService service;
	boolean bound;

	public ImageDecoderClient(final Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException();
		}

		this.context = context;
		this.service = null;
		this.bound = false;

		this.connection = new DecoderServiceConnection(this);
	}

	/**
	 * Returns null when not bound, when service is still null, or when the remote call throws,
	 * since every exception is caught here.
	 */
	public final BitmapImage decode(final byte[] bytes)
	{
		BitmapImage image = null;

		if (this.bound)
		{
			try
			{
				image = service.decodeImage(bytes);
			}
			catch (Exception ex)
			{
			}
		}

		return image;
	}

	public final boolean isServiceAvailable()
	{
		boolean available = false;

		final PackageManager pm = this.context.getPackageManager();
		if (pm != null)
		{
			final Intent query = new Intent(IImageDecoderService.class.getName());
			final List<ResolveInfo> list = pm.queryIntentServices(query, 0);
			if (list != null && !list.isEmpty())
			{
				available = true;
			}
		}

		return available;
	}

	public final void bind()
	{
		if (!this.bound)
		{
			this.service = null;
			final Intent intent = new Intent(IImageDecoderService.class.getName()).setPackage("at.valtedor.android.apps.imagedecoder");
			// bound records whether the bind request was accepted, not whether the service is
			// connected yet.
			this.bound = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
		}
	}
}
