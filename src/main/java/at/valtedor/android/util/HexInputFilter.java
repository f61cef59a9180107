/*
 * Filters text typed into a field so only hexadecimal digits remain, uppercased.
 */
package at.valtedor.android.util;

import android.text.InputFilter;
import android.text.Spanned;

public final class HexInputFilter implements InputFilter
{
	@Override
	public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend)
	{
		final StringBuilder adding = new StringBuilder();
		for (int i = start; i < end; i++)
		{
			final String chr = Character.toString(source.charAt(i)).toUpperCase();
			if ("0123456789ABCDEF".contains(chr))
			{
				// valid character
				adding.append(chr);
			}
		}
		// Always returns a replacement, so typing "a1g" inserts "A1", and input with no hex digits
		// inserts nothing.
		return adding;
	}
}
