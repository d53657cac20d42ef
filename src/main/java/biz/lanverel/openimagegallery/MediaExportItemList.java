/*
 * Wraps an ArrayList of export items so the whole list can be parcelled at once. It also offers
 * lookup by item and a way to clear the list.
 */
package biz.lanverel.openimagegallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MediaExportItemList implements Parcelable {

    private ArrayList<MediaExportItem> items = new ArrayList<>();

    public MediaExportItemList() {
    }

    /**
     * Returns the first entry whose item equals val by API type and id, or null if none does. Each
     * entry's item must be non-null.
     */
    public MediaExportItem findByItemObject(ItemObject val) {
        for (MediaExportItem i : getItems()) {
            if (i.getItemObject().equals(val)) return i;
        }
        return null;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this object.
     */
    public ArrayList<MediaExportItem> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
    }

    private MediaExportItemList(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Reads back the list written by writeList, using the MediaExportItem class loader to recreate
     * each element.
     */
    private void readFromParcel(Parcel parcel) {
        items = parcel.readArrayList(MediaExportItem.class.getClassLoader());
     }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MediaExportItemList> CREATOR = new Parcelable.Creator<MediaExportItemList>() {

        @Override
        public MediaExportItemList createFromParcel(Parcel parcel) {
            return new MediaExportItemList(parcel);
        }

        @Override
        public MediaExportItemList[] newArray(int size) {
            return new MediaExportItemList[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(items);
    }
}
