/*
 * Holds one Pixabay image for the gallery, built from an API Hit, from a Parcel, or from bare
 * thumbnail and image sizes. The Hit constructor derives a readable name from the page URL,
 * switches the web-format URL to a larger variant with scaled sizes, normalizes tags and fixes the
 * height-to-width ratio. The getters then expose these fields through the ItemObject contract.
 * writeToParcel and readFromParcel must keep the same field order, since the Parcel is read back
 * by position.
 */
package biz.lanverel.openimagegallery.Pixabay;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import biz.lanverel.openimagegallery.AppConfig;
import biz.lanverel.openimagegallery.ItemObject;
import biz.lanverel.openimagegallery.Pixabay.api.Hit;

import com.crashlytics.android.Crashlytics;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class PixabayItemObject extends ItemObject {
    /**
     * Android uses this creator to rebuild items, and arrays of items, from a Parcel.
     */
    public static final Parcelable.Creator<PixabayItemObject> CREATOR
            = new Parcelable.Creator<PixabayItemObject>() {
        public PixabayItemObject createFromParcel(Parcel in) {
            return new PixabayItemObject(in);
        }

        public PixabayItemObject[] newArray(int size) {
            return new PixabayItemObject[size];
        }
    };
    String thumbImageUrl;
    String imageUrl;
    String name;
    String debugName;
    String webUrl;
    String user;
    int userId;
    List<String> tags;
    private int totalDownloaded;
    private int totalFavorites;
    private int id;
    int imageUrlWidth;
    int thumbImageWidth;
    int thumbImageHeight;
    int imageUrlHeight;
    private float ratio;
    int apiKeyId;
    int backgroundColor;
    /**
     * Sets every string to empty text and tags to an empty list. The id, ratio, apiKeyId, download
     * and favorite counts and backgroundColor stay zero.
     */
    public PixabayItemObject(int thumbImageWidth, int thumbImageHeight, int imageUrlWidth, int imageUrlHeight) {
        debugName = "";
        name = "";
        thumbImageUrl = "";
        imageUrl = "";
        webUrl = "";
        user = "";
        userId = 0;
        tags = new ArrayList<>();
        this.thumbImageWidth = thumbImageWidth;
        this.thumbImageHeight = thumbImageHeight;
        this.imageUrlWidth = imageUrlWidth;
        this.imageUrlHeight = imageUrlHeight;
    }

    private PixabayItemObject(Parcel in) {
        readFromParcel(in);
    }

    public PixabayItemObject(Hit imageItem, int apiKeyId) {
        this.apiKeyId = apiKeyId;
        try {
            // The name comes from the last non-empty path segment, split on dashes, with the final
            // dash part dropped and the first letter capitalized: a path /en/red-rose-12345/ gives
            // red-rose-12345, then Red rose. A segment without a dash yields an empty name. Any
            // failure here is logged and leaves name as it stood, which may be null or the raw
            // path.
            URI pageURL = new URI(imageItem.getPageURL());
            name = pageURL.getPath();
            String[] pathparts = name.split("/");
            int lastValid = pathparts.length - 1;
            // lastValid is -1 when the path is only slashes, because split drops trailing empty
            // strings, and the single element is empty for an empty path. In both cases name keeps
            // the raw path.
            if (lastValid >= 0 && !TextUtils.isEmpty(pathparts[lastValid])) {
                name = pathparts[lastValid];
            }
            String[] nameparts = name.split("-");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < nameparts.length - 1; ++i) {
                if (builder.length() != 0) {
                    builder.append(' ');
                }
                builder.append(nameparts[i]);
            }
            if (builder.length() != 0) {
                builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
            }
            name = builder.toString();

        } catch (URISyntaxException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        user = imageItem.getUser();
        userId = imageItem.getUserId();
        thumbImageUrl = imageItem.getPreviewURL();
        thumbImageWidth = imageItem.getPreviewWidth();
        thumbImageHeight = imageItem.getPreviewHeight();
        imageUrl = imageItem.getWebformatURL();
        // The URL is rewritten from the _640 to the _960 variant, and both sizes are scaled by 3/2
        // in integer arithmetic to match, so 640 x 427 becomes 960 x 640.
        imageUrl = imageUrl.replace("_640", "_960");
        imageUrlWidth = imageItem.getWebformatWidth() * 3 / 2;
        imageUrlHeight = imageItem.getWebformatHeight() * 3 / 2;
        webUrl = imageItem.getPageURL();
        // Tags arrive comma-separated, and each is trimmed and lower-cased, so Red, Rose  gives
        // red and rose. An empty tag string yields one empty tag.
        String[] inner = imageItem.getTags().split(",");
        tags = new ArrayList<>();
        for (String tag : inner) {
            tags.add(tag.trim().toLowerCase());
        }
        totalDownloaded = imageItem.getDownloads();
        totalFavorites = imageItem.getFavorites();
        id = imageItem.getId();
        // Float division, so a zero image width gives Infinity or NaN rather than an exception.
        ratio = (float) getImageUrlHeight() / (float) getImageUrlWidth();
        backgroundColor = -1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods together.
     */
    private void readFromParcel(Parcel in) {
        thumbImageUrl = in.readString();
        imageUrl = in.readString();
        name = in.readString();
        debugName = in.readString();
        webUrl = in.readString();
        user = in.readString();
        userId = in.readInt();
        tags = new ArrayList<>();
        in.readStringList(tags);
        totalDownloaded = in.readInt();
        totalFavorites = in.readInt();
        id = in.readInt();
        imageUrlWidth = in.readInt();
        thumbImageWidth = in.readInt();
        thumbImageHeight = in.readInt();
        imageUrlHeight = in.readInt();
        ratio = in.readFloat();
        apiKeyId = in.readInt();
        backgroundColor = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getApiKeyId() {
        return apiKeyId;
    }

    @Override
    public AppConfig.ApiType getApiType() {
        return AppConfig.ApiType.Pixabay;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int getBiggestImageHeight() {
        return getImageUrlHeight();
    }

    @Override
    public String getBiggestImageUrl() {
        return getImageUrl();
    }

    @Override
    public String getBiggestImageUrlLocal(boolean keepOriginalExtension) {
        return getImageUrlLocal(keepOriginalExtension);
    }

    @Override
    public int getBiggestImageWidth() {
        return getImageUrlWidth();
    }

    @Override
    public String getDebugName() {
        return debugName;
    }

    @Override
    public String getId() {
        // The numeric Pixabay id is returned as text, so 12345 becomes the string 12345.
        return Integer.toString(id);
    }

    @Override
    public List<String> getImageExtraPostfix() {
        // Pixabay items carry no extra image URLs or postfixes, so each call returns a new empty
        // list.
        return new ArrayList<>();
    }

    @Override
    public List<String> getImageExtraUrls() {
        return new ArrayList<>();
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getImageUrlFromCacheServer() {
        // Builds an http URL to the image cache host, passing the id, API name, key id, width and
        // image URL as query parameters. Uri.Builder percent-encodes each value, so the full image
        // URL travels intact inside image_url.
        return new Uri.Builder()
                .scheme("http")
                .encodedAuthority(AppConfig.imageCacheHost)
                .path("/freepics_cache/cache_v1.php")
                .appendQueryParameter("action", "get_image")
                .appendQueryParameter("image_id", getId())
                .appendQueryParameter("api_name", getApiType().getApiName())
                .appendQueryParameter("api_key_id", Integer.toString(getApiKeyId()))
                .appendQueryParameter("image_width", Integer.toString(getImageUrlWidth()))
                .appendQueryParameter("image_url", getImageUrl())
                .build().toString();
    }

    @Override
    public int getImageUrlHeight() {
        return imageUrlHeight;
    }

    @Override
    public int getImageUrlWidth() {
        return imageUrlWidth;
    }

    @Override
    public String getInternalUserName() {
        return getUser();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    @Override
    public List<String> getTags() {
        return tags;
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
    public int getThumbImageWidth() {
        return thumbImageWidth;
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
    public int getTotalLikes() {
        return totalDownloaded;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getUserPhotosQuery() {
        // Prefixes the author name with user: to form a search query string.
        return "user:" + user;
    }

    @Override
    public String getUserProfileLink() {
        // The profile path joins the user name and numeric id with a dash, so user abc with id 42
        // ends in abc-42/.
        return String.format("https://pixabay.com/en/users/%s-%d/", user, userId);
    }

    @Override
    public String getWebUrl() {
        return webUrl;
    }

    @Override
    public boolean hasName() {
        // Returns false for a null name as well as an empty one, which covers names left empty by
        // the Hit constructor.
        return !TextUtils.isEmpty(name);
    }

    public void setDebugName(String debugName) {
        this.debugName = debugName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbImageUrl);
        dest.writeString(imageUrl);
        dest.writeString(name);
        dest.writeString(debugName);
        dest.writeString(webUrl);
        dest.writeString(user);
        dest.writeInt(userId);
        dest.writeStringList(tags);
        dest.writeInt(totalDownloaded);
        dest.writeInt(totalFavorites);
        dest.writeInt(id);
        dest.writeInt(imageUrlWidth);
        dest.writeInt(thumbImageWidth);
        dest.writeInt(thumbImageHeight);
        dest.writeInt(imageUrlHeight);
        dest.writeFloat(ratio);
        dest.writeInt(apiKeyId);
        dest.writeInt(backgroundColor);
    }
}
