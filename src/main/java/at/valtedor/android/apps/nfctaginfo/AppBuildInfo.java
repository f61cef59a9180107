/*
 * Compares the installed package's signing certificates with an embedded byte array and keeps the
 * outcome in a static flag. verify must run before isVerified means anything, because the flag
 * starts false and only verify changes it.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.Arrays;

/**
 * validates the signing certificate of the installed app
 */
public final class AppBuildInfo
{
	// DER-encoded signing certificate expected for the app (placeholder)
	private static final byte[] EXPECTED_SIGNATURE =
	{
		0
	};

	private static boolean verified = false;

	public static void verify(final Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().
					getPackageInfo(context.getApplicationInfo().packageName, PackageManager.GET_SIGNATURES);
			for (Signature signature : packageInfo.signatures)
			{
				if (signature != null)
				{
					// Each non-null certificate overwrites the flag, and the loop stops at the
					// first match. If an exception is thrown, or there are no non-null
					// certificates, the previous value stays.
					verified = Arrays.equals(EXPECTED_SIGNATURE, signature.toByteArray());
					if (verified)
					{
						break;
					}
				}
			}
		}
		catch (Exception ignore)
		{
		}
	}

	public static boolean isVerified()
	{
		return verified;
	}
}
