/*
 * Plain ElementaryFile under a caller-chosen name, taking its content as either a String or bytes.
 */
package at.valtedor.android.passport;

/**
 * File with card specific content.
 */
public final class DataFile extends ElementaryFile
{
    public DataFile(String name, String data)
    {
        super(name, data);
    }


    public DataFile(String name, byte[] data)
    {
        super(name, data);
    }
}
