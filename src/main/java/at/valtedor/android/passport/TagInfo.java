/*
 * Pairs a tag's display name with the ValueType of its value.
 */
package at.valtedor.android.passport;

public final class TagInfo
{
    public final ValueType valueType;
    public final String name;

    public TagInfo(String name, ValueType valueType)
    {
        this.valueType = valueType;
        this.name = name;
    }
}
