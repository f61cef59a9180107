/*
 * Holds a file's two-byte identifier, its template tag and a display name; the arrays are kept as
 * passed, without copying.
 */
package at.valtedor.android.passport;

public final class DataGroupInfo
{
    public final byte[] groupId;
    public final byte[] groupTag;
    public final String groupName;

    public DataGroupInfo(byte[] groupId, byte[] groupTag, String groupName)
    {
        this.groupId = groupId;
        this.groupTag = groupTag;
        this.groupName = groupName;
    }
}
