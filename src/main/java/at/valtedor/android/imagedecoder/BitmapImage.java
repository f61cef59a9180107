/*
 * Carries a decoded Bitmap plus an int type across a Binder call. Instances are only built from a
 * Parcel, and writeToParcel writes the same two fields in the order the Parcel constructor reads
 * them.
 */
package at.valtedor.android.imagedecoder;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class BitmapImage implements Parcelable
{
	private int type;
	private Bitmap bitmap;

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public final BitmapImage createFromParcel(final Parcel in)
		{
			return new BitmapImage(in);
		}

		@Override
		public final BitmapImage[] newArray(final int size)
		{
			return new BitmapImage[size];
		}
	};

	/**
	 * Reads type before bitmap, mirroring writeToParcel; swapping the order on either side would
	 * misread the stream.
	 */
	private BitmapImage(final Parcel in)
	{
		this.type = in.readInt();
		this.bitmap = in.readParcelable(null);
	}

	public final int getType()
	{
		return this.type;
	}

	public final Bitmap getBitmap()
	{
		return this.bitmap;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeInt(this.type);
		dest.writeParcelable(this.bitmap, 0);
	}

}
