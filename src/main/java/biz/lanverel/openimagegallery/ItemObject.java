/*
 * Abstract base for one image record from one of several image APIs; subclasses supply the ids,
 * URLs, sizes, counts and tags through the abstract getters. The concrete methods build on those
 * getters. They make a cross-API unique ID, derive local file names from the API name, item id, a
 * postfix and an optional extension, and list the source URL and local file name pairs to
 * download. A static factory picks the subclass by API type. Equality and hashing both rest on the
 * API type and item id, so equal ids from different APIs stay distinct.
 */
package biz.lanverel.openimagegallery;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import biz.lanverel.openimagegallery.AppConfig.ApiType;
import biz.lanverel.openimagegallery.Pixabay.PixabayItemObject;
import biz.lanverel.openimagegallery.openclipart.OpenClipartItemObject;
import biz.lanverel.openimagegallery.unsplash.UnsplashImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemObject implements Parcelable, Serializable {

     public abstract ApiType getApiType();
     public abstract String getId();
     public abstract String getName();
     public abstract String getImageUrlFromCacheServer();
     public abstract String getThumbImageUrl();
     public abstract String getBiggestImageUrl();
     public abstract String getInternalUserName();
     public abstract String getWebUrl();
     public abstract String getImageUrl();
     public abstract int getTotalLikes();
     public abstract int getTotalDownloads();
     public abstract int getTotalFavorites();
     public abstract int getImageUrlWidth();
     public abstract int getImageUrlHeight();
     public abstract int getThumbImageHeight();
     public abstract int getThumbImageWidth();
     public abstract int getBiggestImageHeight();
     public abstract int getBiggestImageWidth();
     public abstract int getBackgroundColor();
     public abstract List<String> getImageExtraUrls();
     public abstract List<String> getImageExtraPostfix();
     public abstract List<String> getTags();
     public abstract String getUser();
     public abstract float getRatio();
     public abstract String getUserProfileLink();
     public abstract String getUserPhotosQuery();
     public abstract String getBiggestImageUrlLocal(boolean keepOriginalExtension);
     public abstract String getDebugName(); // this special function is used only for debugging and logging
     public abstract boolean hasName();

     /**
      * Returns 0 unless a subclass overrides it.
      */
     public int getApiKeyId() {return 0;}

     /**
      * Joins the API type id and the item id with an underscore, e.g. type id 2 and item id "abc"
      * give "2_abc".
      */
     public String getUniqueID() {
         return getApiType().getId() + "_" + getId();
     }

    /**
     * Builds a file name as API name, "_", item id, postfix, then the extension. For example, with
     * API name N, id 42, postfix "_thumb" and a URL ending in "photo.png", keeping the extension
     * yields "N_42_thumb.png"; without it the result is "N_42_thumb".
     */
    public String getImageUrlLocal(String imageUrl, String postfix, boolean keepOriginalExtension) {
        String extension = "";
        if (keepOriginalExtension) {
            if (getApiType() == ApiType.Unsplash) {
                // For Unsplash the extension comes from the "fm" query parameter; an absent or
                // empty value falls back to ".jpg".
                final String fm = Uri.parse(imageUrl).getQueryParameter("fm");
                extension = TextUtils.isEmpty(fm) ? ".jpg" : "." + fm;
            } else {
                final int idx = imageUrl.lastIndexOf('.');
                // A result of -1 (no dot) or 0 (dot at the start) leaves the extension empty;
                // otherwise everything from the last dot onward is kept.
                if (idx > 0) {
                    extension = imageUrl.substring(idx);
                }
            }
        }

        return getApiType().getApiName() + "_" + getId() + postfix + extension;
    }

     /**
      * The "_image" and "_thumb" postfixes keep the main and thumbnail files of one item from
      * sharing a name.
      */
     public String getImageUrlLocal(boolean keepOriginalExtension) {
         return getImageUrlLocal(getImageUrl(), "_image", keepOriginalExtension);
     }

     public String getThumbImageUrlLocal(boolean keepOriginalExtension) {
         return getImageUrlLocal(getThumbImageUrl(), "_thumb", keepOriginalExtension);
     }

     // a source URL paired with its local filename
     public static class ItemObjectUrl {
        public String url; // source URL
        public String localPath; // local storage filename
        public String id; // ID of the origin `ItemObject`

        public ItemObjectUrl(String url, String localPath, String id) {
            this.url = url;
            this.localPath = localPath;
            this.id = id;
        }
     }

     /**
      * Includes every kind of URL: thumb, image, large extras and other formats.
      */
     public List<ItemObjectUrl> getItemObjectUrls() {
         return getItemObjectUrls(true, true, true, true);
     }

     /**
      * Pairs are added in a fixed order: image, then thumb, then extras in list order. All local
      * names here are built without extensions, so they depend only on API name, id and postfix.
      */
     public List<ItemObjectUrl> getItemObjectUrls(boolean includeThumb, boolean includeImage, boolean includeLarge, boolean includeOtherFormats) {
         List<ItemObjectUrl> res = new ArrayList<>();
         if (includeImage)
            res.add(new ItemObjectUrl(getImageUrlFromCacheServer(), getImageUrlLocal(false), getId()));
         if (includeThumb)
            res.add(new ItemObjectUrl(getThumbImageUrl(), getThumbImageUrlLocal(false), getId()));

         // The extras list and the postfix list are parallel by index, so the postfix list needs
         // at least as many entries as the extras list. Null or empty extra URLs are skipped.
         List<String> extras = getImageExtraUrls();
         List<String> extrasPostfix = getImageExtraPostfix();
         for (int i = 0; i < extras.size(); i++) {
             String extra = extras.get(i);
             if (!TextUtils.isEmpty(extra)) {
                 String postfix = extrasPostfix.get(i);

                 // are we going to append large images ?
                 if (!includeLarge && (postfix.equals("2400px") || postfix.equals("full"))) {
                     continue;
                 }

                 // are we going to append SVG images ?
                 if (!includeOtherFormats && postfix.equals("svg")) {
                     continue;
                 }

                 // The postfix gets a leading underscore, e.g. postfix "svg" gives "N_42_svg".
                 String localPath = getImageUrlLocal(extra, "_" + postfix, false);
                 res.add(new ItemObjectUrl(extra, localPath, getId()));
             }
         }

         return res;
     }



    /**
     * The dimensions are passed unchanged to the chosen subclass.
     */
    public static ItemObject create(ApiType apiType, int thumbWidth, int thumbHeight, int imageWidth, int imageHeight) {
        switch (apiType) {
            case Pixabay :
                return new PixabayItemObject(thumbWidth, thumbHeight, imageWidth, imageHeight);
            case Unsplash :
                return new UnsplashImage(thumbWidth, thumbHeight, imageWidth, imageHeight);
            case OpenClipart:
                return new OpenClipartItemObject(thumbWidth, thumbHeight, imageWidth, imageHeight);
            // Any API type not listed above yields null, so callers must check the result.
            default : return null;
        }
    }


    /**
     * Two items are equal when their API types match and their ids are equal. The other object's
     * id must be non-null, or equals throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ItemObject)) return false;
        ItemObject itemObject = (ItemObject) obj;

         return itemObject.getApiType() == this.getApiType() &&
                 itemObject.getId().equals(this.getId());
    }

    /**
     * Consistent with equals: equal items share API type and id, so they build the same unique ID
     * string.
     */
    @Override
    public int hashCode() {
        return getUniqueID().hashCode();
    }
}
