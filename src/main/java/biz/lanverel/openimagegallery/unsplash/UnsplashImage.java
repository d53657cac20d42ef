/*
 * Turns one Unsplash Photo into the gallery's ItemObject form and carries it between Android
 * components through a Parcel. The Photo constructor copies names and URLs, derives thumbnail and
 * large display sizes from the photo's aspect ratio, and appends referral query parameters to the
 * web and profile links. It also picks tags from the description with the shared WordDictionary
 * and parses the background color. writeToParcel and readFromParcel move the same fields in the
 * same order, so a field added to one must be added at the same position in the other.
 */
package biz.lanverel.openimagegallery.unsplash;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import biz.lanverel.openimagegallery.AppConfig;
import biz.lanverel.openimagegallery.ItemObject;
import biz.lanverel.openimagegallery.common.WordDictionary;
import biz.lanverel.openimagegallery.unsplash.model.Photo;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UnsplashImage extends ItemObject {

    /**
     * Creates an item with every text field empty, no tags, and the given thumbnail and largest
     * sizes; likes, downloads, ratio and crop values stay at zero.
     */
    public UnsplashImage(int thumbWidth, int thumbHeight, int maxWidth, int maxHeight) {
        debugName = "";
        name = "";
        thumbImageUrl = "";
        imageUrl = "";
        webUrl = "";
        user = "";
        internalUserName = "";
        userPortfolioUrl = "";
        userProfileLink = "";
        tags = new ArrayList<>();
        photoId = "";
        biggestImageUrl = "";
        rawImageUrl = "";
        thumbImageWidth = thumbWidth;
        thumbImageHeight = thumbHeight;
        biggestImageWidth = maxWidth;
        biggestImageHeight = maxHeight;
    }

    /**
     * Rebuilds instances through the private Parcel constructor, which reads fields in
     * writeToParcel order.
     */
    public static final Parcelable.Creator<UnsplashImage> CREATOR
            = new Parcelable.Creator<UnsplashImage>() {
        public UnsplashImage createFromParcel(Parcel in) {
            return new UnsplashImage(in);
        }

        public UnsplashImage[] newArray(int size) {
            return new UnsplashImage[size];
        }
    };
    private static final String TAG = "c";
    String debugName;
    String name;
    String thumbImageUrl;
    String imageUrl;
    String webUrl;
    String user;

    String internalUserName;
    String userPortfolioUrl;
    String userProfileLink;

    List<String> tags;
    int thumbImageWidth;
    int thumbImageHeight;
    int biggestImageWidth;
    int biggestImageHeight;
    private String photoId;
    private int totalLikes;
    private float ratio;
    int totalDownloads;
    /**
     * Identifier of the API key the item was fetched with, passed in by the searcher and kept
     * across parcelling.
     */
    int apiKeyId;

    String biggestImageUrl;

    int originalWidth;
    int originalHeight;

    String rawImageUrl;
    int cropX;
    int cropY;

    int backgroundColor;

    public UnsplashImage(Photo photo, int apiKeyId) {
        this.apiKeyId = apiKeyId;
        name = photo.getDescription();
        // A missing description becomes empty, so hasName returns false instead of callers meeting
        // null.
        if (name == null) {
            name = "";
        }
        internalUserName = photo.getUser().getUsername();
        user = photo.getUser().getName();
        userPortfolioUrl = photo.getUser().getPortfolioUrl();
        thumbImageUrl = photo.getUrls().getThumb();
        int width = photo.getWidth();
        int height = photo.getHeight();

        thumbImageWidth = 400;
        // The thumbnail height keeps the photo's aspect ratio at a fixed width of 400: a 4000x3000
        // photo gives 400/4000*3000 = 300.
        thumbImageHeight = (int) (((float) thumbImageWidth / (float) width) * height);

        imageUrl = photo.getUrls().getRegular();

        biggestImageWidth = 1080;
        // The same scaling at width 1080 gives 810 for the 4000x3000 photo; these numbers, not the
        // regular image's real size, are what getImageUrlWidth and getImageUrlHeight report.
        biggestImageHeight = (int) (((float) biggestImageWidth / (float) width) * height);

        biggestImageUrl = photo.getUrls().getFull();

        // Original dimensions are recorded only when a full-size URL exists; otherwise they stay
        // 0.
        if (biggestImageUrl == null) {
            biggestImageUrl = "";
        } else {
            originalWidth = photo.getWidth();
            originalHeight = photo.getHeight();
        }

        webUrl = photo.getLinks().getHtml();
        if (webUrl == null) {
            webUrl = "";
        }

        // Appends the referral parameters with '&' if the link already has a query string, else
        // with '?': ".../photos/abc" becomes ".../photos/abc?utm_source=...".
        if (!TextUtils.isEmpty(webUrl)) {
            if (webUrl.indexOf('?') >= 0) {
                webUrl += "&";
            } else {
                webUrl += "?";
            }

            webUrl += "utm_source=freepics&utm_medium=referral&utm_campaign=api-credit";
        }

        String description = photo.getDescription();
        if (description == null) {
            description = "";
        }

        // Tags come from the description split on single spaces; each word is trimmed and
        // lower-cased, then kept only if it has at least three characters, is not a stop word and
        // is known to the dictionary.
        String[] words = description.split(" ");
        tags = new ArrayList<>();

        // When no dictionary is available, the tag list stays empty.
        WordDictionary wordDictionary = WordDictionary.peekInstance();
        if (wordDictionary != null) {
            // Lookups hold the WordDictionary class lock, so items built on several threads query
            // the dictionary one at a time.
            synchronized (WordDictionary.class) {
                try {
                    for (String word : words) {
                        word = word.trim().toLowerCase();
                        if (word.length() >= 3 && !wordDictionary.isStopWord(word) && wordDictionary.containsWord(word)) {
                            tags.add(word);
                        }
                    }
                } catch (IOException e) {
                    // On a lookup failure, the words accepted so far remain as tags and
                    // construction continues.
                    e.printStackTrace();
                }
            }
        }

        totalLikes = photo.getLikes();
        // The Photo supplies no download count here; -1 is stored and returned by
        // getTotalDownloads.
        totalDownloads = -1;
        photoId = photo.getId();
        userProfileLink = photo.getUser().getLinks().getHtml();

        if (userProfileLink == null) {
            userProfileLink = "";
        }

        if (!TextUtils.isEmpty(userProfileLink)) {
            if (userProfileLink.indexOf('?') >= 0) {
                userProfileLink += "&";
            } else {
                userProfileLink += "?";
            }

            userProfileLink += "utm_source=freepics&utm_medium=referral&utm_campaign=api-credit";
        }

        // Height over width of the scaled large image: 810 / 1080 = 0.75 for the 4000x3000
        // example.
        ratio = (float) getImageUrlHeight() / (float) getImageUrlWidth();

        // White is the fallback kept when parseColor rejects the photo's color string; the failure
        // is reported to Crashlytics instead of stopping construction.
        backgroundColor = Color.WHITE;

        try {
            backgroundColor = Color.parseColor(photo.getColor());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    private UnsplashImage(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads in exactly the order writeToParcel writes; a mismatch would shift every later value
     * into the wrong field.
     */
    private void readFromParcel(Parcel in) {
        thumbImageUrl = in.readString();
        imageUrl = in.readString();
        name = in.readString();
        debugName = in.readString();
        webUrl = in.readString();
        user = in.readString();
        userPortfolioUrl = in.readString();
        tags = new ArrayList<>();
        in.readStringList(tags);
        totalLikes = in.readInt();
        photoId = in.readString();
        biggestImageWidth = in.readInt();
        thumbImageWidth = in.readInt();
        thumbImageHeight = in.readInt();
        biggestImageHeight = in.readInt();
        ratio = in.readFloat();
        apiKeyId = in.readInt();
        userProfileLink = in.readString();
        internalUserName = in.readString();

        biggestImageUrl = in.readString();
        originalWidth = in.readInt();
        originalHeight = in.readInt();

        rawImageUrl = in.readString();
        cropX = in.readInt();
        cropY = in.readInt();

        backgroundColor = in.readInt();
        totalDownloads = in.readInt();
    }

    public void setDebugName(String debugName) {
        this.debugName = debugName;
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
        return AppConfig.ApiType.Unsplash;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int getBiggestImageHeight() {
        return biggestImageHeight;
    }

    @Override
    public String getBiggestImageUrl() {
        return biggestImageUrl;
    }

    @Override
    public String getBiggestImageUrlLocal(boolean keepOriginalExtension) {
        return getImageUrlLocal(getBiggestImageUrl(), "_full", keepOriginalExtension);
    }

    @Override
    public int getBiggestImageWidth() {
        return biggestImageWidth;
    }

    @Override
    public String getDebugName() {
        return debugName;
    }

    @Override
    public String getId() {
        return photoId;
    }

    @Override
    public List<String> getImageExtraPostfix() {
        // Postfixes pair by index with getImageExtraUrls: "full" goes with biggestImageUrl and
        // "raw" with rawImageUrl, so the two lists must keep the same order.
        ArrayList<String> postfixes = new ArrayList<>();
        postfixes.add("full");
        postfixes.add("raw");
        return postfixes;
    }

    @Override
    public List<String> getImageExtraUrls() {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(biggestImageUrl);
        urls.add(rawImageUrl);
        return urls;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getImageUrlFromCacheServer() {
        return getImageUrl();
    }

    @Override
    public int getImageUrlHeight() {
        return biggestImageHeight;
    }

    @Override
    public int getImageUrlWidth() {
        return biggestImageWidth;
    }

    @Override
    public String getInternalUserName() {
        return internalUserName;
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
        return totalDownloads;
    }

    @Override
    public int getTotalFavorites() {
        // Favorites are the Unsplash like count.
        return getTotalLikes();
    }

    @Override
    public int getTotalLikes() {
        return totalLikes;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getUserPhotosQuery() {
        // Produces the "user:" query that UnsplashSearcher.searchImagesPrepareCall recognizes and
        // turns into a user-photos request for this username.
        return "user:" + internalUserName;
    }

    @Override
    public String getUserProfileLink() {
        return userProfileLink;
    }

    @Override
    public String getWebUrl() {
        return webUrl;
    }

    @Override
    public boolean hasName() {
        return !TextUtils.isEmpty(name);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(thumbImageUrl);
        out.writeString(imageUrl);
        out.writeString(name);
        out.writeString(debugName);
        out.writeString(webUrl);
        out.writeString(user);
        out.writeString(userPortfolioUrl);
        out.writeStringList(tags);
        out.writeInt(totalLikes);
        out.writeString(photoId);
        out.writeInt(biggestImageWidth);
        out.writeInt(thumbImageWidth);
        out.writeInt(thumbImageHeight);
        out.writeInt(biggestImageHeight);
        out.writeFloat(ratio);
        out.writeInt(apiKeyId);
        out.writeString(userProfileLink);
        out.writeString(internalUserName);
        out.writeString(biggestImageUrl);
        out.writeInt(originalWidth);
        out.writeInt(originalHeight);
        out.writeString(rawImageUrl);
        out.writeInt(cropX);
        out.writeInt(cropY);

        out.writeInt(backgroundColor);
        out.writeInt(totalDownloads);
    }
}
