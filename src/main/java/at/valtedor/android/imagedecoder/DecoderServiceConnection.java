/*
 * Receives bind callbacks for an ImageDecoderClient and writes straight into its package-private
 * fields. The client's service reference appears on connect and is cleared, with bound reset, when
 * the service goes away.
 */
package at.valtedor.android.imagedecoder;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class DecoderServiceConnection implements ServiceConnection
{
	final ImageDecoderClient client;

	DecoderServiceConnection(ImageDecoderClient client)
	{
		this.client = client;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service)
	{
		this.client.service = IImageDecoderService.Stub.asInterface(service);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name)
	{
		this.client.service = null;
		this.client.bound = false;
	}

}
