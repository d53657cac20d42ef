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

import androidx.appcompat.widget.ak;
import androidx.e.a.d_2;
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

public class PhotoViewFragment extends d_2 {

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
	protected int position;
    protected ak popupMenu;
	protected ImageView logoView;
	protected LinearLayout topBar;
	protected AdView adView;
	protected ObjectAnimator progressAnimator;
	protected boolean wasItemRemoved;

	PhotoPagerAdapter adapter;

	public static class PhotoPagerAdapter extends androidx.e.a.n {

		HashMap<Integer, d_2> fragments = new HashMap<>();
		WeakReference<PhotoViewFragment> hostRef;

		public PhotoPagerAdapter(androidx.e.a.i fm, PhotoViewFragment host) {
			super(fm);

			hostRef = new WeakReference<>(host);
		}

		@Override
		public int a(Object object) {
			int position = -1;
			for(Map.Entry<Integer, d_2> entry : fragments.entrySet()) {
				if(entry.getValue() == object) {
					position = entry.getKey();
				}
			}
			if(position != -1)
				return position;
			else
				return -2;
		}

		@Override
		public d_2 a(int position) {
			PhotoPageFragment f = new PhotoPageFragment();
			PhotoViewFragment host = hostRef.get();
			if(host != null) {
				if(host.images == null) {
					if(host.l() == null) {
						throw new InvalidParameterException();
					}

					GalleryFragment parent = (GalleryFragment) host.l();
					f.setItem(parent.getState().items.get(position));
					parent.setCurrentPosition(position);
				}
				else
					f.setItem(host.images.get(position));
			}

			f.setPosition(position);
			return f;
		}

		@Override
		public Object a(ViewGroup container, int position) {
			d_2 f = (d_2) super.a(container, position);
			fragments.put(position, f);
			return f;
		}

		@Override
		public void a(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.a(container, position, object);
		}

		@Override
		public int b() {
			PhotoViewFragment host = hostRef.get();
			if(host == null)
				return 0;

			List<ItemObject> objs;
			if(host.images == null) {
				if(host.l() == null) {
					throw new InvalidParameterException();
				}

				GalleryFragment parent = (GalleryFragment) host.l();
				objs = parent.getState().items;
			}
			else
				objs = host.images;

			return objs.size();
		}

		@Override
		public void b(ViewGroup container, int position, Object object) {
			PhotoPageFragment f = new PhotoPageFragment();
			PhotoViewFragment host = hostRef.get();
			if(host != null) {
				host.position = position;
			}
			super.b(container, position, object);
		}

		public d_2 getFragmentAt(int position) {
			return fragments.get(position);
		}
	}

	public static PhotoViewFragment newInstance(ArrayList<ItemObject> images, int position) {
		PhotoViewFragment f = new PhotoViewFragment();
		Bundle args = new Bundle();

		args.putParcelableArrayList(imageObjsKey, images);
		args.putInt(imageItemKey, position);

		f.g(args);

		return f;
	}

	public static String getFragmentName() {
		return "" + PhotoViewFragment.class.getSimpleName();
	}

	public static PhotoViewFragment newInstance(int position) {
		PhotoViewFragment f = new PhotoViewFragment();
		Bundle args = new Bundle();

		args.putInt(imageItemKey, position);

		f.g(args);

		return f;
	}

	private void onFavoriteClick() {
		final ItemObject item = images.get(position);
		d_2 parent = l();
		if(parent == null || !(parent instanceof GalleryFragment))
			return;
		final GalleryFragment activity = (GalleryFragment) parent;

		if(activity.favoritesStore.contains(item.getId())) {
			if (activity.getState().showingFavorites) {
				Dialog dialog = new e.a.a.b_2(activity.n(), R.string.question, R.string.remove_confirm_favorites, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						favoriteCheckBox.setChecked(true);
					}
				}, new DialogInterface.OnClickListener() {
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
			activity.addFavoriteItem(item);
		}
	}

	private void toggleFavorite() {
		final ItemObject item = images.get(position);
		d_2 parent = l();
		if(parent == null || !(parent instanceof GalleryFragment))
			return;
		final GalleryFragment activity = (GalleryFragment) parent;

		String id = images.get(position).getId();

		activity.deleteItemFiles(item);

		if(activity.getState().showingFavorites) {
			// when showing favorites, the item also leaves the pager
			if (removeImageAt(position))
				wasItemRemoved = true;

			if(adapter.b() == 0) {
				goBack();
				return;
			}
		}

		if(!activity.getState().showingFavorites) {
			showProgress(false);

			boolean isInFavorites = activity.favoritesStore.contains(id);
			favoriteCheckBox.setChecked(isInFavorites);
		}
	}

	private GalleryFragment getHostActivity() {
		if(l() == null)
			throw new InvalidParameterException();

		return ((GalleryFragment) l());
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			if (intent.getAction().equals("local_broadcast_download_manager_finished")) {
				d_2 currentFragment = l();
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

					if (item != null && item.getItemObjectUrl() == MediaExportItem.ExportType.ToFavorites) {
						showProgress(false);

						if (galleryFragment.favoritesStore.contains(images.get(position).getId()))
							favoriteCheckBox.setChecked(true);
					}
				}
			}
		}
	};

	private void returnResult(Intent data) {
		d_2 parent = l();
		if(parent != null && parent instanceof GalleryFragment) {
			parent.a(m(), Activity.RESULT_OK, data);
			p().k().b();
		}
		else {
			p().setResult(Activity.RESULT_OK, data);
			p().finish();
		}
	}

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
    public void B() {
		super.B();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("local_broadcast_download_manager_finished");

		// Register downloadReceiver to receive messages.
		androidx.i.a.a_2.a(p()).a(downloadReceiver, intentFilter);

		if(adView != null)
			adView.a();
	}

	@Override
    public void C() {
		if(adView != null)
			adView.b();

		androidx.i.a.a_2.a(p()).a(downloadReceiver);

		super.C();
	}

	@Override
	public void D() {
		super.D();

		if(adView != null)
			adView.c();
	}

	@Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View _layout = inflater.inflate(R.layout.activity_photo_view_fragment, container, false);

		Bundle args = j();
		d_2 parent = l();

		GalleryFragment galleryFragment = null;
		if(parent != null && parent instanceof GalleryFragment) {
			galleryFragment = (GalleryFragment) parent;
		}

		if(savedInstanceState == null) {
			PhotoPageFragment.setFlag(n(), false);
			galleryFragment.getState().onPhotoViewOpened();
		}
		else
			wasItemRemoved = savedInstanceState.getBoolean(wasItemRemovedKey, false);

		images = args.getParcelableArrayList(imageObjsKey);
		if(images == null)
			images = galleryFragment.getState().items;
		position = args.getInt(imageItemKey, 0);

		moreButton = (ImageButton) _layout.findViewById(R.id.moreBtn);
        popupMenu = new ak(n(), moreButton);
		popupMenu.b().inflate(R.menu.photo_options, popupMenu.a());

		// force show popup menu icons
		try {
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
                popupMenu.c();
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
		adapter = new PhotoPagerAdapter(p()
				.k(), this);

		// Initializing ViewPager
		pager = (ViewPager) _layout.findViewById(R.id.pager);
		pager.setAdapter(adapter);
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
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		Bitmap bitmap = BitmapFactory.decodeResource(q(), R.drawable.checkerboard);
		BitmapDrawable background = new BitmapDrawable(bitmap);
		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		content.setBackgroundDrawable(background);

		tagsView.setLink(tagsListener);

		adView = (AdView) _layout.findViewById(R.id.adView);

		try {
			AdLoader.loadAd(adView);
		} catch (IllegalStateException e) {
			// loading the ad may fail with IllegalStateException
			com.crashlytics.android.a_2.a(e);
		}

		return _layout;
	}

	public ViewPager getPager() {
		return pager;
	}

	public void setPage(int position, boolean smoothScroll) {
		getPager().a(position, smoothScroll);
		GalleryFragment hostActivity = getHostActivity();
		if(hostActivity != null)
			hostActivity.setCurrentPosition(position);
	}

	@Override
	public void a(Menu menu) {
		super.a(menu);
	}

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

	@Override
	public boolean a(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent data = new Intent();
			data.putExtra(lastViewedItemKey, pager.getCurrentItem());

			returnResult(data);
		}

		return super.a(item);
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
    public void e(Bundle outState) {
        super.e(outState);

        outState.putBoolean(wasItemRemovedKey, wasItemRemoved);
    }

	public boolean removeImageAt(int position) {
		GalleryFragment hostActivity = (GalleryFragment) l();

		if(position < 0 || position >= adapter.b())
			return false;
		if(adapter.b() > 1) {
			if(position == pager.getCurrentItem() && position == adapter.b() - 1)
				pager.setCurrentItem(position - 1);

			d_2 itemToRemove = adapter.fragments.get(position);

			HashMap<Integer, d_2> newFragments = new HashMap<>();
			for(Map.Entry<Integer, d_2> entry : adapter.fragments.entrySet()) {
				if(entry.getKey() == position)
					continue;
				newFragments.put(entry.getKey() > position ? entry.getKey() - 1 : entry.getKey(), entry.getValue());
			}
			adapter.fragments = newFragments;
		}

		hostActivity.removeItemAt(position);
		adapter.c();

		return true;
	}
}
