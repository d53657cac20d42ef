/*
 * Binds one gallery grid cell and handles input on it. bind sizes the image to the item's aspect
 * ratio and picks a source: a local favorites file, the thumbnail, the full image or a Pixabay
 * request. It loads the image through Picasso, and a failed load stored as a bad request triggers
 * a query by id that replaces the item in the owning fragment. In selection mode bindFavorite
 * shows the selection and favorite checkboxes, whose changes go to the adapter and to the
 * fragment's favorites. The fragment is held weakly, and bind, bindFavorite and onClick return
 * early once it is gone.
 */
package biz.lanverel.openimagegallery;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.percentlayout.widget.PercentFrameLayout;

import biz.lanverel.openimagegallery.Pixabay.PBWebServiceClient;
import biz.lanverel.openimagegallery.Pixabay.PixabayItemObject;
import biz.lanverel.openimagegallery.Pixabay.api.ApiQueryResponse;
import biz.lanverel.openimagegallery.Pixabay.api.Hit;
import biz.lanverel.openimagegallery.ui.SelectableAdapter;

import java.io.File;
import java.lang.ref.WeakReference;

public class RowController extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "r";
    /**
     * Touch state shared by onTouch and the runnables it posts: released stops a pending shrink or
     * long click, and scaled records that the shrink ran so that release plays the grow animation.
     */
    private boolean released = true;
    private boolean scaled = false;
    private long pressStartTime = 0;
    /**
     * Position recorded by the last bind and returned by getBoundPosition; the input handlers read
     * getAdapterPosition or getLayoutPosition instead.
     */
    private int position;
    private boolean bound;
    /**
     * Created on the first showProgress(true) and reused after that.
     */
    private ObjectAnimator loadingAnimator;
    /**
     * Weak, so a recycled holder does not keep a destroyed fragment alive.
     */
    private WeakReference<GalleryFragment> ownerRef;
    private SelectableAdapter listener;
    private CardView cardView;
    private TextView nameText;
    private ImageView imageView;
    private ImageView progressView;
    private CheckBox selectCheckBox;

    private View favProgLayout;
    private CheckBox favoriteCheck;
    private CheckBox favoriteStatic;
    private View favoriteStaticLayout;

    // handler that executes in the context of UI thread
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Wires the click, long-click and touch listeners to this holder and looks up the child views;
     * favoriteStatic is a checked, disabled box used only as a favorite marker.
     */
    public RowController(SelectableAdapter listener, View itemView, GalleryFragment owner) {
        super(itemView);
        this.ownerRef = new WeakReference<>(owner);
        this.listener = listener;
        itemView.setOnClickListener(this);
        itemView.setLongClickable(true);
        itemView.setOnLongClickListener(this);
        itemView.setOnTouchListener(this);

        nameText = itemView.findViewById(R.id.image_name);
        imageView = itemView.findViewById(R.id.imageview);
        
        favoriteStatic = itemView.findViewById(R.id.favorite_static);
        favoriteStaticLayout = itemView.findViewById(R.id.favorite_static_layout);
        favoriteStatic.setChecked(true);
        favoriteStatic.setEnabled(false);
        
        selectCheckBox = itemView.findViewById(R.id.cb);
        favoriteCheck = itemView.findViewById(R.id.favorite);
        favProgLayout = (FrameLayout) itemView.findViewById(R.id.fav_prog_layout);
        progressView = itemView.findViewById(R.id.progress);
        cardView = itemView.findViewById(R.id.card_view);
        // A view keeps one touch listener, so from Lollipop on this replaces the holder's own
        // onTouch, and taps arrive through the click and long-click listeners set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /* Show feedback animation by locating tapped point */
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View contentView = v.findViewById(R.id.row_content);
                    if (contentView == null) return false;
                    Drawable selectableItemBg = contentView.getBackground();
                    if (selectableItemBg != null) {
                        selectableItemBg.setHotspot(event.getX(), event.getY());
                    }
                    // Returning false lets the view's normal click handling still receive the
                    // event.
                    return false;
                }
            });
        }
        selectCheckBox.setOnCheckedChangeListener(this);
        favoriteCheck.setOnCheckedChangeListener(this);
    }

    public int getBoundPosition() {
        return position;
    }

    public boolean isBound() {
        return bound;
    }

    /**
     * Treats a visible spinner as the loading state, which showProgress(true) sets.
     */
    public boolean isLoading() {
        boolean visible = (progressView != null && progressView.getVisibility() == View.VISIBLE);
        return visible;
    }

    /**
     * Sets up the selection-mode controls, and bind calls it only while action mode is active. The
     * favorite box shows a spinner while the item is in the fragment's queue, is hidden while the
     * favorites list is shown, and otherwise shows the stored favorite state.
     */
    public void bindFavorite(int position, ItemObject item) {
        GalleryFragment owner = ownerRef.get();
        if (owner == null) return;

        if (item == null) return;
        
        favProgLayout.setVisibility(View.VISIBLE);
        selectCheckBox.setVisibility(View.VISIBLE);
        favoriteStatic.setVisibility(View.GONE);
        	favoriteStaticLayout.setVisibility(View.GONE);

			if (favoriteCheck != null) {
				if (owner.getState().queue.findByItemObject(item) != null && !owner.getState().showingFavorites) {
					showProgress(true);
				}
				else if (owner.getState().showingFavorites) {
					favoriteCheck.setVisibility(View.GONE);
				}
				else {
					showProgress(false);
					// The listener is detached while the state is set in code, or onCheckedChanged
					// would add or remove the favorite just from rebinding.
					favoriteCheck.setOnCheckedChangeListener(null);
					favoriteCheck.setChecked(owner.favoritesStore.isFavorite(item.getId()));
					favoriteCheck.setOnCheckedChangeListener(this);
				}
			}

			// Same guard for selection, so a check set in code does not call setSelected back into
			// the adapter.
			selectCheckBox.setOnCheckedChangeListener(null);
			selectCheckBox.setChecked(listener.isSelected(position));
			selectCheckBox.setOnCheckedChangeListener(this);

        // A non-null findExportItem result locks the selection box for this position.
        if (owner.findExportItem(position) != null) {
            selectCheckBox.setEnabled(false);
        }
        else {
            selectCheckBox.setEnabled(true);
        }
    }
    
    /**
     * Records the position, sets up the overlay controls for the current mode, and starts an
     * asynchronous Picasso load whose callback may replace the item. The name text is set before
     * the owner check, so it updates even when the fragment is gone.
     */
    public void bind(final ItemObject item, int position, int viewType, final Context context) {
		nameText.setText(item.getDebugName());
		ImageSelectionAdapter selectableListener = (ImageSelectionAdapter) this.listener;
		
		this.position = position;
		this.bound = true;
		final GalleryFragment owner = ownerRef.get();
		if (owner == null) return;
		
		if (selectableListener.isActionModeActive()) {
			bindFavorite(position, item);
		}
		else {
			if (favProgLayout != null) favProgLayout.setVisibility(View.GONE);
			if (selectCheckBox != null) selectCheckBox.setVisibility(View.GONE);
			if (favoriteCheck != null) favoriteCheck.setVisibility(View.GONE);
			
			if (progressView != null) progressView.setVisibility(View.GONE);
			if (nameText != null) nameText.setVisibility(View.GONE);
			
			// Outside selection mode the static marker shows only for favorites, and never while
			// the favorites list is displayed.
			if (owner.getState().showingFavorites || !owner.favoritesStore.isFavorite(item.getId())) {
				favoriteStatic.setVisibility(View.GONE);
				favoriteStaticLayout.setVisibility(View.GONE);
			}
			else {
				favoriteStatic.setVisibility(View.VISIBLE);
				favoriteStaticLayout.setVisibility(View.VISIBLE);
			}
		}
		
		PercentFrameLayout.LayoutParams params = (PercentFrameLayout.LayoutParams) imageView.getLayoutParams();
		// Thumbnail width over height: 150 x 100 gives 1.5.
		float aspect = (float) item.getThumbImageWidth() / (float) item.getThumbImageHeight();

		params.getPercentLayoutInfo().aspectRatio = aspect;
		// Height 0 lets PercentFrameLayout work it out from the width and aspectRatio.
		params.height = 0;  // ! needed
		imageView.setLayoutParams(params);
		
		ImageLoader imageLoader = ImageLoader.getInstance(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
		
		boolean largeThumbs = prefs.getBoolean(owner.getContext().getString(R.string.preference_use_high_quality_thumbs), AppConfig.FeatureFlags.highQualityThumbsDefault);
		int minImgWidth = GalleryFragment.getColumnWidth(owner.getContext(), owner.getSpanCount());
		// The full image is used only when a doubled thumbnail cannot fill the column: with a 300
		// px column, a 150 px thumbnail reaches 300 and is kept, while a 140 px one switches to
		// the full image.
		if (largeThumbs && (item.getThumbImageWidth() * 2f >= minImgWidth)) {
			// Thumbnail is large enough even at 2x scale
			largeThumbs = false;
		}
		
		ImageLoader.ImageRequest req = null;
		if (owner.getState().showingFavorites) {
			// Open local file!
			File favDir = new File(owner.getContext().getFilesDir(), "favorites");
			// Favorites are read from files under filesDir/favorites, by the local name of the
			// full image or of the thumbnail.
			String thumbUrl = (largeThumbs ? item.getImageUrlLocal(true) : item.getThumbImageUrlLocal(true));
			thumbUrl = new File(favDir, thumbUrl).getAbsolutePath();
			req = imageLoader.buildFileRequest(thumbUrl);
		}
		else {
			if (!largeThumbs) {
				Log.d(TAG, "RowController: thumb image: minImgWidth=" + minImgWidth + ", thumb width: " + item.getThumbImageWidth());
				String thumbUrl = item.getThumbImageUrl();
				req = imageLoader.buildRegularRequest(thumbUrl);
			}
			else {
				Log.d(TAG, "RowController: large image: minImgWidth=" + minImgWidth + ", thumb width: " + item.getThumbImageWidth());
				String thumbUrl = null;
				// For downloadable API types whose API is not available, the image comes through
				// buildPixabayRequest with the item's id, key and width instead of the stored url.
				boolean regenerateQueryId = 	(
												item.getApiType().isDownloadable()
													&& 
												!AppConfig.ApiSettings.isApiAvailable(owner.getContext(), item.getApiType())
												);

				if (regenerateQueryId) {
					req = imageLoader.buildPixabayRequest(item.getId(), item.getApiType().getApiName(), item.getApiKeyId(), item.getImageUrlWidth(), item.getImageUrl());
				}
				else {
					thumbUrl = item.getImageUrl();
					req = imageLoader.buildRegularRequest(thumbUrl);
				}
			}
		}
		
		// A background color of -1 means none, so the photo icon is used as placeholder.
		Drawable placeHolder = (item.getBackgroundColor() != -1 ? new ColorDrawable(item.getBackgroundColor()) : owner.getContext().getResources().getDrawable(R.drawable.ic_photo_white_24dp));

        // Resizes to the column width and a rounded height from the aspect ratio: width 300 and
        // aspect 1.5 give 300 / 1.5 + 0.5 = 200.5, cast to 200.
        com.squareup.picasso.RequestCreator picassoBuilder = req.creator.resize(minImgWidth, (int) ((float) minImgWidth / aspect + 0.5f)).centerCrop()
                .placeholder(placeHolder);
                
        final ImageLoader.ImageRequest finalReq = req;
        com.squareup.picasso.Callback cb = new com.squareup.picasso.Callback() {
        	@Override
        	public void onSuccess() {
				// A request with no url has no stored response to clear.
				if (finalReq.url == null) return;
		        String regurl = finalReq.url.toString();
        		// Drops the response info the loader kept for this url once the image is shown.
        		ImageLoader.getInstance(context).removeResponse(regurl);
        	}

        	@Override
        	public void onError() {
				if (finalReq.url == null) return;
				ImageLoader imageLoader = ImageLoader.getInstance(context);
				String regurl = finalReq.url.toString();
				// Only a stored response marked as a bad request leads to a new query; other
				// failures just clear the stored info.
				ImageLoader.ResponseInfo response = imageLoader.getResponseInfo(context, regurl);

				if (response != null) {
					imageLoader.removeResponse(regurl);
				}

				if (response != null && response.isBadRequest) {
					Log.d(TAG, "RowController: regenerate");

					// Query the item again by its id
					PBWebServiceClient.getInstance().getService().queryImageById(AppConfig.ApiSettings.getPixabayApiKey(context), "" + item.getId())
					.enqueue(new retrofit2.Callback<ApiQueryResponse>() {
						@Override
						public void onResponse(retrofit2.Call<ApiQueryResponse> call, retrofit2.Response<ApiQueryResponse> response) {
							ApiQueryResponse queryResponse = response.body();
							// The item is replaced only when the query returns exactly one hit;
							// any other response changes nothing.
							if (queryResponse != null && queryResponse.getTotalHits() == 1) {
								// Should be only one
								final Hit hit = queryResponse.getHits().get(0);
								final PixabayItemObject updatedItem = new PixabayItemObject(hit, 0);
								if (owner != null) {
									owner.replaceItem(item, updatedItem);
									// updateItem runs on a new thread, while replaceItem runs
									// in the callback itself.
									new Thread(new Runnable() {
										public void run() {
											owner.updateItem(hit, 0);
										}
									}).start();
								}
							}
						}

						@Override
						public void onFailure(retrofit2.Call<ApiQueryResponse> call, Throwable t) {
							Log.d(TAG, "RowController: regenerate failed!");
						}
					});
				}
        	}
        };

        // With borders on, the image gets a 2 dp border in the item's API color and 1 dp corners.
        boolean showBorders = prefs.getBoolean(owner.getContext().getString(R.string.preference_show_distinct_color_image_borders), AppConfig.FeatureFlags.distinctColorBordersDefault);
	    if (showBorders) {
	        int color = context.getResources().getColor(item.getApiType().getColorResId());
	        picassoBuilder
	        .transform(new com.makeramen.roundedimageview.RoundedTransformationBuilder()
	                .borderColor(color)
	                .borderWidthDp(2f)
	                .cornerRadiusDp(1f)
	                .oval(false)
	                .build()
	        )
	        .into(imageView, cb);
        } else {
        	picassoBuilder.into(imageView, cb);
        }
    }

    /**
     * Swaps the favorite box for a spinner that animates the background RotateDrawable's level
     * from 0 to 10000 once per second, repeating; the background must be a RotateDrawable or the
     * cast fails. Hiding cancels the animator and brings the box back.
     */
    protected void showProgress(boolean show) {
    	if (show) {
    		favoriteCheck.setVisibility(View.GONE);
    		progressView.setVisibility(View.VISIBLE);
			RotateDrawable rot = (RotateDrawable) progressView.getBackground();
    		if (loadingAnimator == null) {
				loadingAnimator = ObjectAnimator.ofInt(rot, "level", 0, 10000);
				loadingAnimator.setDuration(1000);
				loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			}
			loadingAnimator.start();
        } else {
			if (loadingAnimator != null) loadingAnimator.cancel();
			progressView.setVisibility(View.GONE);
        	favoriteCheck.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Uses the adapter position at the time of the change, not the position stored by bind.
		if (buttonView == selectCheckBox) {
			listener.setSelected(getAdapterPosition(), isChecked);
		}
		
		if (buttonView == favoriteCheck) {
			final GalleryFragment owner = ownerRef.get();
			if (owner == null || owner.isDetailShown()) return;
			
			final ItemObject item = owner.getState().items.get(getAdapterPosition());
			// Works as a toggle on the stored state, not on isChecked; adding shows the spinner
			// until the row is bound again.
			if (owner.favoritesStore.isFavorite(item.getId())) {
				// Already a favorite: remove it
				owner.removeFromFavorites(item);
			}
			else {
				showProgress(true);
				owner.addToFavorites(item);	
			}
		}
	}

    @Override
    public void onClick(final View view) {
		final GalleryFragment owner = ownerRef.get();
		// Taps are ignored while the list is empty or a detail view is already shown, so viewers
		// do not stack.
		if (owner == null || owner.isListEmpty() || owner.isDetailShown()) {
			return;
		}
		
		owner.hideKeyboardAndFocusList();
		
		final Context context = view.getContext();
		PhotoViewFragment photoViewFragment = PhotoViewFragment.newInstance(getLayoutPosition());
		photoViewFragment.setTargetFragment(owner, 3008);
		owner.getActivity().getSupportFragmentManager().beginTransaction()
        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
        .add(R.id.fragment_container, photoViewFragment, PhotoViewFragment.getFragmentName())
        .addToBackStack(PhotoViewFragment.getFragmentName())
        .commit();
	}

    @Override
    public boolean onLongClick(View view) {
		((ImageSelectionAdapter) listener).startSelection(getAdapterPosition());
        return true;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressStartTime = System.currentTimeMillis();
            released = false;
            scaled = false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Scale down animation
            final int   DURATION                    = 250;  // 100 = Too fast for user to realize what has happened
            final float SCALE_DOWN_SIZE             = 0.9f; // 0.9 = shrinks to 90%
            final float PIVOT_X                     = 0.5f; // 0.5 = middle of the view
            final float PIVOT_Y                     = 0.5f;
            final int   START_DELAY_MILIS = 200;

            // Create a shrink anim:
            final ScaleAnimation shrink = new ScaleAnimation(1.0f, SCALE_DOWN_SIZE, 1.0f, SCALE_DOWN_SIZE, Animation.RELATIVE_TO_SELF, PIVOT_X, Animation.RELATIVE_TO_SELF, PIVOT_Y);

            // Animation duration:
            shrink.setDuration(DURATION);

            // Animation behavior after finished:
            shrink.setFillAfter(true);

            // Run the animation after a delay:
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        scaled = true;
                        // Start animation:
                        view.startAnimation(shrink);
                    }
                }
            }, START_DELAY_MILIS);

            // Clears earlier long-click runnables before posting the new one.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        onLongClick(view);
                    }
                }
            }, 750);
            // Consuming the press keeps the view's own click handling from running; clicks come
            // from the timing check on release.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            released = true;
            // Release.
            mainHandler.removeCallbacksAndMessages(null);

            // The grow animation plays only if the shrink started.
            if (scaled) {
                // Scale up! reset to initial state.
                if (view.getAnimation() != null) {
                    view.getAnimation().cancel();
                }

                final int   DURATION                    = 250;  // 100 = Too fast for user to realize what has happened
                final float SCALE_DOWN_SIZE             = 0.9f; // 0.9 = shrinks to 90%
                final float PIVOT_X                     = 0.5f; // 0.5 = middle of the view
                final float PIVOT_Y                     = 0.5f;

                final ScaleAnimation grow = new ScaleAnimation(SCALE_DOWN_SIZE, 1.0f, SCALE_DOWN_SIZE, 1.0f, Animation.RELATIVE_TO_SELF, PIVOT_X, Animation.RELATIVE_TO_SELF, PIVOT_Y);

                // Animation duration:
                grow.setDuration(DURATION);

                // Animation behavior after finished:
                grow.setFillAfter(true);

                // Play animation.
                view.startAnimation(grow);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                long dt = System.currentTimeMillis() - pressStartTime;
                // Presses of 50 ms or less count as neither a click nor a long click.
                if (dt > 50 && dt < 750) {
                    onClick(view);
                }
            }
            return true;
        }
        return false;
    }
}
