/*
 * Displays one item of the image pager and, when it becomes the visible page, fills the pager's
 * shared details panel and popup menu from that item. setItemObject must run before onCreateView,
 * which builds the views only when an item is present. loadImage then sends an ImageLoader request
 * with this fragment as the Picasso Target, so onBitmapLoaded and onBitmapFailed receive the
 * result. A loader listener retries once with the smaller image by setting fallbackUsed, and the
 * size, source and dimension helpers all follow that flag. Double-tap zoom is saved in
 * preferences, toggles fullscreen and is pushed to the other pages.
 */
package biz.lanverel.openimagegallery;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import biz.lanverel.openimagegallery.Pixabay.PBWebServiceClient;
import biz.lanverel.openimagegallery.Pixabay.PixabayItemObject;
import biz.lanverel.openimagegallery.Pixabay.api.ApiQueryResponse;
import biz.lanverel.openimagegallery.Pixabay.api.Hit;
import biz.lanverel.openimagegallery.openclipart.OpenClipartItemObject;
import biz.lanverel.openimagegallery.ui.subscaleview.SubsamplingScaleImageView;
import biz.lanverel.openimagegallery.unsplash.UnsplashImage;
import biz.lanverel.openimagegallery.util.StreamUtils;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TreeSet;

public class PhotoPageFragment extends androidx.fragment.app.Fragment implements MenuItem.OnMenuItemClickListener, Target {
    private static final String TAG = "l";
    /**
     * Byte count for the details dialog. After a network load it holds the content length the
     * loader recorded for the request URL, or 0 when none was recorded. In favorites mode
     * getImageFileSize overwrites it with the local file length, and before any load it stays 0.
     */
    long fileSize = 0;
    private ProgressBar progressBar;
    private SubsamplingScaleImageView imageView;
    /**
     * Mirrors the latest setUserVisibleHint value. onCreateView passes it to updateDetailsPanel,
     * so a page built off screen loads its image but leaves the shared panel to the page that is
     * showing.
     */
    private boolean userVisible = false;
    /**
     * Latest request from loadImage. Its url is the key for the loader's response info in both
     * bitmap callbacks, which return early while it is null.
     */
    private ImageLoader.ImageRequest imageRequest;
    private ItemObject itemObject;
    /**
     * Time of the last ACTION_DOWN inside an edge zone; a release within 500 ms of it counts as a
     * page-turn tap.
     */
    private long lastTapTime;
    /**
     * Set false on ACTION_DOWN and true on ACTION_UP or ACTION_CANCEL, but only for events inside
     * an edge zone.
     */
    private boolean tapReleased;
    FrameLayout pagerContainer;
    /**
     * Becomes true after the first failed load of the largest image and is never reset, so this
     * page uses the regular image from then on.
     */
    private boolean fallbackUsed;
    /**
     * Pager index of this page, sent as the only entry of the export list in onMenuItemClick.
     */
    private int position;
    private String currentImagePath;
    /**
     * loadImage registers this listener on the loader instance, so it hears failures for any
     * page's request. A failure is handled only when its URI contains this page's source. The
     * first failure while the largest image is wanted posts a toast and a reload that sets
     * fallbackUsed first; any other failure posts an error toast. Both run on the main looper
     * after a short delay.
     */
    com.squareup.picasso.Picasso.Listener loadListener = new com.squareup.picasso.Picasso.Listener() {
        @Override
        public void onImageLoadFailed(com.squareup.picasso.Picasso picasso, Uri uri, Exception e) {
            if (getContext() == null) {
                return;
            }
            GalleryFragment gallery = getGallery();
            if (gallery == null) {
                return;
            }

            String sourceURL = getImageSource();
            String url = uri.toString();
            // Outside favorites the source is compared in URL-encoded form, inside favorites as
            // the plain file path. A URI that does not contain it belongs to another page's
            // request and is ignored.
            if (!gallery.getState().showingFavorites) {
                sourceURL = StreamUtils.urlEncode(getImageSource());
            }
            if (!url.contains(sourceURL)) {
                return;
            }

            if (shouldUseLargestImage() && !fallbackUsed) {
                // Retry once with the smaller image
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.load_failed_trying_smaller_image, Toast.LENGTH_SHORT)
                                .show();
                        // Set before loadImage so shouldUseLargestImage answers false and the
                        // reload, dimensions and source all switch to the regular image. A second
                        // failure then reaches the error branch instead of retrying again.
                        fallbackUsed = true;
                        loadImage();
                    }
                }, 10);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String msg = PhotoPageFragment.this.getString(R.string.get_image_error);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }, 100);
            }
        }
    };

    /**
     * Stores the zoom toggle in the private "photoviewfragment" preferences under "zoom_mode".
     * isZoomMode reads the same key with false as default, so every page shares the setting and it
     * survives restarts.
     */
    public static void saveZoomMode(Context context, boolean val) {
        context.getSharedPreferences("photoviewfragment", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("zoom_mode", val)
                .apply();
    }

    /**
     * Fills the pager's details widgets from this page's item when enableWidgets is true, and
     * calls loadImage when loadImage is true; both happen only while the pager fragment can be
     * found with an activity. In zoom mode the panel is emptied instead: the sub header is
     * detached and the header and ad are hidden. The popup menu and panel belong to the pager, so
     * each call rebinds them to this page's itemObject and the page that calls last owns them.
     */
    private void updateDetailsPanel(boolean enableWidgets, boolean loadImage) {
        if (getActivity() == null) {
            return;
        }
        final PhotoViewFragment photoViewFragment = (PhotoViewFragment)
                getActivity().getSupportFragmentManager().findFragmentByTag(
                        PhotoViewFragment.getFragmentName());
        boolean zoomModeEnabled = PhotoPageFragment.isZoomMode(getContext());
        // Returns before touching any view when the pager exists but its own getActivity() or this page's
        // getActivity() is null.
        if (photoViewFragment != null && (getActivity() == null || photoViewFragment.getActivity() == null)) {
            return;
        }
        if (photoViewFragment != null) {
            if (enableWidgets) {
                if (zoomModeEnabled) {
                    // The parent checks make detaching and attaching idempotent, because adding a
                    // view that already has a parent would throw.
                    if (photoViewFragment.subHeader.getParent() != null) {
                        photoViewFragment.header.removeView(photoViewFragment.subHeader);
                        photoViewFragment.header.setVisibility(View.GONE);
                    }
                    photoViewFragment.adView.setVisibility(View.GONE);
                } else {
                    // Opens the home page of the site that matches the item's class; for any other
                    // class the intent carries no data.
                    photoViewFragment.logoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);

                            if (itemObject instanceof OpenClipartItemObject) {
                                intent.setData(Uri.parse("https://openclipart.org/"));
                            } else if (itemObject instanceof PixabayItemObject) {
                                intent.setData(Uri.parse("https://pixabay.com"));
                            } else if (itemObject instanceof UnsplashImage) {
                                intent.setData(Uri.parse(
                                        "https://unsplash.com?utm_source=freepics&utm_medium=referral&utm_campaign=api-credit"));
                            }
                            startActivity(intent);
                        }
                    });
                    if (photoViewFragment.subHeader.getParent() == null) {
                        photoViewFragment.header.addView(photoViewFragment.subHeader);
                        photoViewFragment.header.setVisibility(View.VISIBLE);
                    }
                    if (itemObject.hasName()) {
                        photoViewFragment.imageNameView.setVisibility(View.VISIBLE);
                        photoViewFragment.imageNameView.setText(itemObject.getName());
                    } else {
                        photoViewFragment.imageNameView.setVisibility(View.GONE);
                    }
                    // The author is shown as an HTML link to the profile page, and
                    // LinkMovementMethod is what makes that link respond to taps.
                    if (!TextUtils.isEmpty(itemObject.getUser())) {
                        photoViewFragment.imageAuthorView.setVisibility(View.VISIBLE);
                        photoViewFragment.imageAuthorView.setText(StreamUtils.fromHtml(
                                        "<a href=\"" + itemObject.getUserProfileLink() + "\">" + itemObject.getUser() + "</a>"));
                        photoViewFragment.imageAuthorView.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        photoViewFragment.imageAuthorView.setVisibility(View.GONE);
                    }
                    // The ad is shown again here only when AppConfig.CacheEnabled is false; in
                    // zoom mode the branch above hides it.
                    if (!AppConfig.CacheEnabled) {
                        photoViewFragment.adView.setVisibility(View.VISIBLE);
                    }

                    final Menu menu = photoViewFragment.popupMenu.getMenu();
                    MenuItem moreFromUser = menu.findItem(R.id.more_from_this_user);
                    moreFromUser.setTitle(getString(
                            R.string.show_more_from_user, itemObject.getUser()).toString());
                    // Without a user query the item is disabled; otherwise the query is handed to
                    // the pager's tags listener exactly as a tapped tag would be.
                    if (TextUtils.isEmpty(itemObject.getUserPhotosQuery())) {
                        moreFromUser.setEnabled(false);
                    } else {
                        moreFromUser.setEnabled(true);
                        moreFromUser.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                photoViewFragment.tagsListener.onTagClick(
                                        itemObject.getUserPhotosQuery());
                                return false;
                            }
                        });
                    }

                    menu.findItem(R.id.user_profile)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setData(Uri.parse(itemObject.getUserProfileLink()));
                                    startActivity(intent);
                                    return false;
                                }
                            });
                    menu.findItem(R.id.web_link)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setData(Uri.parse(itemObject.getWebUrl()));
                                    startActivity(intent);
                                    return false;
                                }
                            });
                    // Disabled where the platform reports that wallpapers are unsupported (API 23
                    // and up) or that the current user may not set them (API 24 and up); earlier
                    // versions leave it enabled.
                    MenuItem setAsWallpaper = menu.findItem(R.id.set_as_walpaper);
                    WallpaperManager wm = WallpaperManager.getInstance(getContext());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !wm.isWallpaperSupported()) {
                        setAsWallpaper.setEnabled(false);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !wm.isSetWallpaperAllowed()) {
                        setAsWallpaper.setEnabled(false);
                    }

                    setAsWallpaper.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // On API 19 and up, WallpaperTask saves the current view to a cache
                            // file and opens the system crop screen. Older versions set the view's
                            // drawing cache directly; an IOException there is logged and no toast
                            // is shown.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                WallpaperTask wallpaperTask = new WallpaperTask(PhotoPageFragment.this);
                                wallpaperTask.execute();
                            } else {
                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
                                imageView.buildDrawingCache();
                                Bitmap bitmap = imageView.getDrawingCache();

                                try {
                                    wallpaperManager.setBitmap(bitmap);
                                } catch (IOException e) {
                                    Crashlytics.logException(e);
                                    return false;
                                }
                                Toast.makeText(getContext(), R.string.set_as_wallpaper_ok, Toast.LENGTH_LONG).show();
                            }
                            return false;
                        }
                    });

                    menu.findItem(R.id.view_details)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Builds a small HTML page for the dialog. Dimensions and size
                                    // follow shouldUseLargestImage, so after a fallback they
                                    // describe the regular image. For example, a 1920 by 1080
                                    // image prints as 1920, a cross sign and 1080, and fileSize is
                                    // formatted by DimenUtil into a value and a unit. Likes and
                                    // downloads are added only outside favorites, and downloads
                                    // are left out when the item reports -1.
                                    StringBuilder res = new StringBuilder();
                                    res.append("<html>");
                                    res.append("<body>");
                                    if (!TextUtils.isEmpty(itemObject.getName())) {
                                        res.append("<b>"
                                                + getContext().getString(R.string.details_name) + ":</b>&nbsp;"
                                                + itemObject.getName() + "<br/>");
                                    }
                                    int[] imageDimensions = getImageDimensions();
                                    res.append("<b>"
                                            + getContext().getString(R.string.details_dimensions) + ":</b>&nbsp;"
                                            + imageDimensions[0] + "\u2715" + imageDimensions[1] + "<br/>");
                                    String[] imageFileSize = getImageFileSize();
                                    res.append("<b>"
                                            + getContext().getString(R.string.details_image_size) + ":</b>&nbsp;"
                                            + imageFileSize[0] + "&nbsp;" + imageFileSize[1]
                                            + "<br/>");

                                    if (!getGallery().getState().showingFavorites) {
                                        int likes = itemObject.getTotalFavorites();
                                        res.append("<b>"
                                                + getContext().getString(R.string.details_image_likes) + ":</b>&nbsp;"
                                                + likes + "<br/>");

                                        int totalDownloads = itemObject.getTotalDownloads();
                                        if (totalDownloads != -1) {
                                            res.append("<b>"
                                                    + getContext().getString(R.string.details_image_downloads) + ":</b>&nbsp;"
                                                    + totalDownloads);
                                        }
                                    }
                                    res.append("</body>");
                                    res.append("</html>");

                                    Spanned str = StreamUtils.fromHtml(res.toString());
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext()).setTitle(R.string.image_details).setPositiveButton(android.R.string.ok, null).setMessage(
                                            str);
                                    builder.create().show();
                                    return false;
                                }
                            });

                    // Share and export are handled by this fragment's onMenuItemClick, which
                    // queues an export for this page's position.
                    MenuItem share = menu.findItem(R.id.share);
                    MenuItem export = menu.findItem(R.id.export);

                    share.setOnMenuItemClickListener(PhotoPageFragment.this);
                    export.setOnMenuItemClickListener(PhotoPageFragment.this);

                    // Each tag is wrapped together with its index. A TreeSet keeps only one of any
                    // entries that compare equal, so ordering and any dropped duplicates follow
                    // ImageEntry's compareTo.
                    TreeSet<ImageEntry> imageEntries = new TreeSet<>();
                    for (int i = 0; i < itemObject.getTags().size(); i++) {
                        imageEntries.add(new ImageEntry(itemObject.getTags().get(i)
                                , i));
                    }
                    photoViewFragment.tagsView.setTags(imageEntries);

                    if (itemObject instanceof OpenClipartItemObject) {
                        photoViewFragment.logoView.setImageResource(R.drawable.openclipart_logo);
                    } else if (itemObject instanceof PixabayItemObject) {
                        photoViewFragment.logoView.setImageResource(R.drawable.pixabay_logo1);
                    } else if (itemObject instanceof UnsplashImage) {
                        photoViewFragment.logoView.setImageResource(R.drawable.unsplash_logo);
                    }

                    // The listed flag shows whether the gallery's queue holds this item, and the
                    // favorite box whether the favorites store knows its id. Both are skipped when
                    // there is no gallery.
                    GalleryFragment fragment = getGallery();

                    if (photoViewFragment != null && fragment != null) {
                        if (fragment.getState().queue.findByItemObject(this.itemObject) != null) {
                            photoViewFragment.setItemListed(true);
                        } else {
                            photoViewFragment.setItemListed(false);
                        }

                        if (fragment.favoritesStore.isFavorite(itemObject.getId())) {
                            photoViewFragment.favoriteCheckBox.setChecked(true);
                        } else {
                            photoViewFragment.favoriteCheckBox.setChecked(false);
                        }
                    }

                }
            }

            // The image load does not depend on enableWidgets, so an off-screen page still loads
            // while leaving the panel alone.
            if (loadImage) {
                loadImage();
            }
        }
    }

    /**
     * Hides the system bars after 100 ms on the main thread. Below API 16 it uses the window
     * fullscreen flag; otherwise it ORs the immersive flags into the decor view's current
     * visibility, so bits already set stay set. The runnable dereferences getActivity(), so the
     * page must still be attached when it runs.
     */
    private void enterFullscreen() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getActivity().getWindow()
                            .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    int flags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
                    flags |= getImmersiveFlags();
                    getActivity().getWindow().getDecorView()
                            .setSystemUiVisibility(flags);
                }
            }
        }, 100);

    }

    /**
     * Undoes enterFullscreen after the same delay. Below API 16 the setFlags mask clears the
     * fullscreen flag; otherwise the decor visibility is reset to SYSTEM_UI_FLAG_VISIBLE, which
     * clears every system UI flag, not just the immersive ones.
     */
    private void exitFullscreen() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getActivity().getWindow()
                            .setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getActivity().getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        }, 100);
    }

    /**
     * Same lookup as getGallery, without the target step. It returns null when the pager is
     * missing or detached, and this page's own activity must be non-null.
     */
    private PhotoViewFragment findPagerFragment() {
        PhotoViewFragment parent = (PhotoViewFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(PhotoViewFragment.getFragmentName());
        if (parent == null || parent.getActivity() == null) {
            return null;
        }
        return parent;
    }

    /**
     * Shows the spinner and picks a request. In favorites it is a file request for the local name
     * under files/favorites. Otherwise it is a proxy request when the item's API is downloadable
     * but AppConfig.ApiSettings reports it unavailable, carrying id, API name, key id and display
     * width; in every remaining case it is a plain URL request. The request is stored before
     * into(this), because the bitmap callbacks read it.
     */
    private void loadImage() {
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        ImageLoader imageLoader = ImageLoader.getInstance(imageView.getContext());

        imageLoader.addListener(loadListener);

        ImageLoader.ImageRequest imageRequest;
        boolean useLargestImage = shouldUseLargestImage();
        GalleryFragment galleryFragment = getGallery();
        if (galleryFragment != null && getGallery().getState().showingFavorites) {
            File directory = new File(getContext().getFilesDir(), "favorites");
            String imageName = useLargestImage ?
                    itemObject.getBiggestImageUrlLocal(true) :
                    itemObject.getImageUrlLocal(true);
            File f = new File(directory, imageName);
            currentImagePath = f.getAbsolutePath();

            imageRequest = imageLoader.buildFileRequest(f.getAbsolutePath());
        } else {
            boolean useProxy = itemObject.getApiType().isDownloadable() &&
                    !AppConfig.ApiSettings.isApiAvailable(getActivity(), itemObject.getApiType());

            String imageUrl = getImageSource();
            currentImagePath = imageUrl;
            int itemWidth = getImageDimensions()[0];
            if (useProxy) {
                imageRequest = imageLoader.buildPixabayRequest(itemObject.getId(), itemObject.getApiType().getApiName(),
                        itemObject.getApiKeyId(), itemWidth, imageUrl);
            } else {
                imageRequest = imageLoader.buildRegularRequest(imageUrl);
            }
        }
        this.imageRequest = imageRequest;
        // This page is passed as the request target. Its onBitmapLoaded and onBitmapFailed overrides
        // below receive the outcome.
        this.imageRequest.creator.into(this);
    }

    private boolean shouldUseLargestImage() {
        // After a fallback this page never asks for the largest image again. Source, dimensions,
        // file size and retries all then refer to the regular image. The preference defaults to
        // AppConfig.FeatureFlags.useLargestImageDefault.
        if (fallbackUsed) {
            return false;
        }
        // The page's own context is read, so this also works without a gallery (standalone viewer).
        return PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .getBoolean(getContext().getString(R.string.preference_use_largest_in_image_view),
                        AppConfig.FeatureFlags.useLargestImageDefault);
    }

    /**
     * Returns width and height of whichever image shouldUseLargestImage selects. loadImage sends
     * the width with proxy requests, and the details dialog prints both values.
     */
    private int[] getImageDimensions() {
        boolean useLargestImage = shouldUseLargestImage();
        int imageWidth = useLargestImage ? itemObject.getBiggestImageWidth() : itemObject.getImageUrlWidth();
        int imageHeight = useLargestImage ? itemObject.getBiggestImageHeight() : itemObject.getImageUrlHeight();
        return new int[]{imageWidth, imageHeight};
    }

    /**
     * In favorites mode this yields the absolute path under files/favorites and also records it in
     * currentImagePath; otherwise it yields the biggest or the regular remote URL. loadListener
     * compares failed URIs against this value.
     */
    private String getImageSource() {
        if (getGallery() != null && getGallery().getState().showingFavorites) {
            File directory = new File(getContext().getFilesDir(), "favorites");
            boolean useLargestImage = shouldUseLargestImage();
            String imageName = useLargestImage ?
                    itemObject.getBiggestImageUrlLocal(true) :
                    itemObject.getImageUrlLocal(true);

            File f = new File(directory, imageName);
            currentImagePath = f.getAbsolutePath();
            return currentImagePath;
        } else {
            return shouldUseLargestImage() ?
                    itemObject.getBiggestImageUrl() :
                    itemObject.getImageUrl();
        }
    }

    /**
     * Returns the formatted size of the selected image. In favorites the local file's length is
     * read fresh and stored in fileSize, and a missing file gives 0 from File.length. Otherwise
     * the value left by the last onBitmapLoaded is used, which is 0 before any load or when no
     * response info was recorded.
     */
    private String[] getImageFileSize() {
        boolean useLargestImage = shouldUseLargestImage();
        if (getGallery() != null && getGallery().getState().showingFavorites) {
            File directory = new File(getContext().getFilesDir(), "favorites");
            String imageName = useLargestImage ?
                    itemObject.getBiggestImageUrlLocal(true) :
                    itemObject.getImageUrlLocal(true);
            File imageFile = new File(directory, imageName);
            fileSize = imageFile.length();
        }
        return DimenUtil.formatSize(fileSize, true);
    }

    /**
     * Returns null when the pager fragment is missing or its getActivity() is null, or when its getTargetFragment() yields
     * null. Callers must handle null.
     */
    private GalleryFragment getGallery() {
        PhotoViewFragment photoViewFragment = (PhotoViewFragment)
                getActivity().getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
        if (photoViewFragment == null || photoViewFragment.getActivity() == null) {
            return null;
        }
        // The gallery is the pager's target fragment; the cast requires that target to be a
        // GalleryFragment.
        GalleryFragment fragment = ((GalleryFragment)
                photoViewFragment.getTargetFragment());
        if (fragment == null) {
            return null;
        }
        return fragment;
    }

    /**
     * Sets the wallpaper on API 19 and up in three steps. onPreExecute captures the image view's
     * drawing cache on the UI thread, doInBackground writes it into the img_cache folder of the
     * cache directory, and onPostExecute passes the file name to startWallpaperCrop. The weak
     * reference lets the fragment be collected while the task runs, and the steps give up when it
     * is gone or no bitmap was captured.
     */
    private static class WallpaperTask extends AsyncTask<Void, Void, Boolean> {
        File tempFile;
        Bitmap bitmap;
        WeakReference<PhotoPageFragment> fragmentRef;
        String fileName;

        public WallpaperTask(PhotoPageFragment fragment) {
            this.fragmentRef = new WeakReference<PhotoPageFragment>(fragment);
        }

        /**
         * Returns false when the fragment is gone, no bitmap was captured, or creating the folder
         * or stream fails, which is logged. The file name embeds the current time in milliseconds,
         * for example wallpaper_12345.jpg, so repeated uses write new files; fileName is set here
         * before handleResult reads it.
         */
        protected Boolean saveBitmap(Void... params) {
            Uri originalUri = null;
            OutputStream fout = null;
            try {
                PhotoPageFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return false;
                }

                if (bitmap == null) {
                    return false;
                }

                File photo = new File(fragment.getContext().getCacheDir(),
                        "img_cache");
                photo.mkdirs();

                fileName = "wallpaper_" + System.currentTimeMillis() + ".jpg";
                tempFile = new File(photo, fileName);
                originalUri = Uri.fromFile(tempFile);
                fout = new FileOutputStream(tempFile);
            } catch (Exception e) {
                Crashlytics.logException(e);
                return false;
            }

            try {
                // A false result from compress is turned into an exception, so both kinds of
                // failure share the path that closes the stream and returns false.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout))
                    throw new IOException("wallpaper file not written");
                fout.flush();
                fout.close();
            } catch (Exception e) {
                try {
                    fout.close();
                } catch (IOException closeError) {
                }
                return false;
            }
            return true;
        }

        /**
         * Runs on the UI thread after the save. It starts the crop only when the save succeeded
         * and both the fragment and the bitmap are still present.
         */
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                return;
            }

            PhotoPageFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            if (bitmap == null) {
                return;
            }

            fragment.startWallpaperCrop(fileName);
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            return saveBitmap(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            handleResult(aBoolean);
        }

        /**
         * View access has to happen here on the UI thread, since doInBackground runs on a worker
         * thread. A null bitmap from the drawing cache makes the later steps stop.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PhotoPageFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.imageView.buildDrawingCache();
            bitmap = fragment.imageView.getDrawingCache();
        }
    }

    @TargetApi(19)
    private void startWallpaperCrop(String f) {
        try {
            Uri imageUri = Uri.parse("content://" + getContext().getPackageName() + ".files/cache/" + f);
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getContext());
            Intent cropAndSetWallpaperIntent = wallpaperManager.getCropAndSetWallpaperIntent(imageUri);
            cropAndSetWallpaperIntent.setDataAndType(imageUri, "image/*");
            startActivity(cropAndSetWallpaperIntent);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(getContext(), R.string.set_as_wallpaper_failed, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isZoomMode(Context context) {
        return context.getSharedPreferences("photoviewfragment", Context.MODE_PRIVATE)
                .getBoolean("zoom_mode", false);
    }

    /**
     * Combines low profile, hidden navigation, fullscreen and immersive sticky. The sticky flag
     * lets a swipe show the bars briefly without leaving immersive mode.
     */
    int getImmersiveFlags() {
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        return flags;
    }

    // Creates the page view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.photo_view_page, container, false);

        // Restores the item only when no setter call supplied one, so a fresh setItemObject wins
        // over saved state. Without an item the views below are never bound, and imageView and
        // progressBar stay null.
        if (savedInstanceState != null && itemObject == null && savedInstanceState.containsKey("item_object")) {
            itemObject = savedInstanceState.getParcelable("item_object");
        }

        if (itemObject != null) {
            imageView = rootView.findViewById(R.id.imageView);
            imageView.setMinimumDpi(80);
            imageView.setDoubleTapZoomDpi(160);
            pagerContainer = rootView.findViewById(R.id.content_photo_view_pager);
            imageView.setOnTouchListener(new View.OnTouchListener() {

                // A quick tap near the left or right edge switches to the previous or next page
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Each edge zone is 20% of the view width. For width 1000, negBorder is 200,
                    // so x below 200 is left and x above 800 is right. Zoomed images and taps in
                    // the middle fall through to the image view. A release or cancel within 500 ms
                    // of the down turns the page. With 5 pages, a right tap on position 4 or a
                    // left tap on position 0 shows a toast instead.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                        if (imageView.isZoomMode()) {
                            return false;
                        }

                        int width = v.getWidth();

                        int x = (int) event.getX();
                        int negBorder = (int) (width * 20 / 100.0f);

                        boolean left = x < negBorder;
                        boolean right = x > width - negBorder;

                        if (!left && !right) {
                            return false;
                        }

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            lastTapTime = System.currentTimeMillis();
                            tapReleased = false;
                        }

                        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                            tapReleased = true;
                        }

                        // The event is consumed only when the page actually changes; every other
                        // case returns false, so the image view still handles the event.
                        if (tapReleased && System.currentTimeMillis() - lastTapTime < 500) {
                            PhotoViewFragment pager = findPagerFragment();
                            if (pager == null) {
                                return false;
                            }

                            int currentPage = pager.getCurrentPosition();
                            int targetPosition = currentPage + (right ? 1 : left ? -1 : 0);
                            if (left && currentPage == 0) {
                                Toast.makeText(v.getContext(), getString(R.string.this_is_first_image), Toast.LENGTH_LONG).show();
                                return false;
                            }
                            int totalSize = pager.getAdapter().getCount();
                            if (right && currentPage >= totalSize - 1) {
                                Toast.makeText(v.getContext(), getString(R.string.no_more_images_available), Toast.LENGTH_LONG).show();
                                return false;
                            }

                            pager.setPage(targetPosition, true);

                            return true;
                        }
                    }
                    return false;
                }
            });
            // Saves the new zoom state, switches fullscreen, and refreshes the panel without
            // reloading. It then brings every other created page to the same state: maximum scale
            // with zoom mode on, or minimum scale with zoom mode off, each keeping its current
            // center. Pages not yet created or without an image view are skipped, and the cast
            // requires the adapter to hold only PhotoPageFragment instances.
            imageView.setOnDoubleTapHandler(new SubsamplingScaleImageView.OnDoubleTapHandler() {
                @Override
                public void onZoomModeChanged(boolean zoomEnabled) {
                    saveZoomMode(getContext(), zoomEnabled);
                    if (zoomEnabled) {
                        enterFullscreen();
                    } else {
                        exitFullscreen();
                    }
                    updateDetailsPanel(true, false);
                    PhotoViewFragment pager = findPagerFragment();
                    if (pager == null) {
                        return;
                    }

                    for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                        androidx.fragment.app.Fragment fragment = pager.getAdapter().getFragmentAt(i);
                        if (fragment == null) {
                            continue;
                        }
                        PhotoPageFragment other = (PhotoPageFragment) fragment;
                        if (other == PhotoPageFragment.this || other.imageView == null) {
                            continue;
                        }
                        if (zoomEnabled) {
                            other.imageView.setScaleAndCenter(other.imageView.getMaxScale(),
                                    other.imageView.getCenter());
                            other.imageView.setZoomMode(true, true);
                        } else {
                            other.imageView.setScaleAndCenter(other.imageView.getMinScale(),
                                    other.imageView.getCenter());
                            other.imageView.setZoomMode(false, true);
                        }
                    }
                }
            });
            progressBar = rootView.findViewById(R.id.progress);
        }

        // The panel is filled only if the page is already visible. The image load is still
        // triggered whenever the pager fragment is found. A page without an item has neither.
        if (itemObject != null)
            updateDetailsPanel(userVisible, true);
        return rootView;
    }

    // Called when the bitmap has been loaded
    @Override
    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
        // Ignores results that arrive after the page detached or before a request exists. The
        // loader's response info for the request URL supplies fileSize and is removed after
        // reading, so each entry is used once.
        if (getContext() == null) {
            return;
        }
        if (imageRequest == null) {
            return;
        }

        if (imageRequest.url != null) {
            String cacheKey = imageRequest.url.toString();
            ImageLoader imageLoader = ImageLoader.getInstance(getContext());

            ImageLoader.ResponseInfo ri = imageLoader.getResponseInfo(getContext(), cacheKey);
            if (ri == null) {
                fileSize = 0;
            } else {
                fileSize = ri.getContentLength();
            }

            imageLoader.removeResponse(cacheKey);
        }

        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        // Both branches set the same image. Zoom mode also switches the view into zoom mode, so a
        // page loaded while zoom is on matches the others.
        boolean zoomMode = isZoomMode(getContext());
        if (zoomMode) {
            imageView.setImage(com.davemorrissey.labs.subscaleview.ImageSource
                    .cachedBitmap(bitmap));
            imageView.setZoomMode(true, true);
        } else {
            imageView.setImage(com.davemorrissey.labs.subscaleview.ImageSource
                    .cachedBitmap(bitmap));
        }
    }

    // Called when loading the bitmap failed; a rejected Pixabay link is fetched again
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // The spinner is hidden before any check, so it goes away even when nothing else is done.
        // Recovery is tried only for Pixabay items outside favorites.
        progressBar.setVisibility(View.GONE);
        if (getActivity() == null) {
            return;
        }
        if (imageRequest == null) {
            return;
        }

        if (itemObject.getApiType() != AppConfig.ApiType.Pixabay ||
                getGallery() == null) {
            return;
        }

        if (!getGallery().getState().showingFavorites) {
            ImageLoader imageLoader = ImageLoader.getInstance(getContext());
            String cacheKey = imageRequest.url.toString();

            // The response info is removed once read. Only a bad-request response leads to a
            // lookup of the item by id; after any other failure the page stays without an image.
            ImageLoader.ResponseInfo ri = imageLoader.getResponseInfo(getContext(), cacheKey);
            if (ri != null) {
                imageLoader.removeResponse(cacheKey);
            }

            if (ri != null && ri.isBadRequest) {
                Log.d(TAG, "RowController: regenerate");

                retrofit2.Call<ApiQueryResponse> call = PBWebServiceClient.getInstance().getService().queryImageById(
                        AppConfig.ApiSettings.getPixabayApiKey(getContext()),
                        "" + itemObject.getId());
                call.enqueue(new retrofit2.Callback<ApiQueryResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<ApiQueryResponse> call, retrofit2.Response<ApiQueryResponse> response) {
                        ApiQueryResponse body = response.body();
                        // Goes on only with exactly one hit. The new item replaces the old one in
                        // the gallery, and updateItem runs on a separate thread so it does not
                        // block the callback. This page then swaps its itemObject before posting a
                        // panel refresh with reload on the current looper, so the new image URLs
                        // are used.
                        if (body == null || body.getTotalHits() != 1) {
                            return;
                        }

                        final Hit hit = body.getHits().get(0);
                        final ItemObject newItem = new PixabayItemObject(hit, 0);
                        final GalleryFragment gallery = getGallery();

                        if (gallery == null) {
                            return;
                        }

                        gallery.replaceItem(itemObject, newItem);
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                gallery.updateItem(hit, 0);
                            }
                        });
                        thread.start();

                        itemObject = newItem;

                        Handler handler = new Handler(Looper.myLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateDetailsPanel(true, true);
                            }
                        }, 1);

                    }

                    @Override
                    public void onFailure(retrofit2.Call<ApiQueryResponse> call, Throwable t) {
                        Log.d(TAG, "RowController: regenerate failed!");
                    }
                });
            }
        }
    }

    /**
     * No placeholder is shown; the progress bar set by loadImage covers the time the load runs.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    /**
     * Must be called before the view is created, because onCreateView builds the image view only
     * when an item is present.
     */
    public void setItemObject(ItemObject itemObject) {
        this.itemObject = itemObject;
    }

    /**
     * Index that onMenuItemClick queues for share and export.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    // Saves the shown item with the instance state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the item only once a view exists. onCreateView restores it from the "item_object"
        // key when the page is recreated.
        super.onSaveInstanceState(outState);
        if (getView() == null) {
            return;
        }
        outState.putParcelable("item_object", itemObject);
    }

    // Called when the page becomes visible or hidden
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Records visibility. When the view exists, an image not yet shown gets the panel filled
        // and a load started, while a shown image gets the panel filled only and its scale reset
        // to the shared zoom state, using minimum scale when zoom is off. Before onCreateView only
        // the flag is stored, and onCreateView applies it.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            userVisible = true;

            if (imageView == null) {
                return;
            }

            if (!imageView.isReady()) {
                updateDetailsPanel(true, true);
            } else {
                updateDetailsPanel(true, false);
                boolean zoomMode = isZoomMode(getContext());
                if (zoomMode) {
                    imageView.setZoomMode(true, true);
                } else {
                    imageView.setScaleAndCenter(imageView.getMinScale(),
                            imageView.getCenter());
                    imageView.setZoomMode(false, true);
                }
            }
        } else {
            userVisible = false;
        }
    }

    /**
     * Share maps to Copy and export to ToFolder, and this page's single position is queued through
     * the gallery; without a gallery nothing happens. Every path returns false, so normal menu
     * handling continues.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.share ||
                item.getItemId() == R.id.export) {

            GalleryFragment galleryFragment = getGallery();
            if (galleryFragment == null) {
                return false;
            }

            MediaExportItem.ExportType exportType = MediaExportItem.ExportType.Unk;
            if (item.getItemId() == R.id.export) {
                exportType = MediaExportItem.ExportType.ToFolder;
            } else if (item.getItemId() == R.id.share) {
                exportType = MediaExportItem.ExportType.Copy;
            }

            ArrayList<Integer> positions = new ArrayList<>();
            positions.add(position);
            galleryFragment.addExportItems(positions, exportType, null);

            return false;
        }
        return false;
    }
}
