package at.valtedor.android.imagedecoder;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class BitmapImage implements Parcelable
{
	private int id;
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

	private BitmapImage(final Parcel in)
	{
		this.id = in.readInt();
		this.bitmap = in.readParcelable(null);
	}

	public final int getId()
	{
		return this.id;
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
		dest.writeInt(this.id);
		dest.writeParcelable(this.bitmap, 0);
	}

}
