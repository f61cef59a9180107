/*
 * Pairs an application's display name with a file-name map that may be null.
 */
package at.valtedor.android.desfire;

public final class ApplicationInfo
{
    public ApplicationInfo(String name, java.util.Map fileNames)
    {
        this.name = name;
        this.files = fileNames;
    }

    public final String name;
    public final java.util.Map files;
}
