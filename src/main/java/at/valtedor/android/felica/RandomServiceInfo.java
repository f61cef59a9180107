/*
 * Reuses all of ServiceInfo's block loading and only swaps the localized name that getServiceName
 * returns for a different string resource.
 */
package at.valtedor.android.felica;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;

/**
 * Service that is labelled as a random service
 */
public final class RandomServiceInfo extends ServiceInfo {

    protected RandomServiceInfo(int code) {
        super(code);
    }

    @Override
    public final String getServiceName() {
        return NFCTagInfoApplication.getStringById(R.string.Random_service);
    }

}
