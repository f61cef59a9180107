/*
 * Parses the platform release string once into major, minor and patch numbers, shared through a
 * lazily created singleton.
 */
package at.valtedor.android.util;

public final class AndroidVersion
{
	private static AndroidVersion INSTANCE = null;
	/**
	 * Each part stays 0 when it is missing or not a plain integer, so "4" parses as 4.0.0.
	 */
	int major = 0;
	int minor = 0;
	int patch = 0;

	private AndroidVersion()
	{
		final String[] parts = android.os.Build.VERSION.RELEASE.split("\\.");
		if (parts != null && parts.length > 0)
		{
			try
			{
				this.major = Integer.parseInt(parts[0]);
			}
			catch (final Exception ex)
			{
			}

			if (parts.length > 1)
			{
				try
				{
					this.minor = Integer.parseInt(parts[1]);
				}
				catch (final Exception ex)
				{
				}

				if (parts.length > 2)
				{
					try
					{
						this.patch = Integer.parseInt(parts[2]);
					}
					catch (final Exception ex)
					{
					}
				}
			}
		}
	}

	public synchronized static AndroidVersion getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new AndroidVersion();
		}
		return INSTANCE;
	}

	public final boolean isVersion4()
	{
		// Holds only when major is 4, minor is 0 and patch is at least 0: "4.0.3" gives true,
		// "4.1" gives false.
		return this.major >= 4 && this.major <= 4
				&& (this.major != 4 || (this.minor >= 0 && (this.minor != 0 || this.patch >= 0)))
				&& (this.major != 4 || (this.minor <= 0 && (this.minor != 0 || this.patch <= Integer.MAX_VALUE)));
	}
}
