package at.valtedor.android.cardbrand;

import at.valtedor.android.isodep.IsoDepSession;
import at.valtedor.common.HexCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class CardBrands {
	public static final Map brands = Collections.unmodifiableMap(new BrandTable());
	
	public static String getLabel() {
		return HexCodec.toHex(IsoDepSession.CMD_24);
	}
	
	private ArrayList items;
	
	public final EmvApplication getItem(int index) {
		return index >= 0 && index < this.items.size() ? (EmvApplication)this.items.get(index) : null;
	}

	public final int getCount() {
		return this.items.size();
	}
}
