/*
 * Converts three bytes to signed coordinates: each byte is read unsigned and reduced by 1, then
 * doubled if at most 90, or else reduced by 180 and doubled. For example, 11 gives 20, 92 gives
 * -178, and 0 gives -2.
 */
package at.valtedor.android.passport;

public final class Triple
{
    public final int xCoord;
    public final int yCoord;
    public final int zCoord;

    public Triple()
    {
        this.xCoord = 0;
        this.yCoord = 0;
        this.zCoord = 0;
    }

    public Triple(byte x, byte y, byte z)
    {
        this.xCoord = ((x & 0xff) - 1) <= 90 ?
                (((x & 0xff) - 1) * 2) : ((((x & 0xff) - 1) - 180) * 2);
        this.yCoord = ((y & 0xff) - 1) <= 90 ?
                (((y & 0xff) - 1) * 2) : ((((y & 0xff) - 1) - 180) * 2);
        this.zCoord = ((z & 0xff) - 1) <= 90 ?
                (((z & 0xff) - 1) * 2) : ((((z & 0xff) - 1) - 180) * 2);
    }
}
