package at.valtedor.android.apps.nfctaginfo;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * Scrolls a ScrollView to a target view once layout has run.
 */
final class ScrollToViewListener
    implements ViewTreeObserver.OnGlobalLayoutListener
{
    ScrollToViewListener(
            PrefsKeySetup setup, ScrollView scrollView, View target)
    {
        this.setup = setup;
        this.scrollView = scrollView;
        this.target = target;
        
        this.scrolled = false;
    }

    public final void onGlobalLayout()
    {
        if (!this.scrolled)
        {
            // The target's top is only known after layout, so the scroll waits for this callback.
            // The flag stops later layout passes from scrolling again.
            this.scrollView.scrollTo(0, this.target.getTop());

            this.scrolled = true;
        }
    }
 
    final PrefsKeySetup setup;
    final ScrollView scrollView;
    final View target;
    private boolean scrolled;
}
