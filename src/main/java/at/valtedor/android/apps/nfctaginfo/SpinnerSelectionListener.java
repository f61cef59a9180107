package at.valtedor.android.apps.nfctaginfo;

import android.view.View;
import android.widget.AdapterView;

final class SpinnerSelectionListener
    implements AdapterView.OnItemSelectedListener
{
    SpinnerSelectionListener(PrefsKeySetup setup)
    {
        this.setup = setup;
    }
    
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // A selection is only applied when the key sets box is checked; position is the spinner's
        // index.
        if (this.setup.useKeysetsCheck.isChecked())
            this.setup.switchSector(position);
    }
    
    public final void onNothingSelected(AdapterView<?> arg0)
    {
    }
 
    final PrefsKeySetup setup;
}
