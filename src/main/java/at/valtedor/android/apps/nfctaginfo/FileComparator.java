/*
 * Orders File objects for listing. Nulls come before everything else, and directories come before
 * files. Ties are broken by name.
 */
package at.valtedor.android.apps.nfctaginfo;

import java.io.File;
import java.util.Comparator;

final class FileComparator
    implements Comparator
{
    FileComparator()
    {
    }
    
    /**
     * The byte argument is ignored; this builds the same comparator as the no-argument constructor.
     */
    FileComparator(byte b)
    {
        this();
    }
    
    // Directories sort before files; names compare case-insensitively first.
    private static int compareFiles(File file1, File file2)
    {
        int result = 0;
        
        // The same reference, including two nulls, compares as 0.
        if (file1 != file2)
        {
            if (file1 == null)
            {
                result = Integer.MIN_VALUE;
            }
            else if (file2 == null)
            {
                result = Integer.MAX_VALUE;
            }
            else
            {
                try {
                    // If isDirectory throws, the exception is swallowed and the result stays 0, so
                    // the pair counts as equal.
                    if (file1.isDirectory() && !file2.isDirectory())
                    {
                        result = Integer.MIN_VALUE;
                    }
                    else if (!file1.isDirectory() && file2.isDirectory())
                    {
                        result = Integer.MAX_VALUE;
                    }
                    else
                    {
                        result = file1.getName().compareToIgnoreCase(file2.getName());
                        // A case-sensitive compare breaks case-only ties: for "Readme" against
                        // "readme", 'R' (82) minus 'r' (114) gives -32, so "Readme" sorts first.
                        if (result == 0)
                            result = file1.getName().compareTo(file2.getName());
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        
        return result;
    }
    
    public final int compare(Object obj1, Object obj2)
    {
        return compareFiles((File)obj1, (File)obj2);
    }
}
