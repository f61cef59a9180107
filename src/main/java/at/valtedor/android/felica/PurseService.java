/*
 * A ServiceInfo for purse attributes that, after the inherited load, turns each read block into a
 * PurseRecord reachable by index.
 */
package at.valtedor.android.felica;

import at.valtedor.android.apps.nfctaginfo.NFCTagInfoApplication;
import at.valtedor.android.apps.nfctaginfo.R;

import java.util.ArrayList;

public final class PurseService extends ServiceInfo {
	private ArrayList purses = new ArrayList();

	protected PurseService(int code) {
		super(code);
	}

	@Override
	public final void load(FelicaReader io) {
		super.load(io);
		// Cleared first so that loading again does not duplicate records; null or short blocks
		// become all-zero records.
		this.purses.clear();
		if (this.hasBlocks() && this.blocks != null) {
			for (Object o : this.blocks) {
				this.purses.add(new PurseRecord((byte[])o));
			}
		}
	}

	@Override
	public final String getServiceName() {
		return NFCTagInfoApplication.getStringById(R.string.Purse_service);
	}

	public final int getPurseCount() {
		return this.purses.size();
	}

	public final PurseRecord getPurse(int item) {
		// Out-of-range items return null.
		return (item >= 0 && item < this.purses.size()) ? (PurseRecord)this.purses.get(item) : null;
	}
}
