/*
 * Holds the arguments of one search and carries them through a Parcel so they can sit in a Bundle.
 * The Parcel constructor reads the fields back in exactly the order writeToParcel writes them, and
 * CREATOR is how the platform rebuilds an instance.
 */
package biz.lanverel.openimagegallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The arguments of one queued search, kept in GalleryState.pendingSearches until the running search ends.
 */
public class FilterOption implements Parcelable
{
    public String query;
    public boolean editorChoice;
    public boolean showingFavorites;
    public int pageCount;
    public boolean addToHistory;
    public boolean tagSearch;
    public boolean clearFocus;
    public boolean clearCached;

    public FilterOption(String query, boolean editorChoice, boolean showingFavorites, int pageCount, boolean addToHistory, boolean tagSearch, boolean clearFocus, boolean clearCached)
    {
        this.query = query;
        this.editorChoice = editorChoice;
        this.showingFavorites = showingFavorites;
        this.pageCount = pageCount;
        this.addToHistory = addToHistory;
        this.tagSearch = tagSearch;
        this.clearFocus = clearFocus;
        this.clearCached = clearCached;
    }

    /**
     * Reads must match the write order in writeToParcel field for field; adding a field means
     * adding it at the same place in both, or every later field is read from the wrong bytes.
     */
    private FilterOption(Parcel in)
    {
        query = in.readString();
        // Each boolean travels as one byte, and any nonzero byte reads back as true.
        editorChoice = in.readByte() != 0;
        showingFavorites = in.readByte() != 0;
        pageCount = in.readInt();
        addToHistory = in.readByte() != 0;
        tagSearch = in.readByte() != 0;
        clearFocus = in.readByte() != 0;
        clearCached = in.readByte() != 0;
    }

    @Override
    public int describeContents()
    {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(query);
        parcel.writeByte(editorChoice ? (byte) 1 : 0);
        parcel.writeByte(showingFavorites ? (byte) 1 : 0);
        parcel.writeInt(pageCount);
        parcel.writeByte(addToHistory ? (byte) 1 : 0);
        parcel.writeByte(tagSearch ? (byte) 1 : 0);
        parcel.writeByte(clearFocus ? (byte) 1 : 0);
        parcel.writeByte(clearCached ? (byte) 1 : 0);
    }

    /**
     * Parcelable requires a public static field named exactly CREATOR, which the platform looks up
     * when it unparcels a FilterOption.
     */
    public static final Parcelable.Creator<FilterOption> CREATOR
            = new Parcelable.Creator<FilterOption>()
    {
        public FilterOption createFromParcel(Parcel in)
        {
            return new FilterOption(in);
        }

        // Gives an empty array of the requested size, filled in later by the caller.
        public FilterOption[] newArray(int size)
        {
            return new FilterOption[size];
        }
    };
}
