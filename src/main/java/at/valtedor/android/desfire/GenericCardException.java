/*
 * A CardException with status code 0, created without a message or cause.
 */
package at.valtedor.android.desfire;

public final class GenericCardException
extends CardException
{
    public GenericCardException()
    {
        super((byte)0);
    }
}
