/*
 * Names the app's screens; ModeSwitchMap indexes its codes by their ordinals.
 */
package at.valtedor.android.apps.nfctaginfo;

public enum Screen {
    eInitial,
    eAboutDialog,
    ePrefsKeySetup,
    eGeneralSetup,
    eTagViewer
}
