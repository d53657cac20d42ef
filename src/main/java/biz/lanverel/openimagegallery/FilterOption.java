package biz.lanverel.openimagegallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The arguments of one queued search, kept in GalleryState.pendingSearches until the running search ends.
 */
public class FilterOption implements Parcelable
{
    public String query;
    public boolean hasErrors;
    public boolean showingFavorites;
    public int pageCount;
    public boolean useThis;
    public boolean restored;
    public boolean append;
    public boolean clearCached;

    public FilterOption(String query, boolean hasErrors, boolean showingFavorites, int pageCount, boolean useThis, boolean restored, boolean append, boolean clearCached)
    {
        this.query = query;
        this.hasErrors = hasErrors;
        this.showingFavorites = showingFavorites;
        this.pageCount = pageCount;
        this.useThis = useThis;
        this.restored = restored;
        this.append = append;
        this.clearCached = clearCached;
    }

    private FilterOption(Parcel in)
    {
        query = in.readString();
        hasErrors = in.readByte() != 0;
        showingFavorites = in.readByte() != 0;
        pageCount = in.readInt();
        useThis = in.readByte() != 0;
        restored = in.readByte() != 0;
        append = in.readByte() != 0;
        clearCached = in.readByte() != 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(query);
        parcel.writeByte(hasErrors ? (byte) 1 : 0);
        parcel.writeByte(showingFavorites ? (byte) 1 : 0);
        parcel.writeInt(pageCount);
        parcel.writeByte(useThis ? (byte) 1 : 0);
        parcel.writeByte(restored ? (byte) 1 : 0);
        parcel.writeByte(append ? (byte) 1 : 0);
        parcel.writeByte(clearCached ? (byte) 1 : 0);
    }

    public static final Parcelable.Creator<FilterOption> CREATOR
            = new Parcelable.Creator<FilterOption>()
    {
        public FilterOption createFromParcel(Parcel in)
        {
            return new FilterOption(in);
        }

        public FilterOption[] newArray(int size)
        {
            return new FilterOption[size];
        }
    };
}
