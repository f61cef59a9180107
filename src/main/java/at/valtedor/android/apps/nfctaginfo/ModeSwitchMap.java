/*
 * Maps each Screen constant's ordinal to a fixed code from 1 to 4. eGeneralSetup is not assigned,
 * so its entry stays 0.
 */
package at.valtedor.android.apps.nfctaginfo;

final class ModeSwitchMap
{
    static final int[] map;
    
    static
    {
        map = new int[Screen.values().length];
        // Each entry is set in its own try, so a constant missing from Screen at run time fails
        // only its own entry.
        try {
            ModeSwitchMap.map[Screen.eInitial.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        
        try {
            ModeSwitchMap.map[Screen.eAboutDialog.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        
        try {
            ModeSwitchMap.map[Screen.ePrefsKeySetup.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        
        try {
            ModeSwitchMap.map[Screen.eTagViewer.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored)
        {
        }
    }
}
