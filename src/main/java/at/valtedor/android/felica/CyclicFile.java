/*
 * A ServiceInfo that parse creates when attribute & 0x38 is 0x08 and attribute & 0x0C is 0x0C,
 * labelled with the localized cyclic service name.
 */
package at.valtedor.android.felica;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;

public final class CyclicFile extends ServiceInfo {
	protected CyclicFile(int code) {
		super(code);
	}

	@Override
	public final String getServiceName() {
		return NFCTagInfoApplication.getStringById(R.string.Cyclic_service);
	}
}
