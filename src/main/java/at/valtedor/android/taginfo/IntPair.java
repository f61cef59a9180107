/*
 * Holds two ints set in the constructor and exposed only through getters; TreeNode keeps one as
 * its position.
 */
package at.valtedor.android.taginfo;

public final class IntPair
{
	private int first = 0;
	private int second = 0;

	public IntPair(int first, int second)
	{
		this.first = first;
		this.second = second;
	}

	public final int getFirst()
	{
		return this.first;
	}

	public final int getSecond()
	{
		return this.second;
	}
}
