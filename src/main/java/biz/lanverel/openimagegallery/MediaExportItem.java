/*
 * Tracks one file within an export: its source URL, file name, owning item and export type, plus
 * status, progress, size and result fields that other code updates through setters. An enqueue
 * value of Integer.MAX_VALUE marks an item not yet enqueued. The object crosses process boundaries
 * as a Parcelable. writeToParcel and readFromParcel must handle the same fields in the same order
 * and with the same types. The nested ExportType enum maps each export method to a fixed int so it
 * can be parcelled.
 */
package biz.lanverel.openimagegallery;

import biz.lanverel.openimagegallery.download.DownloadManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.security.InvalidParameterException;
import java.util.Locale;

public class MediaExportItem implements Parcelable {
    private String fileName;
    private String imageName; // id of the item the file belongs to
    /**
     * Integer.MAX_VALUE is the "not enqueued" marker tested by isEnqueued.
     */
    private int enqueue = Integer.MAX_VALUE;
    private long sizeBytes;
    private long lastUpdated;
    private int progress;
    private int downloadStatus;
    private ItemObject itemObject;
    private ExportType exportType;
    private String targetPath; // path where we saved this image
    private String sourceUrl;
    private boolean exported;
    private String errorMessage;
    private boolean locallyFound; // if file already exists, no need to download it
    private boolean canBeRemoved;

    /**
     * Starts pending, not exported, not found locally and removable, with an empty target path.
     * Enqueue keeps its MAX_VALUE marker; size, progress and lastUpdated start at zero.
     */
    public MediaExportItem(String sourceUrl, String fileName, String imageName, ItemObject item, ExportType exportType) {
        this.fileName = fileName;
        this.targetPath = "";
        this.imageName = imageName;
        this.sourceUrl = sourceUrl;
        this.itemObject = item;
        this.exportType = exportType;
        this.downloadStatus = DownloadManager.STATUS_PENDING;
        this.exported = false;
        this.locallyFound = false;
        this.canBeRemoved = true;
    }

    public void setEnqueue(int enqueue) {
        this.enqueue = enqueue;
    }

    public synchronized void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setLocallyFound(boolean locallyFound) {
        this.locallyFound = locallyFound;
    }

    /**
     * True once setEnqueue has stored any value other than Integer.MAX_VALUE.
     */
    public boolean isEnqueued() {
        return enqueue != Integer.MAX_VALUE;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setErrorMessage(String error) { this.errorMessage = error;}

    public void setExported(boolean exported) { this.exported = exported; }

    public boolean isLocallyFound() { return locallyFound; }

    public String getFileName() {
        return fileName;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setCanBeRemoved(boolean canBeRemoved) {
        this.canBeRemoved = canBeRemoved;
    }

    /**
     * Used only by CREATOR to rebuild an item from a parcel.
     */
    private MediaExportItem(Parcel parcel) {
        readFromParcel(parcel);
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getImageName() {
        return imageName;
    }

    public ItemObject getItemObject() { return itemObject; }

    public int getEnqueue() { return enqueue; }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public ExportType getExportType() { return exportType; }

    public String getTargetPath() { return targetPath; }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public int getProgress() { return progress; }

    public boolean isExported() { return exported; }

    public String getErrorMessage() { return errorMessage;}

    public boolean canBeRemoved() { return canBeRemoved;}

    /**
     * Must read fields in exactly the order and widths that writeToParcel writes them. One extra
     * or missing read shifts every later field.
     */
    private void readFromParcel(Parcel parcel) {
        fileName = parcel.readString();
        imageName = parcel.readString();
        enqueue = parcel.readInt();
        sizeBytes = parcel.readLong();
        lastUpdated = parcel.readLong();
        progress = parcel.readInt();
        downloadStatus = parcel.readInt();
        // The class loader lets readValue find the concrete ItemObject subclass that was written.
        itemObject = (ItemObject) parcel.readValue(GalleryActivity.class.getClassLoader());
        // An id with no matching ExportType makes fromId throw InvalidParameterException, so
        // unparcelling fails.
        exportType = ExportType.fromId(parcel.readInt());
        targetPath = parcel.readString();
        sourceUrl  = parcel.readString();
        // exported travels as an int, while the two flags below travel as bytes; the writer uses
        // the same widths.
        exported = parcel.readInt() == 1;
        errorMessage = parcel.readString();
        locallyFound = parcel.readByte() == 1;
        canBeRemoved = parcel.readByte() == 1;
    }

    /**
     * Locale.US keeps the number formatting fixed. itemObject must be non-null, since its name is
     * read.
     */
    public String toString() {
        return String.format(Locale.US, "{enqueue=%d, downloadStatus=%d, isLocallyFound=%b, canBeRemoved=%b, name=%s}",
                enqueue,
                downloadStatus,
                locallyFound,
                canBeRemoved,
                itemObject.getName()
                );
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(fileName);
        parcel.writeString(imageName);
        parcel.writeInt(enqueue);
        parcel.writeLong(sizeBytes);
        parcel.writeLong(lastUpdated);
        parcel.writeInt(progress);
        parcel.writeInt(downloadStatus);
        // writeValue also records the value's type, so readValue can rebuild the subclass or a
        // null.
        parcel.writeValue(itemObject);
        // exportType must be non-null, or writing throws NullPointerException.
        parcel.writeInt(exportType.getId());
        parcel.writeString(targetPath);
        parcel.writeString(sourceUrl);
        // Stored as an int to match the readInt in readFromParcel.
        parcel.writeInt(exported ? 1 : 0);
        parcel.writeString(errorMessage);
        parcel.writeByte((byte) (locallyFound ? 1 : 0));
        parcel.writeByte((byte) (canBeRemoved ? 1 : 0));
    }

    /**
     * The ids are what gets parcelled, so each must stay unique and unchanged for fromId to map it
     * back.
     */
    public enum ExportType {
        ToFolder (0),                       // Export to local storage
        Copy     (1),                       // Copy to clipboard
        ToFavorites(2),                     // Export to favorites
        Unk(3);                             // Method is unknown

        private final int id;

        ExportType(int id) { this.id = id; }

        public int getId() { return id;}

        /**
         * Linear search over the constants, e.g. 2 returns ToFavorites; an unlisted value such as
         * 7 throws.
         */
        public static ExportType fromId(int id) {
            for (ExportType type : values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            throw new InvalidParameterException("MediaExportItem : unkown value for fromId = " + id);
        }
    }

    /**
     * Android uses this creator to rebuild single items and arrays from a Parcel.
     */
    public static final Parcelable.Creator<MediaExportItem> CREATOR = new Parcelable.Creator<MediaExportItem>() {

        @Override
        public MediaExportItem createFromParcel(Parcel parcel) {
            return new MediaExportItem(parcel);
        }

        @Override
        public MediaExportItem[] newArray(int size) {
            return new MediaExportItem[size];
        }
    };
}
