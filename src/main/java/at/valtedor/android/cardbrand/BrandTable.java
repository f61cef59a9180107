/*
 * Builds a fixed map from string keys to card brand names, which CardBrands wraps as a read-only
 * view; every entry is added in the constructor, in the order listed.
 */
package at.valtedor.android.cardbrand;

import java.util.HashMap;

final class BrandTable extends HashMap {
	/**
	 * Each put goes through HashMap, so when a key repeats, the value put later replaces the
	 * earlier one and the map keeps one entry per distinct key.
	 */
	BrandTable() {
		this.put("", "VISA");
		this.put("", "VISA ELECTRON");
		this.put("", "V PAY");
		this.put("", "VISA");
		this.put("", "VISA INTERLINK");
		this.put("", "VISA PLUS");
		this.put("", "MasterCard");
		this.put("", "MasterCard");
		this.put("", "Maestro");
		this.put("", "Cirrus ATM");
		this.put("", "MasterCard Chip Authentication Program (CAP)");
		this.put("", "Maestro UK");
		this.put("", "American Express");
		this.put("", "");
		this.put("", "");
		this.put("", "CB debit");
		this.put("", "");
		this.put("", "Dankort");
		this.put("", "");
		this.put("", "Diners Club/Discover");
		this.put("", "Banrisul");
		this.put("", "SPAN2");
		this.put("", "Interac");
		this.put("", "Discover ZIP");
		this.put("", "China UnionPay Debit");
		this.put("", "China UnionPay Credit");
		this.put("", "China UnionPay");
		this.put("", "China UnionPay EC");
		this.put("", "ZKA Girocard");
		this.put("", "EAPS");
		this.put("", "Verve");
		this.put("", "");
		this.put("", "The Exchange Network ATM");
		this.put("", "RuPay");
	}
}
