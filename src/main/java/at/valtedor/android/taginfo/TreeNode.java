/*
 * Identifies one menu or detail entry by an int value and an optional subId, with a link to its
 * parent, a selection flag and a position pair. Only value and subId take part in equals and
 * hashCode, so two nodes with different parents, positions or selection states still compare
 * equal. The one-argument constructor leaves subId at -1 and parent null.
 */
package at.valtedor.android.taginfo;

public final class TreeNode
{
	private int value = -1;
	/**
	 * Stays -1 when a constructor without a subId is used.
	 */
	private int subId = -1;//extra info
	private TreeNode parent = null;
	private boolean selected = false;
	private IntPair position = new IntPair(0, 0);

	public TreeNode(int value)
	{
		this.value = value;
		this.parent = null;
	}

	public TreeNode(int value, int subId, TreeNode parent)
	{
		this.value = value;
		this.subId = subId;
		this.parent = parent;
	}

	public TreeNode(int value, TreeNode parent)
	{
		this.value = value;
		this.parent = parent;
	}

	public final int getValue()
	{
		return this.value;
	}

	public final void setPosition(IntPair position)
	{
		this.position = position;
	}

	public final int getSubId()
	{
		return this.subId;
	}

	public final TreeNode getParent()
	{
		return this.parent;
	}

	public final void select()
	{
		this.selected = true;
	}

	public final void deselect()
	{
		this.selected = false;
	}

	@Override
	public final boolean equals(Object other)
	{
		boolean result = false;
		if(other == this)
		{
			result = true;
		}
		else
		{
			if(other != null && other instanceof TreeNode)
			{
				result = (((TreeNode)other).value == this.value && ((TreeNode)other).subId == this.subId);
			}
		}
		return result;
	}

	public final boolean isSelected()
	{
		return this.selected;
	}

	public final IntPair getPosition()
	{
		return this.position;
	}

	@Override
	public final int hashCode()
	{
		// Uses the same two fields as equals, so equal nodes hash alike: value 1 with subId -1
		// gives (1 + 295) * 59 - 1 = 17463.
		return (this.value + 295) * 59 + this.subId;
	}
}
