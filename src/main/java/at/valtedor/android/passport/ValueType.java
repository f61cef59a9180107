/*
 * Value kinds that TagNameMap assigns to tags through TagInfo.
 */
package at.valtedor.android.passport;

public enum ValueType
{
    eCONSTRUCTED,
    eASCIISTRING,
    eUTF8STRING,
    eUTF16STRING,
    eBITSTRING,
    eHEXSTRING,
    eBLOB,
    eINTEGER,
    eDERENCODED,
    eHIDE
}
