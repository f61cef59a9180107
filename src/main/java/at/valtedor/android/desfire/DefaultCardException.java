/*
 * A CardException that always carries status code 0 and no message.
 */
package at.valtedor.android.desfire;

public final class DefaultCardException
extends CardException
{
    public DefaultCardException()
    {
        super((byte)0);
    }
}
