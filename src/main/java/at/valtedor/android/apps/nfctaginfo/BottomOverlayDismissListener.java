/*
 * Dismisses the bottom overlay on click. If the show_again box is checked, it saves the setting
 * that turns sound info off. It then empties and hides the overlay and releases the activity's
 * sound pool. Nulling the pool lets the null check skip a second release.
 */
package at.valtedor.android.apps.nfctaginfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

final class BottomOverlayDismissListener
    implements View.OnClickListener
{
    BottomOverlayDismissListener(NFCTagInfo activity)
    {
        this.activity = activity;
    }
    
    public final void onClick(View v)
    {
        ViewGroup overlay = (ViewGroup)this.activity.findViewById(R.id.bottomoverlay);
        
        if (((Checkable)overlay.findViewById(R.id.show_again)).isChecked())
        {
            AppSettings settings = this.activity.app.getGeneralSettings();
            settings.setShowSoundInfo(false);
            this.activity.app.saveGeneralSettings(settings);
        }
        
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
        
        if (this.activity.soundPool != null)
        {
            this.activity.soundPool.release();
    
            this.activity.soundPool = null;
        }
    }
    
    final NFCTagInfo activity;
}
