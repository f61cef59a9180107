/*
 * Link-following movement method whose touch handling swallows any exception from the base class
 * and then reports the event as not handled.
 */
package at.valtedor.android.util;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public final class LinkMovement extends LinkMovementMethod
{

	private static LinkMovement INSTANCE = null;

	/**
	 * Lazily creates one shared instance, reused by every TextView that asks for it.
	 */
	public static MovementMethod getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new LinkMovement();
		}
		return INSTANCE;

	}

	@Override
	public final boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event)
	{
		boolean result = false;
		try
		{
			result = super.onTouchEvent(widget, buffer, event);
		}
		catch (final Exception ex)
		{
		}
		return result;
	}
}
