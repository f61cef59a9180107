package at.valtedor.android.desfire;

/**
 * The status code is a byte. Compare getCode() against byte casts: (byte)0xa0 is -96, so the int
 * literal 0xa0 never matches it.
 */
public class CardException
extends Exception
{

    /**
     * @param statusCode  status code
     */
    public CardException(byte statusCode)
    {
        super();
        this.statusCode = statusCode;
    }

    /**
     * @param message  error message; the status code is set to -1
     */
    public CardException(String message)
    {
        super(message);
        this.statusCode = (byte)-1;
    }

    /**
     * @param exc      exception that indicates the cause of this exception
     * @param statusCode  status code
     */
    public CardException(Throwable exc, byte statusCode)
    {
        super(exc);
        this.statusCode = statusCode;
    }

    /**
     * Returns the status code.
     *
     * @return the status code, or -1 if only a message was given
     */
    public final byte getCode()
    {
        return statusCode;
    }

    /**
     * -1 is shared by message-only exceptions and by any status byte 0xff.
     */
    private final byte statusCode;
}
