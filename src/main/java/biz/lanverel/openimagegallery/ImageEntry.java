/*
 * Represents a named entry with a priority. Entries sort with regular ones before those whose name
 * marks an upload, then by higher priority, then by name. The constructor derives the uploaded
 * flag once from the name and parcels carry it over; setName does not recompute it. equals and
 * hashCode both use name, priority and uploaded.
 */
package biz.lanverel.openimagegallery;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ImageEntry implements Parcelable, Comparable
{
    public ImageEntry() {
    }

    /**
     * Matching ignores case: the lowercased copy of the name is searched for each marker, so "My
     * REMIX+ art" counts as uploaded while name keeps its original case. A null name throws
     * NullPointerException.
     */
    public ImageEntry(String imageName, int priority)
    {
        this.name = imageName;
        this.priority = priority;
        uploaded = false;
        imageName = imageName.toLowerCase();
        for (String uploadMarker : uploadMarkers)
            if (imageName.contains(uploadMarker))
                uploaded = true;
    }

    /**
     * Reads name, priority and uploaded in the order writeToParcel writes them.
     */
    private void readFromParcel(Parcel parcel) {
        name = parcel.readString();
        priority = parcel.readInt();
        uploaded = (parcel.readInt() == 1);
    }

    private ImageEntry(Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Parcelable.Creator<ImageEntry> CREATOR = new Parcelable.Creator<ImageEntry>()
    {
        @Override
        public ImageEntry createFromParcel(Parcel parcel)
        {
            return new ImageEntry(parcel);
        }

        @Override
        public ImageEntry[] newArray(int size)
        {
            return new ImageEntry[size];
        }
    };

    /**
     * For example, priority 5 against priority 3 gives 3 - 5 = -2, so the priority-5 entry sorts
     * first. Two priority-2 entries named "cat" and "dog" fall back to name order, and "cat" comes
     * first. With equal priority and an empty or null name the result is 0, so a TreeSet keeps
     * only one of the two.
     */
    public int compareWith(ImageEntry rhs)
    {
        //normal images should always stay on top
        if (uploaded != rhs.uploaded)
            return (uploaded ? +1 : 0) - (rhs.uploaded ? +1 : 0);

        // equal priorities of named images are ordered by name, otherwise higher priority first
        if (rhs.priority != priority || TextUtils.isEmpty(name) || TextUtils.isEmpty(rhs.name))
            return (rhs.priority - priority);

        return name.compareTo(rhs.name);
    }

    public String getName()
    {
        return name;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Casts without a check, so comparing with anything that is not an ImageEntry throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object other)
    {
        ImageEntry rhs = (ImageEntry) other;
        return compareWith(rhs);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageEntry entry = (ImageEntry) o;

        if (priority != entry.priority) return false;
        if (uploaded != entry.uploaded) return false;
        return name != null ? name.equals(entry.name) : entry.name == null;
    }

    @Override
    public int hashCode()
    {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + priority;
        result = 31 * result + (uploaded ? 1 : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(name);
        parcel.writeInt(priority);
        parcel.writeInt(uploaded ? 1 : 0);
    }

    private String name;
    private int priority;
    private boolean uploaded;

    /**
     * Markers must stay lowercase, because the constructor compares them against a lowercased
     * name.
     */
    static String[] uploadMarkers = {
            "upload2openclipart",
            "remix+"
    };
}
