/*
 * SparseBooleanArray that can be written to a Parcel and rebuilt from one. writeToParcel emits the
 * entry count, then each key as an int with its value as a byte 1 or 0. The private Parcel
 * constructor, reached through CREATOR, reads that same sequence back in the same order.
 */
package biz.lanverel.openimagegallery.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class ParcelableSparseBooleanArray extends SparseBooleanArray implements Parcelable {
    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<ParcelableSparseBooleanArray> CREATOR = new Creator<ParcelableSparseBooleanArray>() {
        @Override
        public ParcelableSparseBooleanArray createFromParcel(Parcel source) {
            return new ParcelableSparseBooleanArray(source);
        }

        @Override
        public ParcelableSparseBooleanArray[] newArray(int size) {
            return new ParcelableSparseBooleanArray[size];
        }
    };

    public ParcelableSparseBooleanArray() {
        super();
    }

    private ParcelableSparseBooleanArray(Parcel source) {
        int size = source.readInt();
        for (int i = 0; i < size; i++) {
            int key = source.readInt();
            // Only byte 1 reads as true; any other byte reads as false.
            boolean value = source.readByte() == (byte) 1;
            put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size());
        for (int i = 0; i < this.size(); i++) {
            dest.writeInt(this.keyAt(i));
            dest.writeByte((byte) (this.valueAt(i) ? 1 : 0));
        }
    }
}
