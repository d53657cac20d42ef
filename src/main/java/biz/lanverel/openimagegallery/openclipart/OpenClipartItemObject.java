/*
 * Represents one OpenClipart result as a gallery ItemObject. It is built either from an API
 * Payload or from a Parcel. The Payload constructor picks thumbnail, display image and optional
 * 2400px URLs with their sizes, and derives the height/width ratio. writeToParcel and
 * readFromParcel must handle the same fields in the same order. When no 2400px URL is stored, the
 * biggest-image getters fall back to the display image. The extra URL and postfix lists line up
 * index by index.
 */
package biz.lanverel.openimagegallery.openclipart;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import biz.lanverel.openimagegallery.AppConfig.ApiType;
import biz.lanverel.openimagegallery.ItemObject;
import biz.lanverel.openimagegallery.openclipart.api.Payload;

import java.util.ArrayList;
import java.util.List;

public class OpenClipartItemObject extends ItemObject {

    public static final Parcelable.Creator<OpenClipartItemObject> CREATOR = new Parcelable.Creator<OpenClipartItemObject>() {
        public OpenClipartItemObject createFromParcel(Parcel in) {
            return new OpenClipartItemObject(in);
        }

        public OpenClipartItemObject[] newArray(int size) {
            return new OpenClipartItemObject[size];
        }
    };
    String title;
    String thumbImageUrl;
    String debugName;
    String imageUrl;
    String biggestImageUrl;
    String svgUrl;
    String webUrl;
    String user;
    List<String> tags;
    int thumbImageWidth;
    int thumbImageHeight;
    int imageUrlWidth;
    int imageUrlHeight;
    int biggestImageWidth;
    int biggestImageHeight;
    private int totalDownloaded;
    private int totalFavorites;
    private int id;
    /**
     * Height divided by width of the display image; set from the Payload or read back from a
     * Parcel.
     */
    private float ratio;
    private int backColor;

    // Some string fields may be null. Take care of it

    public OpenClipartItemObject(int thumbImageWidth, int thumbImageHeight, int imageWidth,
                                 int imageHeight) {
        // Strings start empty and tags as an empty list; id, counts, ratio, backColor and the
        // biggest-image sizes stay 0.
        title = "";
        thumbImageUrl = "";
        debugName = "";
        imageUrl = "";
        biggestImageUrl = "";
        svgUrl = "";
        webUrl = "";
        user = "";
        tags = new ArrayList<>();
        this.thumbImageWidth = thumbImageWidth;
        this.thumbImageHeight = thumbImageHeight;
        this.imageUrlWidth = imageWidth;
        this.imageUrlHeight = imageHeight;
    }

    /**
     * Reached only through CREATOR when an instance is restored from a Parcel.
     */
    private OpenClipartItemObject(Parcel in) {
        readFromParcel(in);
    }

    public OpenClipartItemObject(Payload payload) {
        title = payload.getTitle();

        thumbImageUrl = payload.getSvg().getPngThumb();
        thumbImageWidth = payload.getDimensions().getPngThumb().getWidth();
        thumbImageHeight = payload.getDimensions().getPngThumb().getHeight();

        // The field has no initializer, so it is null here in this constructor, and this block
        // takes the full lossy PNG URL and size.
        if (imageUrl == null) {
            imageUrl = payload.getSvg().getPngFullLossy();
            imageUrlHeight = payload.getDimensions().getPngFullLossy().getHeight();
            imageUrlWidth = payload.getDimensions().getPngFullLossy().getWidth();
        }

        // Runs only when the payload has no full lossy PNG URL; the thumbnail URL and size are
        // then used as the display image.
        if (imageUrl == null) {
            imageUrl = payload.getSvg().getPngThumb();
            imageUrlHeight = payload.getDimensions().getPngThumb().getHeight();
            imageUrlWidth = payload.getDimensions().getPngThumb().getWidth();
        }

        biggestImageUrl = payload.getSvg().getPng2400px();
        if (biggestImageUrl == null)
            biggestImageUrl = "";
        else {
            biggestImageWidth = 2400;
            // The 2400px height keeps the display image's proportions. For example, 800x600 gives
            // 2400f / 800 * 600 = 1800.
            biggestImageHeight = (int) (2400f / imageUrlWidth * imageUrlHeight); // based on imageUrl
        }

        svgUrl = payload.getSvg().getUrl();
        if (svgUrl == null)
            svgUrl = "";

        webUrl = payload.getDetailLink();
        user = payload.getUploader();
        tags = payload.getTagsArray();
        totalDownloaded = payload.getDownloadedBy();
        totalFavorites = payload.getTotalFavorites();
        id = payload.getId();

        // For example, a 800x600 display image gives 600 / 800 = 0.75.
        ratio = (float) getImageUrlHeight() / (float) getImageUrlWidth();

        backColor = Color.WHITE;

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a field added to or moved in
     * one method must change the same way in the other.
     */
    private void readFromParcel(Parcel in) {
        title = in.readString();
        imageUrl = in.readString();
        thumbImageUrl = in.readString();
        debugName = in.readString();
        webUrl = in.readString();
        user = in.readString();
        tags = new ArrayList<>();
        in.readStringList(tags);
        totalDownloaded = in.readInt();
        totalFavorites = in.readInt();
        id = in.readInt();
        thumbImageWidth = in.readInt();
        thumbImageHeight = in.readInt();
        imageUrlWidth = in.readInt();
        imageUrlHeight = in.readInt();
        ratio = in.readFloat();

        biggestImageUrl = in.readString();
        svgUrl = in.readString();
        backColor = in.readInt();
        biggestImageWidth = in.readInt();
        biggestImageHeight = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match readFromParcel field for field.
        parcel.writeString(title);
        parcel.writeString(imageUrl);
        parcel.writeString(thumbImageUrl);
        parcel.writeString(debugName);
        parcel.writeString(webUrl);
        parcel.writeString(user);
        parcel.writeStringList(tags);
        parcel.writeInt(totalDownloaded);
        parcel.writeInt(totalFavorites);
        parcel.writeInt(id);
        parcel.writeInt(thumbImageWidth);
        parcel.writeInt(thumbImageHeight);
        parcel.writeInt(imageUrlWidth);
        parcel.writeInt(imageUrlHeight);
        parcel.writeFloat(ratio);

        parcel.writeString(biggestImageUrl);
        parcel.writeString(svgUrl);
        parcel.writeInt(backColor);
        parcel.writeInt(biggestImageWidth);
        parcel.writeInt(biggestImageHeight);
    }

    @Override
    public int getBackgroundColor() {
        return backColor;
    }

    @Override
    public String getDebugName() {
        return debugName;
    }

    @Override
    public boolean hasName() {
        return true;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getId() {
        return Integer.toString(id);
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int getImageUrlWidth() {
        return imageUrlWidth;
    }

    @Override
    public int getImageUrlHeight() {
        return imageUrlHeight;
    }


    @Override
    public String getBiggestImageUrl() {
        // The Payload constructor stores "" when no 2400px URL exists, so such items report the
        // display image URL here.
        if (TextUtils.isEmpty(biggestImageUrl))
            return getImageUrl();
        return biggestImageUrl;
    }

    @Override
    public int getBiggestImageWidth() {
        if (TextUtils.isEmpty(biggestImageUrl))
            return getImageUrlWidth();
        return biggestImageWidth;
    }

    @Override
    public int getBiggestImageHeight() {
        if (TextUtils.isEmpty(biggestImageUrl))
            return getImageUrlHeight();
        return biggestImageHeight;
    }

    @Override
    public List<String> getImageExtraUrls() {
        List<String> urls = new ArrayList<>();
        // Index 0 pairs with the "2400px" postfix and index 1 with "svg"; either URL may be "" for
        // items built from a Payload.
        urls.add(biggestImageUrl);
        urls.add(svgUrl);
        return urls;
    }

    @Override
    public List<String> getImageExtraPostfix() {
        List<String> postfixes = new ArrayList<>();
        postfixes.add("2400px");
        postfixes.add("svg");
        return postfixes;
    }

    @Override
    public String getBiggestImageUrlLocal(boolean keepOriginalExtension) {
        // getBiggestImageUrl may return the display image URL, but the "_2400px" suffix is passed
        // in either case.
        return getImageUrlLocal(getBiggestImageUrl(), "_2400px", keepOriginalExtension);
    }

    @Override
    public String getImageUrlFromCacheServer() {
        return getImageUrl();
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getInternalUserName() {
        return getUser();
    }

    @Override
    public String getUserProfileLink() {
        // The uploader name is inserted into the profile path as stored.
        return String.format("https://openclipart.org/user-detail/%s", user);
    }

    @Override
    public ApiType getApiType() {
        return ApiType.OpenClipart;
    }

    @Override
    public String getUserPhotosQuery() {
        return "";
    }

    @Override
    public int getThumbImageWidth() {
        return thumbImageWidth;
    }

    @Override
    public int getThumbImageHeight() {
        return thumbImageHeight;
    }

    @Override
    public String getThumbImageUrl() {
        return thumbImageUrl;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public int getTotalLikes() {
        // No separate likes count exists, so the download count is reported as likes as well.
        return totalDownloaded;
    }

    @Override
    public int getTotalDownloads() {
        return totalDownloaded;
    }

    @Override
    public int getTotalFavorites() {
        return totalFavorites;
    }

    @Override
    public String getWebUrl() {
        return webUrl;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    public void setDebugName(String name) {
        this.debugName = name;
    }
}
