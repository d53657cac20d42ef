/*
 * Shows a full-screen swipeable pager of photos, each page a PhotoPageFragment built by
 * PhotoPagerAdapter. The photos come from the argument list or, when none was passed, from the
 * target GalleryFragment's state items. Favorite changes, tag clicks and back navigation are sent
 * to that gallery: returnResult either calls its onActivityResult and pops the back stack, or
 * finishes the activity with the result. A local broadcast receiver, registered in onResume and
 * unregistered in onPause, stops the favorite spinner when a favorites export finishes. The ad
 * view is paused, resumed and destroyed with the fragment.
 */
package biz.lanverel.openimagegallery;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import biz.lanverel.openimagegallery.ui.AdLoader;
import biz.lanverel.openimagegallery.ui.TagsTextView;

import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoViewFragment extends Fragment {

	/**
	 * Prefixed with PhotoViewActivity's name; the same keys are used for arguments, saved state
	 * and result extras.
	 */
	public static final String imageObjsKey = PhotoViewActivity.class.getSimpleName() + "image_objs";
	public static final String imageItemKey = PhotoViewActivity.class.getSimpleName() + "image_item";
	public static final String searchTagKey = PhotoViewActivity.class.getSimpleName() + "search_tag";
	public static final String lastViewedItemKey = PhotoViewActivity.class.getSimpleName() + "last_viewed_item";
	public static final String wasItemRemovedKey = PhotoViewActivity.class.getSimpleName() + "was_item_removed";

	private static final String TAG = PhotoViewFragment.class.getSimpleName();

	protected ViewPager pager;
	protected ImageButton moreButton;
	protected CheckBox favoriteCheckBox;
	protected ImageView progressView;
	protected LinearLayout gridLayout;
	protected TextView imageNameView, imageAuthorView;
	protected LinearLayout header, subHeader;
	protected TagsTextView tagsView;
	protected List<ItemObject> images;
	/**
	 * Kept in step with the visible page by setPrimaryItem, so favorite actions apply to the page
	 * on screen.
	 */
	protected int position;
    protected PopupMenu popupMenu;
	protected ImageView logoView;
	protected LinearLayout topBar;
	protected AdView adView;
	protected ObjectAnimator progressAnimator;
	/**
	 * Saved in onSaveInstanceState and restored in onCreateView, so a removal made before a
	 * configuration change is still reported by goBack.
	 */
	protected boolean wasItemRemoved;

	PhotoPagerAdapter adapter;

	public static class PhotoPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

		/**
		 * Maps each live page's position to its fragment; filled by instantiateItem, emptied by
		 * destroyItem, and re-keyed by removeImageAt.
		 */
		HashMap<Integer, Fragment> fragments = new HashMap<>();
		WeakReference<PhotoViewFragment> hostRef;

		public PhotoPagerAdapter(androidx.fragment.app.FragmentManager fm, PhotoViewFragment host) {
			super(fm);

			hostRef = new WeakReference<>(host);
		}

		/**
		 * A tracked page keeps its mapped position; any other page gets POSITION_NONE, so
		 * notifyDataSetChanged destroys it. Example: after removing position 2, the page once at 3
		 * is mapped to 2 and reports 2.
		 */
		@Override
		public int getItemPosition(Object object) {
			int position = -1;
			for(Map.Entry<Integer, Fragment> entry : fragments.entrySet()) {
				if(entry.getValue() == object) {
					position = entry.getKey();
				}
			}
			if(position != -1)
				return position;
			else
				return POSITION_NONE;
		}

		/**
		 * Without an argument list the item is read from the gallery's state, and the gallery's
		 * current position is moved to this page; if the host fragment has been collected, the
		 * page gets only its position.
		 */
		@Override
		public Fragment getItem(int position) {
			PhotoPageFragment f = new PhotoPageFragment();
			PhotoViewFragment host = hostRef.get();
			if(host != null) {
				if(host.images == null) {
					if(host.getTargetFragment() == null) {
						// Neither an argument list nor a target gallery means there is nothing to
						// page through.
						throw new InvalidParameterException();
					}

					GalleryFragment parent = (GalleryFragment) host.getTargetFragment();
					f.setItemObject(parent.getState().items.get(position));
					parent.setCurrentPosition(position);
				}
				else
					f.setItemObject(host.images.get(position));
			}

			f.setPosition(position);
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, f);
			return f;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		/**
		 * Reports 0 once the host is gone, which leaves the pager empty.
		 */
		@Override
		public int getCount() {
			PhotoViewFragment host = hostRef.get();
			if(host == null)
				return 0;

			List<ItemObject> objs;
			if(host.images == null) {
				if(host.getTargetFragment() == null) {
					throw new InvalidParameterException();
				}

				GalleryFragment parent = (GalleryFragment) host.getTargetFragment();
				objs = parent.getState().items;
			}
			else
				objs = host.images;

			return objs.size();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			PhotoViewFragment host = hostRef.get();
			if(host != null) {
				host.position = position;
			}
			super.setPrimaryItem(container, position, object);
		}

		public Fragment getFragmentAt(int position) {
			return fragments.get(position);
		}
	}

	/**
	 * Used when the caller owns its own list; the single-argument variant makes onCreateView page
	 * through the gallery's items.
	 */
	public static PhotoViewFragment newInstance(ArrayList<ItemObject> images, int position) {
		PhotoViewFragment f = new PhotoViewFragment();
		Bundle args = new Bundle();

		args.putParcelableArrayList(imageObjsKey, images);
		args.putInt(imageItemKey, position);

		f.setArguments(args);

		return f;
	}

	public static String getFragmentName() {
		return "" + PhotoViewFragment.class.getSimpleName();
	}

	public static PhotoViewFragment newInstance(int position) {
		PhotoViewFragment f = new PhotoViewFragment();
		Bundle args = new Bundle();

		args.putInt(imageItemKey, position);

		f.setArguments(args);

		return f;
	}

	/**
	 * Removing a favorite while favorites are shown also removes the page, so it asks first.
	 * Adding starts the spinner, which the download broadcast or setItemListed later stops.
	 */
	private void onFavoriteClick() {
		final ItemObject item = images.get(position);
		Fragment parent = getTargetFragment();
		if(parent == null || !(parent instanceof GalleryFragment))
			return;
		final GalleryFragment gallery = (GalleryFragment) parent;

		if(gallery.favoritesStore.isFavorite(item.getId())) {
			if (gallery.getState().showingFavorites) {
				Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(gallery.getContext()).setTitle(R.string.question).setMessage(R.string.remove_confirm_favorites).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The click has already unchecked the box, so cancelling has to re-check
						// it.
						favoriteCheckBox.setChecked(true);
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						toggleFavorite();
					}
				}).create();
				dialog.show();
			}
			else
				toggleFavorite();
		}
		else {
			showProgress(true);
			gallery.addToFavorites(item);
		}
	}

	/**
	 * In the favorites view the current page is dropped as well, and once no pages remain the
	 * fragment returns to the caller.
	 */
	private void toggleFavorite() {
		final ItemObject item = images.get(position);
		Fragment parent = getTargetFragment();
		if(parent == null || !(parent instanceof GalleryFragment))
			return;
		final GalleryFragment gallery = (GalleryFragment) parent;

		// The id is read before removeImageAt can shift the list.
		String id = images.get(position).getId();

		gallery.removeFromFavorites(item);

		if(gallery.getState().showingFavorites) {
			// when showing favorites, the item also leaves the pager
			if (removeImageAt(position))
				wasItemRemoved = true;

			if(adapter.getCount() == 0) {
				goBack();
				return;
			}
		}

		if(!gallery.getState().showingFavorites) {
			showProgress(false);

			boolean isInFavorites = gallery.favoritesStore.isFavorite(id);
			favoriteCheckBox.setChecked(isInFavorites);
		}
	}

	private GalleryFragment getGallery() {
		if(getTargetFragment() == null)
			return null;

		return ((GalleryFragment) getTargetFragment());
	}

	/**
	 * Only a finished ToFavorites export stops the spinner; the box is checked only if the store
	 * now holds the item, and broadcasts without a type id are ignored.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			if (intent.getAction().equals("local_broadcast_download_manager_finished")) {
				Fragment currentFragment = getTargetFragment();
				if (currentFragment != null && currentFragment instanceof GalleryFragment) {
					GalleryFragment galleryFragment = (GalleryFragment) currentFragment;
					int typeId = intent.getIntExtra("local_broadcast_download_manager_finished_type", -1);
					if (typeId == -1)
						return;

					MediaExportItem.ExportType.fromId(typeId);

					MediaExportItem item = null;
					Parcelable _item = intent.getParcelableExtra("local_broadcast_download_manager_finished_item");
					if (_item != null && _item instanceof MediaExportItem)
						item = (MediaExportItem) _item;

					if (item != null && item.getExportType() == MediaExportItem.ExportType.ToFavorites) {
						showProgress(false);

						if (galleryFragment.favoritesStore.isFavorite(images.get(position).getId()))
							favoriteCheckBox.setChecked(true);
					}
				}
			}
		}
	};

	/**
	 * Inside a gallery the result goes straight to its onActivityResult with this fragment's
	 * target request code; otherwise it becomes the activity's result and the activity finishes.
	 */
	private void returnResult(Intent data) {
		Fragment parent = getTargetFragment();
		if(parent != null && parent instanceof GalleryFragment) {
			parent.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
			getActivity().getSupportFragmentManager().popBackStack();
		}
		else {
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	/**
	 * A tag click hands the tag back under searchTagKey and leaves the viewer.
	 */
	protected TagsTextView.TagListener tagsListener = new TagsTextView.TagListener() {
		@Override
		public void onTagClick(String tag) {
			Intent data = new Intent();
			data.putExtra(PhotoViewFragment.searchTagKey, tag);

			returnResult(data);
		}

		@Override
		public boolean isTagClickable() {
			return true;
		}

		@Override
		public void onTagsVisibilityChanged(boolean visible) {
			if(visible)
				tagsView.setVisibility(View.VISIBLE);
			else
				tagsView.setVisibility(View.GONE);
		}
	};

	@Override
    public void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so broadcasts reach the fragment only while
		// it is resumed.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("local_broadcast_download_manager_finished");

		// Register downloadReceiver to receive messages.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, intentFilter);

		if(adView != null)
			adView.resume();
	}

	@Override
    public void onPause() {
		if(adView != null)
			adView.pause();

		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(adView != null)
			adView.destroy();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View _layout = inflater.inflate(R.layout.activity_photo_view_fragment, container, false);

		Bundle args = getArguments();
		Fragment parent = getTargetFragment();

		GalleryFragment galleryFragment = null;
		if(parent != null && parent instanceof GalleryFragment) {
			galleryFragment = (GalleryFragment) parent;
		}

		// Only on a fresh creation is zoom mode reset and the gallery told the viewer opened; on
		// restore, just the removal flag comes back.
		if(savedInstanceState == null) {
			PhotoPageFragment.saveZoomMode(getContext(), false);
			if(galleryFragment != null) galleryFragment.getState().onPhotoViewOpened();
		}
		else
			wasItemRemoved = savedInstanceState.getBoolean(wasItemRemovedKey, false);

		// Without an argument list, images is the gallery's own items list object, so
		// gallery.removeItemAt also changes what this pager shows.
		images = args.getParcelableArrayList(imageObjsKey);
		if(images == null)
			images = galleryFragment.getState().items;
		position = args.getInt(imageItemKey, 0);

		moreButton = (ImageButton) _layout.findViewById(R.id.moreBtn);
        popupMenu = new PopupMenu(getContext(), moreButton);
		popupMenu.getMenuInflater().inflate(R.menu.photo_options, popupMenu.getMenu());

		// force show popup menu icons
		try {
			// PopupMenu hides item icons; this reaches its private mPopup helper and calls
			// setForceShowIcon(true). If any step throws, the stack trace is printed and the icons
			// simply stay hidden.
			Field[] fields = popupMenu.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popupMenu);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

		ImageButton backBtn = (ImageButton) _layout.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		favoriteCheckBox = (CheckBox) _layout.findViewById(R.id.favoriteBtn);
		favoriteCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFavoriteClick();
			}
		});

		progressView = (ImageView) _layout.findViewById(R.id.progress);

		// Creating adapter for pager
		adapter = new PhotoPagerAdapter(getActivity()
				.getSupportFragmentManager(), this);

		// Initializing ViewPager
		pager = (ViewPager) _layout.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// Opens on the page the caller chose; a limit of 1 keeps one built page on each side.
		pager.setCurrentItem(position);
		pager.setOffscreenPageLimit(1);

		logoView = (ImageView) _layout.findViewById(R.id.logo_main);
		imageNameView = (TextView) _layout.findViewById(R.id.image_name);
		imageAuthorView = (TextView) _layout.findViewById(R.id.image_author);
		imageAuthorView.setMovementMethod(LinkMovementMethod.getInstance());

		tagsView = (TagsTextView) _layout.findViewById(R.id.tags);

		header = (LinearLayout) _layout.findViewById(R.id.header);
		subHeader = (LinearLayout) _layout.findViewById(R.id.sub_header);
		topBar = (LinearLayout) _layout.findViewById(R.id.top_bar);
		gridLayout = (LinearLayout) _layout.findViewById(R.id.customGrid);

		RelativeLayout content = (RelativeLayout) _layout.findViewById(R.id.content_photo_view);
		// An empty click listener still makes the view clickable, so taps on the content are
		// consumed here.
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.checkerboard);
		BitmapDrawable background = new BitmapDrawable(bitmap);
		// REPEAT on both axes tiles the checkerboard across the whole content area.
		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		content.setBackgroundDrawable(background);

		tagsView.setLink(tagsListener);

		adView = (AdView) _layout.findViewById(R.id.adView);

		try {
			AdLoader.loadAd(adView);
		} catch (IllegalStateException e) {
			// loading the ad may fail with IllegalStateException
			com.crashlytics.android.Crashlytics.logException(e);
		}

		return _layout;
	}

	public ViewPager getPager() {
		return pager;
	}

	/**
	 * Also moves the gallery's current position, so the grid and the pager agree.
	 */
	public void setPage(int position, boolean smoothScroll) {
		getPager().setCurrentItem(position, smoothScroll);
		GalleryFragment gallery = getGallery();
		if(gallery != null)
			gallery.setCurrentPosition(position);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Swaps the favorite box for a spinning indicator. The animator is built once, and it sweeps
	 * the RotateDrawable's level from 0 to 10000 every 1000 ms, repeating until hidden.
	 */
	protected void showProgress(boolean show) {
		if(show) {
			favoriteCheckBox.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);

			RotateDrawable drawable = (RotateDrawable) progressView.getBackground();
			if (progressAnimator == null) {
				progressAnimator = ObjectAnimator.ofInt(drawable, "level", 0, 10000);
				progressAnimator.setDuration(1000);
				progressAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			}
			progressAnimator.start();
		}
		else {
			if(progressAnimator != null)
				progressAnimator.cancel();
			progressView.setVisibility(View.GONE);

			favoriteCheckBox.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A page whose item has a queued export shows the spinner in place of the star, as the grid
	 * cell does.
	 */
	public void setItemListed(boolean listed) {
		showProgress(listed);
	}

	/**
	 * Unlike goBack, this result carries no wasItemRemoved flag.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent data = new Intent();
			data.putExtra(lastViewedItemKey, pager.getCurrentItem());

			returnResult(data);
		}

		return super.onOptionsItemSelected(item);
	}

	public int getCurrentPosition() {
		return pager.getCurrentItem();
	}

	public void goBack() {
		Intent data = new Intent();
		data.putExtra(lastViewedItemKey, pager.getCurrentItem());
		data.putExtra(wasItemRemovedKey, wasItemRemoved);

		returnResult(data);
	}

	public PhotoPagerAdapter getAdapter() {
		return adapter;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(wasItemRemovedKey, wasItemRemoved);
    }

	/**
	 * Returns false for an out-of-range position. Otherwise the gallery drops the item, and with
	 * more than one page the tracked fragments above it are shifted down one first. Example: pages
	 * {1, 2, 3} with 2 removed become {1, 2 (formerly 3)}. notifyDataSetChanged then drops the
	 * page that lost its entry.
	 */
	public boolean removeImageAt(int position) {
		GalleryFragment gallery = (GalleryFragment) getTargetFragment();

		if(position < 0 || position >= adapter.getCount())
			return false;
		if(adapter.getCount() > 1) {
			// When the last page is the one shown, the pager steps back first so its current item
			// stays valid after the count shrinks.
			if(position == pager.getCurrentItem() && position == adapter.getCount() - 1)
				pager.setCurrentItem(position - 1);

			Fragment itemToRemove = adapter.fragments.get(position);

			HashMap<Integer, Fragment> newFragments = new HashMap<>();
			for(Map.Entry<Integer, Fragment> entry : adapter.fragments.entrySet()) {
				if(entry.getKey() == position)
					continue;
				newFragments.put(entry.getKey() > position ? entry.getKey() - 1 : entry.getKey(), entry.getValue());
			}
			adapter.fragments = newFragments;
		}

		gallery.removeItemAt(position);
		adapter.notifyDataSetChanged();

		return true;
	}
}
