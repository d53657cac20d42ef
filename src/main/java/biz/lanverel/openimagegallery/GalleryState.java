/*
 * Holds the gallery screen's state (current results, paging, search options, per-list uids and
 * scroll positions, the export queue and top tags) and carries it across Android parcels. reset
 * fills every collection with fresh defaults. writeToParcel and readFromParcel must write and read
 * fields in exactly the same order, because a parcel stores no field names. Result items are not
 * parcelled whole: each becomes a uid string of its source and sizes, and readFromParcel rebuilds
 * them from those strings through ItemObject.create.
 */
package biz.lanverel.openimagegallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class GalleryState implements Parcelable
{
    /**
     * Each list type keeps its own uid list and scroll position; getUidsForType, setPosition and
     * getPosition choose between the two by ListType.
     */
    private List<String> generalUids;
    public List<String> favoriteUids;

    private int generalPosition;
    public int favoritePosition;

    public boolean tagSearch;

    public List<ItemObject> items;
    public int pageCount;
    public int totalCount;
    public boolean searching;
    public int columns;
    public int firstVisiblePosition;
    public int visibleItemCount;
    public int totalResults;
    public String query;
    public boolean editorChoice;
    public boolean showingFavorites;
    public List<Long> generalTimestamps;
    public List<Long> favoriteTimestamps;

    /**
     * Parcelled as a count and then, for each entry, the ApiType id, the list size and each id, so
     * every key must be an ApiType whose id fromId recognises.
     */
    public HashMap<AppConfig.ApiType, List<String>> idsByApi;

    public List<FilterOption> pendingSearches;

    public ImageSearch imageSearch;
    public MediaExportItemList queue;
    public TreeSet<ImageEntry> topTags;

    /**
     * Set only by readFromParcel, where it keeps the raw uid strings the items were rebuilt from.
     */
    public ArrayList<String> itemUids;

    public MediaExportItem.ExportType lastAction = MediaExportItem.ExportType.Unk;

    public enum ListType
    {
        General, Favorites
    }

    /**
     * Only topTags is created here. The other collections stay null until reset() or a parcel
     * read, and writeToParcel needs them to be non-null.
     */
    public GalleryState()
    {
        topTags = new TreeSet<>();
    }

    public List<String> getUidsForType(ListType type)
    {
        return (type == ListType.General) ? generalUids : favoriteUids;
    }

    /**
     * Must run before writeToParcel on an object made with the public constructor. columns takes
     * AppConfig.ColumnCount at call time, so a later change to that global affects later resets
     * only. firstVisiblePosition, visibleItemCount, totalResults, tagSearch and lastAction keep
     * their values.
     */
    public void reset()
    {
        imageSearch = new ImageSearch();
        items = new ArrayList<>();
        queue = new MediaExportItemList();
        pageCount = 0;
        totalCount = 0;
        searching = false;
        columns = AppConfig.ColumnCount;
        query = "";
        editorChoice = false;
        showingFavorites = false;
        topTags = new TreeSet<>();

        generalUids = new ArrayList<>();
        favoriteUids = new ArrayList<>();
        generalPosition = 0;
        favoritePosition = 0;

        generalTimestamps = new ArrayList<>();
        favoriteTimestamps = new ArrayList<>();

        idsByApi = new HashMap<>();
        pendingSearches = new ArrayList<>();
    }

    public void setPosition(ListType type, int position)
    {
        if (type == ListType.General)
        {
            generalPosition = position;
        } else
        {
            favoritePosition = position;
        }
    }

    public int getPosition(ListType type)
    {
        return (type == ListType.General) ? generalPosition : favoritePosition;
    }

    /**
     * Empties the queue in place and marks no action pending with ExportType.Unk; the queue must
     * already exist, as after reset or a parcel read.
     */
    public void clearPendingAction()
    {
        queue.clearItems();
        lastAction = MediaExportItem.ExportType.Unk;
    }

    public ListType getListType()
    {
        return (showingFavorites) ? ListType.Favorites : ListType.General;
    }

    /**
     * Called when the photo view opens afresh; the gallery state keeps nothing about it.
     */
    public void onPhotoViewOpened()
    {
    }

    /**
     * Used only by CREATOR; all state comes from readFromParcel.
     */
    private GalleryState(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Each item is reduced to "api_thumbW_thumbH_imageW_imageH_id". For example, api 0, a
        // 150x100 thumb, a 1280x853 image and id 42 give "0_150_100_1280_853_42". The id comes last,
        // so on read everything after the fifth "_" is the id, even when it holds "_" itself.
        ArrayList<String> uids = new ArrayList<>();
        for (ItemObject item : items)
            uids.add(String.format("%d_%d_%d_%d_%d_%s",
                    item.getApiType().getId(),
                    item.getThumbImageWidth(), item.getThumbImageHeight(),
                    item.getImageUrlWidth(), item.getImageUrlHeight(),
                    item.getId()));

        // From here on the order is the parcel format. readFromParcel reads the same fields in the
        // same order, so a field added on one side must be added at the same place on the other.
        parcel.writeList(uids);
        parcel.writeInt(pageCount);
        parcel.writeInt(totalCount);
        // Booleans are written as one byte, 1 or 0, except tagSearch, which goes as an int; the
        // reader must use the matching readByte or readInt.
        parcel.writeByte(searching ? (byte) 1 : 0);
        parcel.writeInt(columns);
        parcel.writeInt(firstVisiblePosition);
        parcel.writeInt(visibleItemCount);
        parcel.writeInt(totalResults);
        parcel.writeString(query);
        parcel.writeByte(editorChoice ? (byte) 1 : 0);
        parcel.writeByte(showingFavorites ? (byte) 1 : 0);
        parcel.writeParcelable(imageSearch, i);
        parcel.writeParcelable(queue, i);
        parcel.writeInt(lastAction.getId());

        // The set goes out as a plain array. The reader builds a new TreeSet, so its order comes
        // from ImageEntry.compareTo again and not from the parcel.
        Object[] sortedObjects = topTags.toArray();
        parcel.writeArray(sortedObjects);

        parcel.writeStringList(generalUids);
        parcel.writeStringList(favoriteUids);
        parcel.writeInt(generalPosition);
        parcel.writeInt(favoritePosition);
        parcel.writeInt(tagSearch ? 1 : 0);

        parcel.writeList(generalTimestamps);
        parcel.writeList(favoriteTimestamps);

        parcel.writeInt(idsByApi.size());
        for (Map.Entry<AppConfig.ApiType, List<String>> entry : idsByApi.entrySet())
        {
            parcel.writeInt(entry.getKey().getId());
            parcel.writeInt(entry.getValue().size());
            for (String id : entry.getValue())
            {
                parcel.writeString(id);
            }
        }

        parcel.writeList(pendingSearches);
    }

    private void readFromParcel(Parcel in)
    {
        items = new ArrayList<>();
        itemUids = new ArrayList<>();
        in.readList(itemUids, getClass().getClassLoader());

        for (String uid : itemUids)
        {
            // A limit of 6 splits on at most the first five underscores. For example, "0_150_100"
            // yields three parts and throws InvalidParameterException, as does any uid with fewer
            // than six fields.
            String[] parts = uid.split("_", 6);
            if (parts == null || parts.length != 6)
                throw new InvalidParameterException("Wrong uid: " + uid);

            // fromId throws for an unknown source id and parseInt throws NumberFormatException for
            // a non-numeric size, so a single malformed uid aborts the whole read.
            AppConfig.ApiType apiType = AppConfig.ApiType.fromId(Integer.parseInt(parts[0]));
            int thumbWidth = Integer.parseInt(parts[1]);
            int thumbHeight = Integer.parseInt(parts[2]);
            int imageWidth = Integer.parseInt(parts[3]);
            int imageHeight = Integer.parseInt(parts[4]);

            items.add(ItemObject.create(apiType, thumbWidth, thumbHeight, imageWidth, imageHeight));
        }

        pageCount = in.readInt();
        totalCount = in.readInt();
        searching = in.readByte() != 0;
        columns = in.readInt();
        firstVisiblePosition = in.readInt();
        visibleItemCount = in.readInt();
        totalResults = in.readInt();
        query = in.readString();
        // editorChoice and showingFavorites are true only for byte 1, which is what writeToParcel
        // writes for true.
        editorChoice = in.readByte() == 1;
        showingFavorites = in.readByte() == 1;
        imageSearch = in.readParcelable(ImageSearch.class.getClassLoader());
        queue = in.readParcelable(MediaExportItemList.class.getClassLoader());
        lastAction = MediaExportItem.ExportType.fromId(in.readInt());

        Object[] images = in.readArray(getClass().getClassLoader());
        topTags = new TreeSet<>();
        for (Object image : images)
            topTags.add((ImageEntry) image);

        generalUids = new ArrayList<>();
        in.readStringList(generalUids);

        favoriteUids = new ArrayList<>();
        in.readStringList(favoriteUids);

        generalPosition = in.readInt();
        favoritePosition = in.readInt();
        tagSearch = in.readInt() == 1;

        generalTimestamps = new ArrayList<>();
        // A null class loader is enough here because the timestamps are boxed Long values, which
        // need no app classes to rebuild.
        in.readList(generalTimestamps, null);

        favoriteTimestamps = new ArrayList<>();
        in.readList(favoriteTimestamps, null);

        int mapSize = in.readInt();
        idsByApi = new HashMap<>();
        for (int i = 0; i < mapSize; i++)
        {
            int key = in.readInt();
            int ids = in.readInt();
            // This local list shadows the items field; the result items built earlier are not
            // touched.
            List<String> items = new ArrayList<>();
            for (int j = 0; j < ids; j++)
            {
                items.add(in.readString());
            }
            // A repeated key would overwrite the earlier list, but writeToParcel takes its keys
            // from a map, so each key appears once.
            idsByApi.put(AppConfig.ApiType.fromId(key), items);
        }

        pendingSearches = new ArrayList<>();
        in.readList(pendingSearches, getClass().getClassLoader());
    }

    public static final Parcelable.Creator<GalleryState> CREATOR
            = new Parcelable.Creator<GalleryState>()
    {
        public GalleryState createFromParcel(Parcel in)
        {
            return new GalleryState(in);
        }

        public GalleryState[] newArray(int size)
        {
            return new GalleryState[size];
        }
    };
}
