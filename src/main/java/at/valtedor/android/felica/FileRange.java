/*
 * A node spanning codes from code to end, both inclusive, that holds other nodes as a tree. insert
 * sorts new nodes into the deepest enclosing sub-range, merge combines ranges, load walks the
 * tree, and findRange looks a code up by descending through enclosing ranges.
 */
package at.valtedor.android.felica;

import at.valtedor.common.HexCodec;

import java.util.ArrayList;

public final class FileRange extends AccessNode {
	public FileRange() {
		// Default covers 0 to 0xFFFE.
		this(0, 0xfffe);
	}
	
	public FileRange(int start, int end) {
		super(start);
		// Replaces the base split so the bounds compare the full start value; ids still holds
		// start & 0x3f.
		this.code = start;
		this.children = new ArrayList();
		this.end = end;
	}
	
	private int end;
	private ArrayList children;

	/**
	 * A range is inside when both of its bounds are; a plain node is inside when its upper-bits
	 * code lies between code and end, e.g. 0x1040 inside 0x1000 to 0x17FF.
	 */
	private boolean inRange(AccessNode item) {
		boolean inrange = false;
		if (item != null) {
			if (item instanceof FileRange)
				inrange = (((FileRange)item).code >= this.code && ((FileRange)item).end <= this.end);
			else
				inrange = (item.code >= this.code && item.code <= this.end);
		}
		return inrange;
	}
	
	/**
	 * An equal child absorbs the item. An enclosing child range becomes the new target and the
	 * scan restarts there. A child that the item encloses moves into the item, which takes its
	 * slot. Otherwise the item goes before the first child with a larger code, or at the end,
	 * keeping children ordered by code. E.g. children 0x1000 and 0x2000 with item 0x1800 give
	 * 0x1000, 0x1800, 0x2000.
	 */
	private void insert(AccessNode item) {
		FileRange target = this;
		arloop:
		while (item != null) {
			for (Object oc : target.children) {
				AccessNode child = (AccessNode)oc;
				if (child.equals(item)) {
					child.merge(item);
					return;
				}
				else if (child instanceof FileRange && ((FileRange)child).inRange(item)) {
					// descend into the enclosing sub-range
					target = (FileRange)child;
					continue arloop;
				}
				else if (item instanceof FileRange && ((FileRange)item).inRange(child)) {
					((FileRange)item).insert(child);
					int childpos = target.children.indexOf(child);
					if (childpos >= 0)
						target.children.set(childpos, item);
					return;
				}
				else if (item.isGreaterThan(child)) {
					int childpos = target.children.indexOf(child);
					if (childpos >= 0)
						target.children.add(childpos, item);
					return;
				}
			}
			target.children.add(item);
			return;
		}
	}
	
	@Override
	public final void load(FelicaReader io) {
		// Loads its own key versions first, then each child's, recursively.
		super.load(io);
		for (Object o : this.children) {
			((AccessNode)o).load(io);
		}
	}
	
	@Override
	public final AccessNode merge(AccessNode ofr) {
		AccessNode result = this;
		if (ofr != null && ofr != this) {
			if (ofr.equals(this)) {
				super.merge(ofr);
				for (Object oc : ((FileRange)ofr).children)
					this.insert((AccessNode)oc);
			}
			else if (this.inRange(ofr))
				this.insert(ofr);
			else if (ofr instanceof FileRange && ((FileRange)ofr).inRange(this)) {
				((FileRange)ofr).insert(this);
				result = ofr;
			}
			else
				result = null;
		}
		return result;
	}
	
	public final String getRangeLabel() {
		byte[] data = new byte[0];
		return HexCodec.toHex(data);
	}
	
	public final int getChildCount() {
		return this.children.size();
	}
	
	@Override
	public final boolean equals(Object o) {
		boolean equal = o == this;
		if (!equal && o != null && super.equals(o) && o instanceof FileRange) {
			equal = (((FileRange)o).end == this.end);
		}
		return equal;
	}
	
	/**
	 * Descends into the first child range whose bounds include id and never returns to its
	 * siblings; returns the first plain child whose contains matches, or null.
	 */
	public final AccessNode findRange(int id) {
		AccessNode range = null;
		FileRange src = this;
		arloop:
		while (true) {
			for (Object oc : src.children) {
				AccessNode ar = (AccessNode)oc;
				if (ar instanceof FileRange) {
					boolean inrg = (id >= ((FileRange)ar).code && id <= ((FileRange)ar).end);
					if (inrg) {
						src = (FileRange)ar;
						continue arloop;
					}
				}
				else if (ar.contains(id)) {
					range = ar;
					break arloop;
				}
			}
			break arloop;
		}
		return range;
	}
	
	public final AccessNode getChild(int index) {
		return index >= 0 && index < this.children.size() ? (AccessNode)this.children.get(index) : null;
	}
	
	@Override
	public final int hashCode() {
		int hash = super.hashCode();
		hash = 29 * hash + this.end;
		return hash;
	}
}
