package biz.lanverel.openimagegallery;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.lanverel.openimagegallery.GalleryState.ListType;
import biz.lanverel.openimagegallery.MediaExportItem.ExportType;
import biz.lanverel.openimagegallery.Pixabay.PBWebServiceClient;
import biz.lanverel.openimagegallery.Pixabay.api.ApiQueryResponse;
import biz.lanverel.openimagegallery.Pixabay.api.Hit;
import biz.lanverel.openimagegallery.openclipart.OCWebServiceClient;
import biz.lanverel.openimagegallery.common.SuggestionAdapter;
import biz.lanverel.openimagegallery.common.WordDictionary;
import biz.lanverel.openimagegallery.ui.AdLoader;
import biz.lanverel.openimagegallery.ui.DefaultSelection;
import biz.lanverel.openimagegallery.ui.EmptyRecyclerView;
import biz.lanverel.openimagegallery.ui.TagsTextView;
import biz.lanverel.openimagegallery.unsplash.UnsplashApiClient;
import biz.lanverel.openimagegallery.util.Base64Encoder;
import biz.lanverel.openimagegallery.util.InstanceHolder;
import biz.lanverel.openimagegallery.util.NetworkUtils;
import biz.lanverel.openimagegallery.util.StreamUtils;
import biz.lanverel.openimagegallery.util.download.DownloadListener;
import biz.lanverel.openimagegallery.download.DownloadManager;
import biz.lanverel.openimagegallery.download.DownloadRequest;

import com.facebook.share.widget.LikeView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class GalleryFragment extends androidx.e.a.d_2 {

	private static final String TAG = "";
	public SearchView.SearchAutoComplete searchAutoComplete;
	Handler uiHandler = new Handler(Looper.myLooper());
	private StaggeredGridLayoutManager layoutManager;
	private AppBarLayout appBar;
	private InputMethodManager inputMethodManager;
	private ProgressBar progressBar;
	private  EmptyRecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefresh;

	private DownloadManager downloadManager;

	MenuItem backMenuItem, forwardMenuItem;
	private ImageSelectionAdapter adapter;
	private DrawerLayout drawerLayout;
	private androidx.appcompat.app.b_2 drawerToggle;

	SuggestionAdapter suggestionsAdapter;

	GalleryState state;

	FavoritesStore favoritesStore;
    private ExecutorService fileExecutor = Executors.newFixedThreadPool(1);

	LinearLayout drawerList;

	private TextView openClipartText;
	private TextView unsplashText;
    private TextView pixabayText;
	private FavoriteNavigationDrawable navigationDrawable;
	private View openClipartLayout;
	private View unsplashLayout;
    private View pixabayLayout;
	private ToggleButton unsplashToggle;

	private void bindViews(View view) {
		loginContainer = (LinearLayout)view.findViewById(R.id.btnLoginToLike);
		likeView = (LikeView) view.findViewById(R.id.likeView);
		likeView.setLikeViewStyle(LikeView.g.BOX_COUNT);
		likeView.setAuxiliaryViewPosition(LikeView.a_2.INLINE);
		likeView.a("http://gallery-images.example", LikeView.e_2.PAGE);
		likeView.setFragment(this);
		loginContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				com.facebook.login.m.a().a(GalleryFragment.this, Arrays.asList(new String[]{"public_profile"}));
			}
		});
	}

	private boolean navDrawerLearned;
	private boolean hasSavedState;

	private LinearLayout discoverItemsContainer;
	private TagsTextView discoverItems;
	private Toolbar toolbar;

	public static int getColumnWidth(Context context, int numberOfColumns) {
		if(context == null)
			return 250;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (numberOfColumns == 0)
			return metrics.widthPixels;
		else
			return (int) (metrics.widthPixels / numberOfColumns);
	}

	private void cleanupItem(MediaExportItem mediaExportItem) {
		if(mediaExportItem.getItemObjectUrl() == ExportType.ToFolder &&
				mediaExportItem.canBeRemoved()) {
			removeMediaExportItem(mediaExportItem);
		}
		if(mediaExportItem.getItemObjectUrl() == ExportType.Copy &&
				mediaExportItem.canBeRemoved()) {
			mediaExportItem.setSizeBytes(100);
			removeMediaExportItem(mediaExportItem);
		}
		if(mediaExportItem.getItemObjectUrl() == ExportType.ToFavorites &&
				mediaExportItem.isExported() &&
				mediaExportItem.canBeRemoved()) {
			mediaExportItem.setSizeBytes(100);
			removeMediaExportItem(mediaExportItem);
		}
	}

	public class GalleryDrawerToggle extends androidx.appcompat.app.b_2 {
		boolean wasSearchFocused = false;
		public GalleryDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
			super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
			navigationDrawable = new FavoriteNavigationDrawable(activity);
			a(navigationDrawable);
		}

		@Override
		public void a(View drawerView) {
			if(p() != null && ((GalleryActivity)p()).b() != null) {
				((GalleryActivity)p()).b().a(R.string.drawer_opened);
			}
			wasSearchFocused = searchView.hasFocus();
			inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			if(!navDrawerLearned) {
				navDrawerLearned = true;
				PreferenceManager.getDefaultSharedPreferences(p())
						.edit()
						.putBoolean("navigation_drawer_learned", true)
						.apply();
			}
			p().c();
			searchAutoComplete.dismissDropDown();
			searchView.clearFocus();
		}

		@Override
		public void b(View drawerView) {
			super.b(drawerView);
			if(((GalleryActivity)p()).b() != null) {
				((GalleryActivity)p()).b().a(R.string.drawer_closed);
			}
			if (wasSearchFocused) {
				searchView.requestFocus();
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			p().c();
		}
	}

	private void runSearch(String query, boolean hasErrors, boolean showingFavorites, int pageCount, boolean useThis, boolean is_restored, boolean append,boolean clearCached) {
		String q = query;
		if(p() == null)
			return;

		// a search is already running: queue this one and cancel the current task
		if(state.sortDescending) {
			state.filters.clear();
			state.filters.add(new FilterOption(query,hasErrors,showingFavorites,pageCount,useThis,is_restored,append, clearCached));
			if(searchTask != null)
				searchTask.cancel(false);
			handler.postDelayed(new PendingSearchRunner(GalleryFragment.this), 100);
			return;
		}
		if(clearCached)
			state.meta.resetSearches();

		if(showingFavorites && favoritesStore.isEmpty()) {
			informationText.setText(R.string.information_text_no_favorites);
		} else
			informationText.setText(R.string.information_text);
		if(TextUtils.isEmpty(query) && !hasErrors && !showingFavorites) {
			state.query = query;
			state.restored = false;
			state.pageCount = 1;
			state.idsByApi.clear();
			state.loading = false;
			clearResults();
			informationText.setVisibility(View.VISIBLE);
			informationText.setText(R.string.information_text);
			recyclerView.setEmptyView(informationText);
			return;
		}

		if(state.sortDescending) {
			return;
		}
		state.sortDescending = true;

		if(TextUtils.isEmpty(state.query) || !state.query.equals(query)) {
			if(!q.startsWith("user:")){
				// keep letters, digits, ':', ' ' and '-' and use at most two words
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < q.length(); i++) {
					char c = q.charAt(i);
					if (!Character.isLetter(c) &&
							!Character.isDigit(c) &&
							c != ':' && c != ' ' && c != '-')
						c = ' ';

					sb.append(c);
				}
				q = sb.toString().trim().replaceAll("[ ]+", " ");

				String[] components = q.split(" ");
				sb.setLength(0);
				for (int i = 0; i < components.length && i < 2; i++) {
					if (sb.length() != 0) sb.append(' ');
					sb.append(components[i]);
				}
				q = sb.toString();
			}

			ListType listType = showingFavorites ? ListType.Favorites : ListType.General;
			if(useThis) {
				for (int i = state.getUidsForType(listType).size() - 1; i > state.getPosition(listType); i--) {
					state.getUidsForType(listType).remove(i);
                }
                state.getUidsForType(listType).add(q);
                state.setPosition(listType, state.getUidsForType(listType).size() - 1);
            }
        }

		informationText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		recyclerView.setEmptyView(progressBar);

		if(pageCount == 1) {
			state.query = q;
			state.restored = is_restored;
			state.loading = hasErrors;
			state.showingFavorites = showingFavorites;
			state.pageCount = 1;
			state.idsByApi.clear();
		}
		if(p() != null) {
			p().invalidateOptionsMenu();
		}

		navigationDrawable = new FavoriteNavigationDrawable(p());
		drawerToggle.a(navigationDrawable);

		searchTask = new SearchAsyncTask(
				q,
				hasErrors,
				showingFavorites,
                pageCount,
                GalleryFragment.this,
                is_restored,
				append
        ).execute();
	}

	void searchFromState(String query, boolean hasErrors, boolean showingFavorites, boolean is_restored) {
		runSearch(query,  hasErrors,  showingFavorites,1,  true,  is_restored,false, true);
	}

	private void searchWithoutHistory(String query, boolean hasErrors, boolean showingFavorites, boolean is_restored) {
		runSearch(query,  hasErrors,  showingFavorites,1,  false,  is_restored,false, true);
	}

    private void searchWithHistory(String query, boolean hasErrors, boolean showingFavorites, boolean is_restored,boolean append) {
        runSearch(query, hasErrors, showingFavorites, 1, true, is_restored, append, true);
    }

	private void appendResults(List<ItemObject> newItems, boolean append, boolean clearFocus) {
		int lastSize = state.items.size();
		// drop the trailing placeholder item
		if(state.items.size() != 0 && state.items.get(state.items.size() - 1).getThumbImageWidth() == 0) {
			state.items.remove(state.items.size() - 1);
		}
		if(!append) {
			if(newItems.isEmpty()) {
				appBar.a(true, true);
			}
			state.items.clear();
		}
		for (ItemObject item : newItems) {
			state.items.add(item);
		}

		if(state.items.size() < state.sortMode && state.items.size() != 0) {
			state.items.add(ItemObject.create(AppConfig.ApiType.Pixabay, 0, 0, 0, 0));
		}

		if(!append) {
			adapter.c();
		} else {
			adapter.a(lastSize, newItems.size());
		}

		if(lastSize == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					appBar.a(true, true);
					layoutManager.a(0, 0);
				}
			});
		}

		androidx.e.a.d_2 f = p().k().a(PhotoViewFragment.getFragmentName());
		if(f != null && f instanceof PhotoViewFragment) {
			if(f.p() != null) {
				try {
					((PhotoViewFragment) f).getPagerAdapter().c();
				} catch (IllegalArgumentException e) {
					com.crashlytics.android.a_2.a(e);
				}
			}
		}

		refreshTags();

		if(clearFocus && searchView != null)
			searchView.clearFocus();
	}

	private boolean removeMediaExportItem(MediaExportItem item) {
		if(item.getItemObject() != null) {
			for(int i=0;i<state.queue.getItems().size();i++) {
				MediaExportItem tmp = state.queue.getItems().get(i);
				if(item.getItemObject().equals(tmp.getItemObject()) &&
					item.getSourceUrl().equals(tmp.getSourceUrl())) {
					if(tmp.getItemObjectUrl() != ExportType.Copy)
						downloadManager.remove(tmp.getEnqueue());
					state.queue.getItems().remove(i);
					i--;
				}
			}
		} else {
			state.queue.getItems().remove(item);
			if(item.getItemObjectUrl() != ExportType.Copy)
				downloadManager.remove(item.getEnqueue());
		}
		int index = -1;
		for(int i=0;i<state.items.size();i++) {
			if(state.items.get(i).equals(item.getItemObject())) {
				index = i;
				break;
			}
		}
		if(index == -1)
			throw new InvalidParameterException("removeMediaExportItem: item was not found!");

		adapter.a(index, false);
		adapter.c(index);

		return true;
	}

	private List<ItemObject> getItems() {
		return state.items;
	}

	public static String getTagName() {
		return "" + GalleryFragment.class.getSimpleName();
	}

	private int getColumnCount() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(p());
		int numberOfColumns = sharedPref.getInt(a(R.string.preference_number_of_columns), 0);
		if (numberOfColumns == 0) {
			numberOfColumns = computeColumnCount(p());
			if (numberOfColumns < 3)
				numberOfColumns = 3;
		}
		return numberOfColumns;
	}

	com.facebook.f_2 callbackManager;
	LikeView likeView;
	LinearLayout loginContainer;

	private void initFacebookLogin() {
		callbackManager = com.facebook.f_2.a_2.a();
		com.facebook.login.m.a().a(callbackManager,new com.facebook.i<com.facebook.login.o>() {
			@Override
			public void a() {

			}

			@Override
			public void a(com.facebook.k error) {
				com.crashlytics.android.a_2.a(error);
				error.printStackTrace();
			}

			@Override
			public void a(com.facebook.login.o result) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateLoginView();
					}
				},250);
			}
		});
		updateLoginView();
	}

	private void updateLoginView() {
		if(!isFacebookLoggedIn()) {
			loginContainer.setVisibility(View.VISIBLE);
			likeView.setVisibility(View.GONE);
		} else {
			loginContainer.setVisibility(View.GONE);
			likeView.setVisibility(View.VISIBLE);
		}
	}

	private void scheduleAutoRefresh() {
		handler.postDelayed(autoRefreshRunnable, 1000);
	}

	private void refreshDownloadStatus() {
				for (int i = 0; i < state.queue.getItems().size(); i++) {
					MediaExportItem item = state.queue.getItems().get(i);
					if(item.getDownloadStatus() == 16 ||
							item.getDownloadStatus() == 32) {
						cleanupItem(item);
					}
					if (item.isEnqueued()) {
						DownloadManager.DownloadStatus status = downloadManager.getStatus(item.getEnqueue());
						if (status.status != 64 &&
								status.status != 16 &&
								status.status != 32) {
							long now = System.currentTimeMillis();
							// downloads not updated for two minutes are treated as failed
							boolean timeout = false;
							if (status.status != 1) {
								if (status.status == 8)
									timeout = now - item.getLastUpdated() > 1000 * 60 * 2;
								else
									timeout = now - item.getLastUpdated() > 1000 * 60 * 2;
							}
							if (timeout) {
								removeMediaExportItem(item);
								item.setDownloadStatus(32);
								item.setProgress(100001);
								i--;
							}
						}
					}

				}
	}

	private void clearResults() {
		state.sortedImages.clear();
		appendResults(new ArrayList<ItemObject>(), false, false);

		p().invalidateOptionsMenu();
	}

	static class DebugInfoUpdater implements Runnable {
		WeakReference<GalleryFragment> activityRef;
        public DebugInfoUpdater(GalleryFragment activity) {
			activityRef = new WeakReference<>(activity);
        }

		@Override
		public void run() {
			GalleryFragment ac = activityRef.get();
			if(ac == null)
				return;

			if(ac.v())
				return;

			if(!ac.x())
				return;

			if(ac.p() == null)
				return;

			if(!ac.autoUpdateCheckBox.isChecked())
				return;

			StringBuilder sb = new StringBuilder();
			androidx.e.a.e_2 activity = ac.p();

			long avgGeneralTime = 0; {
				int count = ac.state.generalTimestamps.size();
				if (count > 0) {
					long total = 0;
					for (Long val : ac.state.generalTimestamps) {
						total += val;
					}
					avgGeneralTime = total / ac.state.generalTimestamps.size();
				}
			}
			long avgLocalTime = 0; {
				int count = ac.state.favoriteTimestamps.size();
				if (count > 0) {
					long total = 0;
					for (Long val : ac.state.favoriteTimestamps) {
						total += val;
					}
					avgLocalTime = total / ac.state.favoriteTimestamps.size();
				}
			}


			int requestNo = 0;


			for (Map.Entry<AppConfig.ApiType, List<String>> it : ac.state.idsByApi.entrySet()) {
				if (it.getValue() == null || it.getValue().size() == 0)
					continue;

				RequestCache cache = new RequestCache(ac.n(), it.getKey().getApiName());
				for (int i = 0; i < it.getValue().size(); i++) {
					String id = it.getValue().get(i);
					String apiKey = "";
					if (it.getKey() == AppConfig.ApiType.Pixabay)
						apiKey = AppConfig.ApiSettings.getPixabayApiKey(ac.n());
					RequestCache.CachedResult cachedResult = cache.getCachedResults(ac.n(), id, apiKey, true,false);

					requestNo++;

					String cacheId = it.getKey().getApiName();
					String created = "?";
					if (cachedResult != null && cachedResult.entry != null)
						created = cachedResult.entry.getSummary();
					sb.append("#" + requestNo + ": " + cacheId + ", " + created + "\n");
				}
			}

			sb
			.append( PrefsHelper.getRateLimitInfo(ac.p()) +"\nAntyAbuseWait: " + PrefsHelper.getRequestDelay(activity) + "s" +
							"\nAvg. img. server downloaded: " + avgGeneralTime + "ms" +
							"\nAvg. img. server cached: " + avgLocalTime + "ms")

			.append("\nCache dir: " + Formatter.formatShortFileSize(activity, PrefsHelper.getCacheSize(activity)) +
							"\nFiles dir: " + Formatter.formatShortFileSize(activity, PrefsHelper.getFilesSize(activity)));
			sb.append("\n");

			ac.debugText.setText(sb.toString());

			new Handler(Looper.myLooper()).postDelayed(this, 1000);
		}
	}

	private void refreshTags() {
		discoverItems.setTags(state.sortedImages);
	}

	public static int computeColumnCount(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return (int) (displayMetrics.widthPixels / displayMetrics.density / 180.0f);
	}

	public static GalleryFragment newInstance() {
		GalleryFragment fragment = new GalleryFragment();
		Bundle args = new Bundle();
		fragment.g(args);
		return fragment;
	}

	protected void loadMoreIfNeeded(int firstVisibleItem) {
		state.imageSize = recyclerView.getChildCount();
		state.thumbSize = firstVisibleItem;

		if(state.sortDescending) {
			return;
		}

		if(state.thumbSize + state.imageSize + state.columns >= state.items.size() && state.items.size() < state.sortMode) {
			if(!state.items.isEmpty() && searchView != null && searchView.getWindowToken() != null) {
				inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				recyclerView.requestFocus();
			}
			runSearch(state.query, state.loading, state.showingFavorites, state.pageCount + 1,true, state.restored,false, false);
		}
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		drawerToggle.a();
	}

	@Override
	public void e() {
		super.e();
		com.facebook.login.m.a().a(callbackManager);
	}

	public int getSpanCount() {
		return layoutManager.i();
	}
	int lastFirstVisible = -1;

	Runnable autoSearchRunnable = new Runnable() {
		@Override
		public void run() {
			if(!AppConfig.debugEnabled)
				return;
			int[] arr = layoutManager.a((int[]) null);
			int firstVisible = arr[0];
			int visibleCount = recyclerView.getChildCount();
			boolean search = true;
			if(state.items.size() > 10 && firstVisible + visibleCount < state.items.size() && state.pageCount < 4) {
				if(firstVisible + visibleCount < state.items.size()) {
					search = false;
					lastFirstVisible = -1;
					recyclerView.c(state.items.size());

					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							int[] arr = layoutManager.a((int[]) null);
							int firstVisible = arr[0];
							if(lastFirstVisible == firstVisible) {
								new Handler(Looper.getMainLooper()).postDelayed(autoSearchRunnable,1500);
							} else  {
								lastFirstVisible = firstVisible;
								new Handler(Looper.getMainLooper()).postDelayed(this,5000);
							}
						}
					}, 1500);
				}
			}

			if(!search)
				return;

			String query;
			if(state.sortedImages.size() == 0)
				query = "";
			else {
				ImageEntry [] arr2 = state.sortedImages.toArray(new ImageEntry[state.sortedImages.size()]);
				int index = (int)(Math.random() * state.sortedImages.size()) % state.sortedImages.size();
				ImageEntry imageEntry = arr2[index];
				query = imageEntry.getName();
			}
			if(recentQueries.contains(query))
				query = "";

			recentQueries.add(query);
			if(recentQueries.size() > 10)
				recentQueries.remove(0);
			searchFromState(query,false,false,true);
		}
	};

	public class FavoriteNavigationDrawable extends androidx.appcompat.b.a.d_2 {
		public FavoriteNavigationDrawable(Context context) {
			super(context);
		}

        @Override
        public void draw(Canvas canvas) {
            if(state.showingFavorites)
                a(androidx.core.a.a_2.c(n(), R.color.colorAccent));
            else
                a(androidx.core.a.a_2.c(n(), R.color.drawer_back));

            super.draw(canvas);
			// in favorites mode draw a heart next to the drawer icon
			if(state.showingFavorites) {
				Resources resources = q();
				int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics()));
                int padding2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()));
                int x = getBounds().centerX() + (int) a() / 2 + padding;
                int iconSize = (int)a();
                Drawable drawable = androidx.core.a.a_2.a(n(), R.drawable.ic_favorite_white_24dp);
				drawable.setColorFilter(androidx.core.a.a_2.c(n(), R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

				int startX = x;
				int endX = startX + iconSize;
				int startY = -padding2;
				int endY = iconSize + startY;
				drawable.setBounds(
                        startX,
						startY,
						endX,
						endY
				);
				drawable.draw(canvas);
            }
        }
    }

    public void startExport(ExportType selectedExportType) {
		scheduleAutoRefresh();

		if(selectedExportType == ExportType.Copy || selectedExportType == ExportType.ToFavorites) {
			startDownloads("");
		} else if(selectedExportType == ExportType.ToFolder) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p());
			String currentFolder = prefs.getString("downloadFolder", "");
			File currentFolderFile = TextUtils.isEmpty(currentFolder)?null:new File(currentFolder);
			if (currentFolderFile == null || !currentFolderFile.exists()) {
				currentFolderFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				currentFolderFile.mkdirs();
			}
			if (!currentFolderFile.exists())
				currentFolderFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			if (!currentFolderFile.exists())
				currentFolderFile = Environment.getRootDirectory();
			if (!currentFolderFile.exists()) {
				Toast.makeText(n(), R.string.unable_to_set_directory, Toast.LENGTH_LONG).show();
				return;
			}
			final String startDir = currentFolderFile.getPath();
			net.rdrei.android.dirchooser.b_2 dirConfig = net.rdrei.android.dirchooser.b_2.e()
					.b(startDir)
					.a("MyPics")
					.a(false)
					.b(true)
					.a();
			Intent intent = new Intent(p(), DirectoryChooserActivity.class);
			intent.putExtra("config", dirConfig);
			a(intent, 1001);
		}
	}

	void persistItems(List<ItemObject> items) {
		File tmpDir = new File(n().getFilesDir(), "statePersistent");
		tmpDir.mkdirs();
		for(ItemObject item:items) {
			try {
				File tmp = new File(tmpDir,  item.getUniqueID());
				tmp.delete();
				FileOutputStream fileOut = new FileOutputStream(tmp);
					ObjectOutputStream out = new ObjectOutputStream(fileOut);
					out.writeObject(item);
				} catch (IOException i) {
					i.printStackTrace();
				}
		}
	}

	synchronized public void updateItem(Hit hit, int position) {
		if(state.showingFavorites)
			return;

        List<String> tmp = state.idsByApi.get(AppConfig.ApiType.Pixabay);
        if(tmp == null || tmp.size() == 0)
            return;

        RequestCache cache = new RequestCache(n(), AppConfig.ApiType.Pixabay.getApiName());
        com.google.a.f_2 gson = new com.google.a.g().a(com.google.a.d_2.LOWER_CASE_WITH_UNDERSCORES).a();
        for (int i = 0; i < tmp.size() ; i++) {
            String id = tmp.get(i);

            RequestCache.CachedResult cachedResults = cache.loadCachedResults(
					n(),
					id,
                    AppConfig.ApiSettings.getPixabayApiKey(n()),
					true
			);

			if(cachedResults.stream == null) {
				cache.loadCachedResults(
						n(),
						id,
						AppConfig.ApiSettings.getPixabayApiKey(n()),
						true
				);
				Log.d(TAG, "This cached results: " + id + ", no longer exists!");
				continue;
			}

			ApiQueryResponse queryResponse = null;

			Reader reader = new InputStreamReader(cachedResults.stream);
			try {
				queryResponse = gson.a(reader, ApiQueryResponse.class);
			} catch (com.google.a.t e) {
				com.crashlytics.android.a_2.a(e);
				Log.d(TAG, "gson.fromJson failed " + e.getMessage());
			} catch (com.google.a.m e) {
				com.crashlytics.android.a_2.a(e);
				Log.d(TAG, "gson.fromJson failed " + e.getMessage());
			}
			if(queryResponse == null) {
				continue;
			}

			boolean found = false;
			for(int index=0;index<queryResponse.getHits().size();index++){
				if(queryResponse.getHits().get(index).getId().equals(hit.getId())) {
					queryResponse.getHits().set(index,hit);
                    found = true;
					break;
				}
			}

			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(found) {

                String complete = gson.a(queryResponse);
                ByteArrayInputStream byteArrayInputStream = null;
                try {
                    byteArrayInputStream = new ByteArrayInputStream(complete.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(byteArrayInputStream == null) {
                    continue;
                }
                cache.addCachedUrlAt(n(),id, AppConfig.ApiSettings.getPixabayApiKey(n()),position,cachedResults.entry.getCreatedTime(), cachedResults.entry.getExpiryTime(), byteArrayInputStream, true);

				return;
            }

        }
    }

	static class LoadPersistedItemsTask extends AsyncTask<Void,Void,ArrayList<ItemObject>> {
		List<String> uids = new ArrayList<>();
		WeakReference<GalleryFragment> activityRef;

		public LoadPersistedItemsTask(GalleryFragment activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected ArrayList<ItemObject> doInBackground(Void... params) {
			ArrayList<ItemObject> items = new ArrayList<>();
			GalleryFragment ac = activityRef.get();
			if(ac == null)
				return items;
			File tmpDir = new File(ac.n().getFilesDir(), "statePersistent");
			tmpDir.mkdirs();
			for(String uid : uids) {
				String [] comp = uid.split("_");
				if(comp == null || comp.length != 6) {
					throw new InvalidParameterException("Wrong uid: " + uid);
				}
				String fileName = comp[0] + "_" + comp[5];
				File file = new File(tmpDir, fileName);
				if(!file.exists())
					continue;
				try {
					items.add((ItemObject) new ObjectInputStream(new FileInputStream(file)).readObject());
				} catch (IOException e) {
					e.printStackTrace();
					com.crashlytics.android.a_2.a(e);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					com.crashlytics.android.a_2.a(e);
				}
			}
			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<ItemObject> items) {
			super.onPostExecute(items);
			GalleryFragment ac = activityRef.get();
			if(ac == null)
				return;

			ac.state.items.clear();
			ac.state.items.addAll(items);

			ac.adapter.c();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GalleryFragment ac = activityRef.get();
			if(ac != null) {
				uids.addAll(ac.state.itemUids);
			}
		}
	}

	static class SearchAsyncTask extends AsyncTask<Void, Void, ImageSearch.SearchResult> {
		String query;

		boolean loading;
		boolean localOnly;
		WeakReference<GalleryFragment> activityRef;
		int page;
		long startTime;
		boolean restored;
		boolean refreshFirst;
		TreeSet<ImageEntry> sortedTags;
		boolean appendMode;

		public SearchAsyncTask(String query, boolean loading, boolean localOnly, int page,
                               GalleryFragment activity, boolean restored, boolean appendMode) {
			this.query = query;
            this.page = page;
			this.localOnly = localOnly;

			this.loading = loading;
			activityRef = new WeakReference<GalleryFragment>(activity);
			this.restored = restored;
			this.appendMode = appendMode;
        }

		protected ImageSearch.SearchResult performSearch(Void... params) {
			GalleryFragment ac = activityRef.get();
			if(ac == null)
				return new ImageSearch.SearchResult();

			if(refreshFirst) {
				ac.clearPersistedItems();
			}

			Context context = ac.n();

			if(!WordDictionary.getInstance(context).isLoaded()) {
				try {
					WordDictionary.getInstance(context).load("words_list_big_en.txt");
				} catch (IOException e) {
					e.printStackTrace();
					com.crashlytics.android.a_2.a(e);
				}
			}
			ImageSearch.SearchResult result;
			List<AppConfig.ApiType> mSearchNodes = new ArrayList<>();

			if(PrefsHelper.isPixabayEnabled(context))
				mSearchNodes.add(AppConfig.ApiType.Pixabay);
			if(PrefsHelper.isLegacyEnabled(context))
				mSearchNodes.add(AppConfig.ApiType.OpenClipart);
			if(PrefsHelper.isUnsplashEnabled(context))
				mSearchNodes.add(AppConfig.ApiType.Unsplash);

			if(mSearchNodes.size() == 0) {
				PrefsHelper.setPixabayEnabled(context, true);
				mSearchNodes.add(AppConfig.ApiType.Pixabay);
			}


			if(localOnly) {
				result = new ImageSearch.SearchResult();
				result.sources = new HashMap<>();
				result.items.clear();
				Pattern searchPattern = null;
				if(!TextUtils.isEmpty(query)) {
					searchPattern =	 Pattern.compile("" + query,Pattern.CASE_INSENSITIVE);
				}
				for(FavoritesStore.FavoriteEntry entry : ac.favoritesStore.getItems()) {
					if(!mSearchNodes.contains(entry.image.getApiType()))
						continue;

					ItemObject item = entry.image;
					boolean added = false;
					if(searchPattern != null) {
						for (String tag : item.getTags()) {
							if (searchPattern.matcher(tag).find()) {
								added = true;
								break;
							}
						}
						if(!added)
							continue;
					}
					result.items.add(item);
				}
			} else {
				result = ac.state.meta.search(context, query, loading, page == 1 ? false : true, restored, mSearchNodes);
			}

			// rank the tags of the results by their total likes
			String lowerCaseQuery = query.toLowerCase();
			sortedTags = new TreeSet<ImageEntry>();
			Map<String,Integer> collector = new HashMap<>();

			for(ItemObject item : result.items) {
				for(String tag : item.getTags()) {
					String tagLowerCase = tag.toLowerCase();
					if(tagLowerCase.equals(lowerCaseQuery))
						continue;
					collector.put(tagLowerCase, !collector.containsKey(tagLowerCase) ? item.getTotalLikes() : collector.get(tagLowerCase) + item.getTotalLikes());
				}
			}
			for(String key : collector.keySet()) {
				int priority = collector.get(key);
				ImageEntry entry = new ImageEntry();
				entry.setName(key);
				entry.setPriority(priority);
				sortedTags.add(entry);
			}

			ac.persistItems(result.items);
			return result;
		}

		protected void handleResult(ImageSearch.SearchResult result) {
			super.onPostExecute(result);

			try {
				GalleryFragment ac = activityRef.get();
				if(ac == null)
					return;

				if(isCancelled()) {
					ac.searchTask = null;
					ac.progressBar.setVisibility(View.GONE);
					ac.recyclerView.setEmptyView(ac.informationText);
					ac.state.sortDescending = false;
					return;
				}

				ac.state.sortedImages.clear();
				Iterator<ImageEntry> it = sortedTags.iterator();
				for(int i=0; i < 25 && it.hasNext(); i++) {
					ac.state.sortedImages.add(it.next());
				}

				ac.searchTask = null;
				ac.progressBar.setVisibility(View.GONE);
				ac.recyclerView.setEmptyView(ac.informationText);

				ImageSearch tmp = ac.state.meta;

				if(!localOnly) {
					if (!TextUtils.isEmpty(tmp.getLastErrors())) {
						Toast.makeText(ac.p(), tmp.getLastErrors(), Toast.LENGTH_LONG).show();
					} else {
                        int count = ac.state.pageCount != 1 ? ac.state.items.size() : 0;
                        count += result.items.size();
                        PrefsHelper.addResultTimestamp(ac.n(), query, count);
                        PrefsHelper.addSearchHistory(ac.n(), query, count);
					}
				}

				if(ac.suggestionsAdapter != null) {
					ac.suggestionsAdapter.notifyDataSetChanged();
				}

				if(AppConfig.debugEnabled) {
					if(page == 1 || result.items.size() == 0)
						new Handler(Looper.getMainLooper()).postDelayed(ac.autoSearchRunnable, 3000);
				}

				if (result.items.isEmpty()) {
					if (localOnly) {
						if (page == 1) {
							ac.clearResults();
						}
					} else {
						if (!NetworkUtils.isNetworkConnected(ac.n())) {
							String msg = ac.a(R.string.no_network_connection);
							Toast.makeText(ac.n(), msg, Toast.LENGTH_SHORT).show();
						} else if (!TextUtils.isEmpty(tmp.getLastErrors())) {
							Toast.makeText(ac.n(), tmp.getLastErrors(), Toast.LENGTH_SHORT).show();
						} else if (tmp.getTotalCount() == 0) {
							Toast.makeText(ac.n(), ac.a(R.string.query_no_results), Toast.LENGTH_SHORT).show();
						}
					}

					ac.state.sortDescending = false;
					return;
				}

				ac.state.pageCount = page;

				if(result.items.size() != 0) {
					ac.state.pageCount = page;

					if(localOnly)
						ac.state.sortMode = result.items.size();
					else
						ac.state.sortMode = tmp.getTotalCount();

					ac.appendResults(result.items, ac.state.pageCount != 1,appendMode);

					if(ac.state.idsByApi == null)
						ac.state.idsByApi = new HashMap<>();

					if(localOnly)
						ac.state.idsByApi.clear();
					else {
						for (Map.Entry<AppConfig.ApiType, String> entry : result.sources.entrySet()) {
							List<String> tmp2 = ac.state.idsByApi.get(entry.getKey());
							if (tmp2 == null)
								tmp2 = new ArrayList<>();
							tmp2.add(entry.getValue());
							ac.state.idsByApi.put(entry.getKey(), tmp2);
						}
					}
					ac.state.sortDescending = false;
				}

				ac.p().invalidateOptionsMenu();
			} finally {
				GalleryFragment ac = activityRef.get();
				if(ac != null) {
					ac.state.sortDescending = false;
				}
			}
		}

		@Override
		protected ImageSearch.SearchResult doInBackground(Void... params) {
			return performSearch(params);
		}

		@Override
		protected void onCancelled() {
			GalleryFragment ac = activityRef.get();
			if(ac == null)
				return;

			ac.progressBar.setVisibility(View.GONE);
			ac.state.sortDescending = false;
			ac.state.meta.cancelSearches();
		}

		@Override
		protected void onPostExecute(ImageSearch.SearchResult imageSearch) {
			handleResult(imageSearch);
		}

		@Override
		protected void onPreExecute() {
			GalleryFragment ac = activityRef.get();
			startTime = System.currentTimeMillis();
			if(page == 1 && ac != null && !ac.state.showingFavorites) {
				ac.clearResults();
				refreshFirst = true;
			}
		}
	}

	static class QueuedSearchRunnable implements Runnable {
		WeakReference<GalleryFragment> activityRef;
        FilterOption item;
		public QueuedSearchRunnable(GalleryFragment activity, FilterOption item) {
			activityRef = new WeakReference<>(activity);
            this.item = item;
        }

		@Override
		public void run() {
			GalleryFragment ac = activityRef.get();
			if (ac == null)
				return;
            ac.runSearch(item.query, item.hasErrors, item.showingFavorites, item.pageCount, item.useThis, item.restored, item.append, item.clearCached);
        }
	}

	static class PendingSearchRunner implements Runnable {
		WeakReference<GalleryFragment> activityRef;

		public PendingSearchRunner(GalleryFragment activity) {
			activityRef = new WeakReference<GalleryFragment>(activity);
		}

		@Override
		public void run() {
			GalleryFragment ac = activityRef.get();
			if (ac == null) {
				return;
			}
			if(ac.state.filters.size() == 0)
				return;

			if(ac.state.sortDescending) {
				ac.handler.postDelayed(this, 100);
				return;
			}

			FilterOption item = ac.state.filters.get(0);
			ac.state.filters.remove(0);

			ac.handler.postDelayed(new QueuedSearchRunnable(ac,  item), 250);
		}
	}

	Handler handler = new Handler();
	private TextView informationText;
	Runnable autoRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshDownloadStatus();

			if(state.queue.getItems().isEmpty())
				return;

			handler.postDelayed(autoRefreshRunnable, 1000);
		}
	};
	GridLayoutManagerEx.GridSpanCallbacks spanSizeLookup = new GridLayoutManagerEx.GridSpanCallbacks() {

	};
	ArrayList<String> recentQueries = new ArrayList<>();

	AsyncTask<Void, Void, ImageSearch.SearchResult> searchTask;
	@Override
	public void B() {
		super.B();
		IntentFilter filter = new IntentFilter();
		filter.addAction("local_broadcast_download_manager_finished");
		androidx.i.a.a_2.a(p()).a(downloadReceiver, filter);
		if(adView != null) {
			adView.a();
		}

		boolean shouldRefresh = false;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(p());
		int columnCount = getColumnCount();
		if(columnCount != layoutManager.i()) {
			layoutManager.a(columnCount);
			shouldRefresh = true;
		}

		boolean highQuality = sharedPref.getBoolean(a(R.string.preference_use_high_quality_thumbs),AppConfig.FeatureFlags.pixabayEnabled);
		if(highQuality != useHighQualityThumbs) {
			useHighQualityThumbs = highQuality;
			shouldRefresh = true;
		}
		if(shouldRefresh) {
			adapter.c();
		}
		adapter.refreshSettings();
	}

	@Override
	public void C() {
		androidx.i.a.a_2.a(p()).a(downloadReceiver);
		if(adView != null) {
			adView.b();
		}
		super.C();
	}

	@Override
	public void D() {
		super.D();
		if(searchTask != null)
			searchTask.cancel(false);
		if(adView != null) {
			adView.c();
		}
	}

	public void removeItemAt(int position) {
		state.items.remove(position);
		state.sortMode--;

		adapter.d(position);
		adapter.c();

	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("local_broadcast_download_manager_finished")) {
				int intIndex = intent.getIntExtra("local_broadcast_download_manager_finished_type", -1);
				if(intIndex == -1)
					return;
				ExportType tmpExportType = ExportType.fromId(intIndex);

				MediaExportItem mediaExportItem = null;
				Parcelable tmp = intent.getParcelableExtra("local_broadcast_download_manager_finished_item");
				if(tmp != null && tmp instanceof MediaExportItem) {
					mediaExportItem = (MediaExportItem) tmp;
				}

				if(mediaExportItem == null)
					return;

				// use the queued instance of the received item
				for(MediaExportItem tmp2 : state.queue.getItems()) {
					if(tmp2.getImageName().equals(mediaExportItem.getImageName()) &&
							tmp2.getFileName().equals(mediaExportItem.getFileName())) {
						mediaExportItem = tmp2;
						break;
					}
				}
				MediaExportItem item = mediaExportItem;

				if(!item.canBeRemoved() && state.lastAction == ExportType.Copy) {
					if(QueueUtils.cancelTasksFor(n(), null, state.queue, ExportType.Unk, null)) {
						//start service
						Intent clipBoardIntent = new Intent(p(), ClipboardCopyService.class);
						clipBoardIntent.putExtra(ClipboardCopyService.EXTRA_QUEUE, state.queue);
						ClipboardCopyService.startWakefulService(p(), clipBoardIntent);
						for(MediaExportItem tmp2 : state.queue.getItems()) {
							tmp2.setCanBeRemoved(true);
						}
					}
				}

				if(state.lastAction == ExportType.ToFavorites &&
						item.getItemObjectUrl() == ExportType.ToFavorites &&
						!item.isExported()) {
					item.setCanBeRemoved(false);
					item.setExported(true);
					QueueUtils.cancelTasksFor(n(), favoritesStore, state.queue, item);
				}

				int tmpCount = 0;
				for(int i=0;i<state.queue.getItems().size();i++) {
					if (state.queue.getItems().get(i).getDownloadStatus() == 16) {
						tmpCount++;
					}
				}

				if(item.getDownloadStatus() == 16) {
					cleanupItem(item);
				}

				if(item.getDownloadStatus() == 32) {
					int progress = item.getProgress();
					Toast.makeText(n(), a(R.string.download_failed) + getErrorText(progress) + ", " + item.getErrorMessage(), Toast.LENGTH_SHORT).show();
					removeMediaExportItem(item);
				} else if(tmpExportType == ExportType.ToFolder  && tmpCount == 1) {
					Toast.makeText(n(), a(R.string.download_finished),Toast.LENGTH_SHORT).show();
				}

				int index = -1;
				for (int i = 0; i < state.items.size(); i++) {
					if (state.items.get(i).equals(item.getItemObject())) {
						index = i;
						break;
					}
				}
				if (index == -1)
					throw new InvalidParameterException("onGeneralReceiver: item was not found!");
				adapter.c(index);

			}
		}
	};

	private void onDirectoryChosen(String directory) {
		startDownloads(directory);
	}

	private void startDownloads(String downloadFolder) {
		File tmpFile;

		if(state.lastAction == ExportType.ToFavorites) {
			tmpFile = new File(n().getFilesDir(), "favorites");
			tmpFile.mkdirs();
			downloadFolder = tmpFile.getPath();
		}
		else if(state.lastAction == ExportType.Copy) {
			tmpFile = new File(n().getCacheDir(), "img_cache");
			tmpFile.mkdirs();
			downloadFolder = tmpFile.getPath();
		}
		else {
			if(!TextUtils.isEmpty(downloadFolder)) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(p());
				sharedPref.edit().putString("downloadFolder", downloadFolder).apply();
			} else {
				tmpFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				tmpFile.mkdirs();
				downloadFolder = tmpFile.getPath();
			}
		}
		boolean downloadStarted = false;
        for(int i=0;i<state.queue.getItems().size();i++) {
			final MediaExportItem item = state.queue.getItems().get(i);
			if (item.isEnqueued() || item.isLocallyFound())
				continue;
			Uri imageUri = Uri.parse(item.getSourceUrl());
			String ext = ".jpg";
			if(item.getItemObject().getApiType() == AppConfig.ApiType.Unsplash) {
				ext = "." + imageUri.getQueryParameter("");
			} else {
				int index = imageUri.toString().lastIndexOf('.');
				if(index > 0)
					ext = imageUri.toString().substring(index);
			}

			final File targetFile = new File(downloadFolder, item.getFileName() + ext);
			item.setTargetPath(targetFile.toString());

			final File cacheFile = new File(new File(n().getFilesDir(), "favorites"), item.getFileName() + ext);
			// the image is already stored with the favorites: copy it instead of downloading
			if(cacheFile.exists()) {
				if(item.getItemObjectUrl() == ExportType.Copy)
					item.setCanBeRemoved(false);
				item.setLocallyFound(true);
				item.setLastUpdated(System.currentTimeMillis());

				fileExecutor.submit(new Runnable() {
					@Override
					public void run() {
						try {
							FileInputStream input = null;
							FileOutputStream output = null;
							boolean sameFiles = cacheFile.equals(targetFile);
							if (!sameFiles) {
								input = new FileInputStream(cacheFile);
								output = new FileOutputStream(targetFile);
							}
							try {
								if (!sameFiles) {
									StreamUtils.copy(input, output);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}

							item.setSizeBytes(100);
							item.setDownloadStatus(16);

							Intent intent = new Intent("local_broadcast_download_manager_finished");
							intent.putExtra("local_broadcast_download_manager_finished_item", item);
							intent.putExtra("local_broadcast_download_manager_finished_type", item.getItemObjectUrl().getId());
							androidx.i.a.a_2.a(n()).a(intent);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				continue;
			}

			String userPass = "USERNAME:PASSWORD";
			String basic = "Basic " + Base64Encoder.encode(userPass.getBytes(), 3);

			DownloadRequest request = new DownloadRequest(imageUri);
			request.setDestination(Uri.fromFile(new File(downloadFolder, item.getFileName() + ext)))
					.setPriority(DownloadRequest.Priority.IMMEDIATE)
					.setListener(new DownloadListener() {
						@Override
						public void onProgress(DownloadRequest request, long max, long current, int progress) {
							item.setSizeBytes(progress);
						}

						@Override
						public void onSuccess(DownloadRequest request) {
							DownloadManager.DownloadStatus status = downloadManager.getStatus(request.getId());
							item.setDownloadStatus(16);
							item.setProgress(status.progress);
							item.setLastUpdated(status.downloadStatus);
							item.setSizeBytes(100);
							Intent intent = new Intent("local_broadcast_download_manager_finished");
							intent.putExtra("local_broadcast_download_manager_finished_item", item);
							intent.putExtra("local_broadcast_download_manager_finished_type", item.getItemObjectUrl().getId());
							androidx.i.a.a_2.a(n()).a(intent);
						}

						@Override
						public void onFailure(DownloadRequest request, int statusCode, String errMessage) {
							DownloadManager.DownloadStatus status = downloadManager.getStatus(request.getId());
							item.setDownloadStatus(32);
							item.setProgress(status.progress);
							item.setLastUpdated(status.downloadStatus);
							Intent intent = new Intent("local_broadcast_download_manager_finished");
							intent.putExtra("local_broadcast_download_manager_finished_item", item);
							intent.putExtra("local_broadcast_download_manager_finished_type", item.getItemObjectUrl().getId());
							androidx.i.a.a_2.a(n()).a(intent);
						}
					});
			if(item.getItemObjectUrl() == ExportType.Copy)
				item.setCanBeRemoved(false);

			if(item.getSourceUrl().contains("gallery-images.example")) {
				request.addHeader("Authorization",
						basic);

				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(n());
				Bundle bundle = new Bundle();
				bundle.putString("image_name", "" + item.getImageName());
				mFirebaseAnalytics.a("cached_image", bundle);
			}
			try {
				item.setEnqueue(downloadManager.enqueue(request));
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "startDownloads exception: " + e.getMessage());
				state.queue.getItems().remove(i);
				i--;
				continue;
			}
			item.setLastUpdated(System.currentTimeMillis());
        	if(item.getItemObjectUrl() != ExportType.ToFavorites)
				downloadStarted = true;
        }
        if(downloadStarted && n() != null) {
            Toast.makeText(n(), a(R.string.download_started), Toast.LENGTH_SHORT).show();
        }
    }

	private String getErrorText(int errorCode) {
		String text = "";
		switch(errorCode) {
			case 400 : {
				text = "";
				break;
			}
			case 1001 : {
				text = "";
				break;
			}
			case 1002 : {
				text = "";
				break;
			}
			case 1004 : {
				text = "";
				break;
			}
			case 1005 : {
				text = "";
				break;
			}
			case 100001 : {
				text = a(R.string.timeout_exceeded);
				break;
			}
			default:
				break;
		}
		return text;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_gallery_fragment, container, false);

		if(savedInstanceState != null) {
			hasSavedState = true;
		}

		bindViews(view);

		initFacebookLogin();
		updateLoginView();

		if(favoritesStore == null) {
			favoritesStore = new FavoritesStore();

			new AsyncTask<Void,Void,Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					favoritesStore.loadFromFile(n());
					return null;
				}
			}.execute();
		}

		e(true);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(p());
		navDrawerLearned = sharedPref.getBoolean("navigation_drawer_learned", false);

		downloadManager = InstanceHolder.getInstance();

        inputMethodManager = (InputMethodManager) p().getSystemService(Context.INPUT_METHOD_SERVICE);

		if(savedInstanceState == null) {
			state = new GalleryState();
			state.reset();
		} else {
			state = (GalleryState) savedInstanceState.getParcelable("saved_state");
			if (getState() != null) {
				state.sortDescending = false;
			} else {
				state = new GalleryState();
				state.reset();
			}
		}

		OCWebServiceClient.initialize(false);
		PBWebServiceClient.initialize(false);
		UnsplashApiClient.initialize(false);

		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        discoverItems = (TagsTextView) view.findViewById(R.id.discoverItems);
		discoverItemsContainer = (LinearLayout) view.findViewById(R.id.discoverItemsContainer);
        discoverItems.setLink(new TagsTextView.TagListener() {
			@Override
			public void onTagClick(String tag) {
				searchFromSuggestion(tag);
			}

			@Override
			public void onTagsVisibilityChanged(boolean visible) {
				discoverItemsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

			@Override
			public boolean isTagClickable() {
				return !adapter.isEmpty() && !drawerLayout.j(drawerList);
			}
		});
		toolbar.setContentInsetStartWithNavigation(0);
		drawerList = (LinearLayout) view.findViewById(R.id.drawer_list);
		drawerList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		drawerLayout  = (DrawerLayout) view.findViewById(R.id.drawer_layout);

		drawerToggle = new GalleryDrawerToggle(
				p(),
				drawerLayout,
				toolbar,
				R.string.drawer_opened,
                R.string.drawer_closed

		);

		navigationDrawable = new FavoriteNavigationDrawable(p());
		drawerLayout.setDrawerListener(drawerToggle);

		if(!navDrawerLearned && !hasSavedState)
			drawerLayout.h(drawerList);

        ((GalleryActivity)p()).a(toolbar);

		((GalleryActivity)p()).b().a(true);
		((GalleryActivity)p()).b().d(true);

		androidx.appcompat.app.a_2 actionBar = ((GalleryActivity)p()).b();
		if (actionBar != null) {
			actionBar.b(R.drawable.ic_drawer);
			actionBar.b(false);
			actionBar.c(false);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p());
		if(!prefs.contains(a(R.string.preference_use_high_quality_thumbs)))
			prefs.edit().putBoolean(a(R.string.preference_use_high_quality_thumbs),AppConfig.FeatureFlags.pixabayEnabled).commit();

		if(!prefs.contains(a(R.string.preference_clear_cache_on_app_exit)))
			prefs.edit().putBoolean(a(R.string.preference_clear_cache_on_app_exit), AppConfig.FeatureFlags.openClipartEnabled).commit();


		useHighQualityThumbs = prefs.getBoolean(a(R.string.preference_use_high_quality_thumbs),AppConfig.FeatureFlags.pixabayEnabled);

		int columnCount = getColumnCount();
		layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
		informationText = (TextView) view.findViewById(R.id.informationText);

		appBar = (AppBarLayout) view.findViewById(R.id.appbar);

		recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

		// show the ad only when the list has enough room
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
				Log.d(TAG, "recycl: " + recyclerView.getHeight());
				if(recyclerView.getHeight() < DisplayUtils.dpToPixels(n(),150) ||
						!recyclerView.isShown()) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							adView.setVisibility(View.GONE);
						}
					}, 100);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(!AppConfig.cacheEnabled)
								adView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.b_2() {
			@Override
			public void a() {
				swipeRefresh.setRefreshing(false);

				String query = state.query;
                boolean hasErrors = state.loading;
                boolean showingFavorites = state.showingFavorites;
                boolean is_restored = state.restored;

				state.pageCount = 1;
				state.meta.resetSearches();

				// drop expired cached responses before searching again
				for(Map.Entry<AppConfig.ApiType, List<String>> it : state.idsByApi.entrySet()) {
					if (it.getValue() == null || it.getValue().size() == 0)
						continue;

					RequestCache cache = new RequestCache(n(), it.getKey().getApiName());
					for(int i=0;i<it.getValue().size();i++) {
						String id = it.getValue().get(i);
						String apiKey = "";
						if(it.getKey() == AppConfig.ApiType.Pixabay)
							apiKey = AppConfig.ApiSettings.getPixabayApiKey(n());
						RequestCache.CachedResult cachedResult = cache.getCachedResults(n(), id, apiKey, true,false);

						if(cachedResult != null && cachedResult.entry != null) {
							if (!cachedResult.entry.isValid(System.currentTimeMillis() / 1000)) {
								cache.clearCachedResult(n(), id, apiKey);
							}
						}
					}
					cache.save(n());
				}

				runSearch(query,  hasErrors,  showingFavorites,1,  true,  is_restored,false, false);
            }
		});

        recyclerView.setLayoutManager(layoutManager);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		List<ItemObject> items = getItems();

		adapter = new ImageSelectionAdapter(new DefaultSelection(), this,items);
		recyclerView.setAdapter(adapter);
		recyclerView.setEmptyView(informationText);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemViewCacheSize(20);
		recyclerView.setDrawingCacheEnabled(true);
		recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

		refreshTags();

		recyclerView.a(new androidx.recyclerview.widget.j.n() {
			@Override
			public void a(androidx.recyclerview.widget.j recyclerView, int positionStart, int itemCount) {
				super.a(recyclerView, positionStart, itemCount);
				final int [] arr = layoutManager.a((int[]) null);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMoreIfNeeded(arr[0]);
					}
				},1);
			}
		});

		final boolean unsplashEnabled = prefs.getBoolean(a(R.string.preference_enable_beta_unsplash), AppConfig.FeatureFlags.favoritesEnabled);
		unsplashToggle = (ToggleButton) view.findViewById(R.id.enableUnsplashSearch);
		unsplashToggle.setChecked(PrefsHelper.isUnsplashEnabled(p()));
		unsplashLayout = view.findViewById(R.id.drawer_unsplash_layout);
		openClipartText = (TextView) view.findViewById(R.id.drawer_openclipart_text);
		unsplashText = (TextView) view.findViewById(R.id.drawer_unsplash_text);
		pixabayText = (TextView) view.findViewById(R.id.drawer_pixabay_text);

		if(unsplashEnabled) {
			unsplashLayout.setVisibility(View.VISIBLE);
		} else {
			unsplashLayout.setVisibility(View.GONE);
		}
		unsplashLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean newVal = !unsplashToggle.isChecked();
				if(!newVal && !PrefsHelper.isLegacyEnabled(p()) &&
						!PrefsHelper.isPixabayEnabled(p())) {
					Toast.makeText(n(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}
				unsplashToggle.setChecked(newVal);
				PrefsHelper.setUnsplashEnabled(p(), newVal);

				searchFromState(state.query,state.loading,state.showingFavorites, state.restored);
			}
		});

		unsplashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked && !PrefsHelper.isLegacyEnabled(p()) &&
						!PrefsHelper.isPixabayEnabled(p())) {
					unsplashToggle.setChecked(true);
					Toast.makeText(n(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}

				if(PrefsHelper.isUnsplashEnabled(p()) &&
						isChecked)
					return;

				PrefsHelper.setUnsplashEnabled(p(), isChecked);

				searchFromState(state.query,state.loading,state.showingFavorites, state.restored);
			}
		});

		final ToggleButton enablePixabaySearch = (ToggleButton) view.findViewById(R.id.enablePixabaySearch);

        pixabayLayout = view.findViewById(R.id.drawer_pixabay_layout);
        pixabayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				boolean newVal = !enablePixabaySearch.isChecked();
				if(!newVal && !PrefsHelper.isLegacyEnabled(p()) &&
						!PrefsHelper.isUnsplashEnabled(p())) {
					Toast.makeText(n(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}
				enablePixabaySearch.setChecked(newVal);
				PrefsHelper.setPixabayEnabled(p(), newVal);
				searchFromState(state.query, state.loading, state.showingFavorites, state.restored);


            }
        });
        enablePixabaySearch.setChecked(PrefsHelper.isPixabayEnabled(p()));
        enablePixabaySearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked && !PrefsHelper.isLegacyEnabled(p()) &&
						!PrefsHelper.isUnsplashEnabled(p())) {
					enablePixabaySearch.setChecked(true);
					Toast.makeText(n(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}
				if(PrefsHelper.isPixabayEnabled(p()) &&
						isChecked)
					return;

				PrefsHelper.setPixabayEnabled(p(), isChecked);
				searchFromState(state.query, state.loading, state.showingFavorites, state.restored);
			}
        });

		final ToggleButton enableOpenClipartSearch = (ToggleButton) view.findViewById(R.id.enableOpenClipartSearch);

        enableOpenClipartSearch.setChecked(PrefsHelper.isLegacyEnabled(p()));
		openClipartLayout = view.findViewById(R.id.drawer_openclipart_layout);
		openClipartLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean newVal = !enableOpenClipartSearch.isChecked();
				if(!newVal && !PrefsHelper.isPixabayEnabled(p()) &&
						!PrefsHelper.isUnsplashEnabled(p())) {
					Toast.makeText(n(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}

				enableOpenClipartSearch.setChecked(newVal);
				PrefsHelper.setLegacyEnabled(p(), newVal);

				searchFromState(state.query,state.loading,state.showingFavorites, state.restored);
			}
		});

		enableOpenClipartSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked && !PrefsHelper.isPixabayEnabled(p()) &&
						!PrefsHelper.isUnsplashEnabled(p())) {
					enableOpenClipartSearch.setChecked(true);
					Toast.makeText(n(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}

				if(PrefsHelper.isLegacyEnabled(p()) &&
						isChecked)
					return;

				PrefsHelper.setLegacyEnabled(p(), isChecked);
				searchFromState(state.query, state.loading, state.showingFavorites, state.restored);
			}
		});

        final Button testButton = (Button) view.findViewById(R.id.start_test);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				AppConfig.debugEnabled = !AppConfig.debugEnabled;
                testButton.setText(AppConfig.debugEnabled ? "" : "");
				searchFromState("", true, false, true);

				drawerLayout.b();
            }
        });

		autoUpdateCheckBox = (CheckBox) view.findViewById(R.id.auto_update);
		autoUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					new Handler(Looper.myLooper()).postDelayed(new DebugInfoUpdater(GalleryFragment.this), 1000);
				}
			}
		});


		LinearLayout debugLayout = (LinearLayout) view.findViewById(R.id.debug_layout);

		debugText = (TextView) view.findViewById(R.id.debug_text);

		Button btn_discover = (Button) view.findViewById(R.id.btn_discover);
		btn_discover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!state.loading)
                    searchFromState("",  true,  false,true);
                drawerLayout.b();
			}
		});
		Button btn_favorites = (Button) view.findViewById(R.id.btn_favorites);
		btn_favorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!state.showingFavorites)
                    searchFromState("", false,  true,true);
                drawerLayout.b();
			}
		});

		Button btn_about = (Button) view.findViewById(R.id.btn_settings);
        btn_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(p(), SettingsActivity.class);
				boolean hasSearchResults = state.getUidsForType(ListType.General).size() != 0 || state.getUidsForType(ListType.Favorites).size() != 0;
				if(PrefsHelper.getSearchHistory(n()).isEmpty() && !hasSearchResults)
					intent.putExtra("historyEntriesExists", false);
				else
					intent.putExtra("historyEntriesExists", true);

                a(intent, 3009);
                drawerLayout.b();
            }
        });
		TextView app_version_text = (TextView) view.findViewById(R.id.app_version);
		StringBuilder version = new StringBuilder();
		version.append(a(R.string.app_name));

		version.append("");
		try {
			PackageInfo pInfo = n().getApplicationContext().getPackageManager().getPackageInfo(n().getApplicationContext().getPackageName(), 0);
			version.append(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			com.crashlytics.android.a_2.a(e);
			e.printStackTrace();
		}
		app_version_text.setText(version.toString());

		applyColorScheme();

		adView = (AdView) view.findViewById(R.id.adView);
		try {
			AdLoader.loadAd(adView);
		} catch (IllegalStateException e) {
			com.crashlytics.android.a_2.a(e);
		}

		if(savedInstanceState != null) {
			scheduleAutoRefresh();
		}

		if(savedInstanceState == null) {
            searchFromState("", true, false,true);
		}
		else {
			if(state.itemUids != null) {
				new LoadPersistedItemsTask(GalleryFragment.this)
						.execute();
			}
		}
        return view;
    }

	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		super.a(requestCode, resultCode, data);
		callbackManager.a(requestCode, resultCode, data);
		if(requestCode == 3009) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(n());
			// at least one export option has to stay enabled
			if(!prefs.getBoolean(a(R.string.preference_export_include_thumb), false) &&
					!prefs.getBoolean(a(R.string.preference_export_include_image), true) &&
					!prefs.getBoolean(a(R.string.preference_export_include_large_image), false) &&
					!prefs.getBoolean(a(R.string.preference_export_include_svg_image), false)) {
				prefs.edit().putBoolean(a(R.string.preference_export_include_image), true).commit();
			}
			applyColorScheme();
			boolean unsplashEnabled = prefs.getBoolean(a(R.string.preference_enable_beta_unsplash), AppConfig.FeatureFlags.favoritesEnabled);
			adapter.c();
			if(unsplashEnabled) {
				unsplashLayout.setVisibility(View.VISIBLE);
			} else {
				unsplashLayout.setVisibility(View.GONE);
			}
			if(suggestionsAdapter != null) {
				suggestionsAdapter.notifyDataSetChanged();
			}
			if(data != null && data.hasExtra("resultClearHistory") &&
					data.getBooleanExtra("resultClearHistory", false)) {
				state.getUidsForType(ListType.General).clear();
				state.getUidsForType(ListType.Favorites).clear();
				state.setPosition(ListType.General, 0);
				state.setPosition(ListType.Favorites, 0);
				p().invalidateOptionsMenu();
			}
		} else if(requestCode == 3008) {
			if(data != null) {
				if(data.hasExtra(PhotoViewFragment.RESULT_QUERY)) {
					searchFromState(data.getStringExtra(PhotoViewFragment.RESULT_QUERY), false, false, true);
				} else {
					int position = data.getIntExtra(PhotoViewFragment.RESULT_POSITION, 0);
					layoutManager.e(position);
					if(data.getBooleanExtra(PhotoViewFragment.RESULT_REFRESH, false)) {
						searchFromState(state.query, !state.showingFavorites ? state.loading : false, state.showingFavorites, state.restored);
					}
				}
			}
		} else if(requestCode == 1001) {
			if(resultCode == 1) {
				onDirectoryChosen(data.getStringExtra("selected_dir"));
			} else {
				int i = 0;
				while(i < state.queue.getItems().size()) {
					MediaExportItem mediaExportItem = state.queue.getItems().get(i);
					if(!mediaExportItem.isEnqueued() && removeMediaExportItem(mediaExportItem)) {
						continue;
					}
					i++;
				}
			}
		}
	}

    void applyColorScheme() {
        boolean distinctColor = PreferenceManager.getDefaultSharedPreferences(p())
                .getBoolean(n().getString(R.string.preference_show_distinct_color_image_borders), AppConfig.FeatureFlags.downloadEnabled);
		unsplashLayout.setBackground(new ColorDrawable(n().getResources().getColor(distinctColor ? AppConfig.ApiType.Unsplash.getLogoResId() :R.color.drawer_back)));
		openClipartLayout.setBackground(new ColorDrawable(n().getResources().getColor(distinctColor ? AppConfig.ApiType.OpenClipart.getLogoResId() : R.color.drawer_back)));
		pixabayLayout.setBackground(new ColorDrawable(n().getResources().getColor(distinctColor ? AppConfig.ApiType.Pixabay.getLogoResId() :R.color.drawer_back)));

		if(distinctColor) {
			openClipartText.setTextColor(n().getResources().getColor(android.R.color.white));
			unsplashText.setTextColor(n().getResources().getColor(android.R.color.white));
			pixabayText.setTextColor(n().getResources().getColor(android.R.color.white));

			openClipartText.setShadowLayer(1.6f, 1.5f, 1.3f, n().getResources().getColor(android.R.color.black));
			unsplashText.setShadowLayer(1.6f, 1.5f, 1.3f, n().getResources().getColor(android.R.color.black));
			pixabayText.setShadowLayer(1.6f, 1.5f, 1.3f, n().getResources().getColor(android.R.color.black));
		} else {
			openClipartText.setTextColor(n().getResources().getColor(android.R.color.black));
			unsplashText.setTextColor(n().getResources().getColor(android.R.color.black));
			pixabayText.setTextColor(n().getResources().getColor(android.R.color.black));

			openClipartText.setShadowLayer(0f, 0f, 0f, n().getResources().getColor(android.R.color.black));
			unsplashText.setShadowLayer(0f, 0f, 0f, n().getResources().getColor(android.R.color.black));
			pixabayText.setShadowLayer(0f, 0f, 0f, n().getResources().getColor(android.R.color.black));
		}
    }

	void clearPersistedItems() {
		File tmpDir = new File(n().getFilesDir(), "statePersistent");
		tmpDir.mkdirs();

		File fileList[] = tmpDir.listFiles();
		if(fileList == null)
			return;
		for(File tmp : fileList) {
			tmp.delete();
		}
	}

	public GalleryState getState() {
		return state;
	}

	boolean useHighQualityThumbs;
	private AdView adView;
	private CheckBox autoUpdateCheckBox;
	private TextView debugText;

    public boolean isListEmpty() {
        return adapter.isEmpty();
    }

    public boolean isDetailShown() {
		androidx.e.a.d_2 f = p().k().a(PhotoViewFragment.getFragmentName());
		if (f != null && f instanceof PhotoViewFragment) {
			return true;
		}
        return false;
    }

	public void addToFavorites(ItemObject item) {
		int imagePosition;
		for(imagePosition = 0; imagePosition < state.items.size() && !item.equals(state.items.get(imagePosition)); imagePosition++) {
		}

		ArrayList<Integer> positions = new ArrayList<>();
		positions.add(imagePosition);
		addExportItems(positions,ExportType.ToFavorites,item);
	}

	public void removeFromFavorites(ItemObject item) {
		favoritesStore.removeItem(p(), item.getId());
		File favoritesDir = new File(n().getFilesDir(), "favorites");
		String imageUrlLocal = item.getImageUrlLocal(true);
		new File(favoritesDir, imageUrlLocal).delete();
		String thumbImageUrlLocal = item.getThumbImageUrlLocal(true);
		new File(favoritesDir, thumbImageUrlLocal).delete();
	}

	public void replaceItem(ItemObject oldItem, ItemObject newItem) {
		int index = -1;
		for(int i = 0; i < adapter.getItems().size(); i++) {
			ItemObject tmp = (ItemObject) adapter.getItems().get(i);
			if(tmp.getApiType() == oldItem.getApiType() && tmp.getId().equals(oldItem.getId())) {
				index = i;
				break;
			}
		}
		if(index != -1) {
			adapter.getItems().set(index, newItem);
			adapter.a(index, null);
		}
	}

	public void hideKeyboardAndFocusList() {
		inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchView.clearFocus();
		recyclerView.requestFocus();
	}

    void searchFromSuggestion(String suggestion) {
		if (!state.sortDescending && (searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED)) {
            if (isDetailShown()) {
                return;
            }
			settingQuery = true;
            searchView.a(suggestion, false);
			settingQuery = false;

			inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			recyclerView.requestFocus();

			searchFromState(suggestion, false, state.showingFavorites,true);
        }
    }

	public boolean isFacebookLoggedIn() {
		return com.facebook.a_2.a() != null;
	}

	public void addExportItems(ArrayList<Integer> list, ExportType exportType, Parcelable itemObject) {
		for(int i=0;i<list.size();i++) {
			int index = list.get(i);
			ItemObject item = state.items.get(index);
			List<ItemObject.ItemObjectUrl> items = null;
			if(exportType == ExportType.ToFavorites) {
				items = item.getItemObjectUrls();
			} else  {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(n());
				items = item.getItemObjectUrls(
						sharedPref.getBoolean(a(R.string.preference_export_include_thumb), false),
						sharedPref.getBoolean(a(R.string.preference_export_include_image), true),
						sharedPref.getBoolean(a(R.string.preference_export_include_large_image), false),
						sharedPref.getBoolean(a(R.string.preference_export_include_svg_image), false));
			}

			for(ItemObject.ItemObjectUrl tmp : items) {
				MediaExportItem mediaExportItem = new MediaExportItem(tmp.url, tmp.localPath, item.getId(), item, exportType);
				state.queue.getItems().add(mediaExportItem);
			}
		}

		state.lastAction = exportType;
		if(exportType == ExportType.ToFolder &&
				android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean needReadPermission = androidx.core.app.a_2.a(p(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED;
			boolean needWritePermission = androidx.core.app.a_2.a(p(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED;

			if(needReadPermission || needWritePermission) {
				a(
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE
						},
						2008
				);

				return;
			}
		}
		startExport(exportType);

	}

	@Override
	public void a(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2008: {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startExport(state.lastAction);
				} else {
					for(int i=0;i<state.queue.getItems().size();i++) {
						MediaExportItem mediaExportItem = state.queue.getItems().get(i);
						if(!mediaExportItem.isEnqueued()) {
							removeMediaExportItem(mediaExportItem);
							i--;
						}
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.a(newConfig);
	}

	@Override
	public void  e(Bundle savedInstanceState) {
		super.e(savedInstanceState);
		savedInstanceState.putParcelable("saved_state", getState());
	}

	public MediaExportItem findExportItem(int position) {
		ItemObject tmp = state.items.get(position);
		for(int i=0;i<state.queue.getItems().size();i++) {
			MediaExportItem item = state.queue.getItems().get(i);
			if(item.getItemObject().equals(tmp)) {
				return item;
			}
		}
		return null;
	}

	boolean settingQuery = false;
	boolean suppressQueryEvents = false;
	SearchView searchView;
	@Override
	public void a(Menu menu) {
		if(menu == null)
			return;
		super.a(menu);

		if(p() == null)
			return;

		if(drawerLayout.j(drawerList)) {
			inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}

		backMenuItem = menu.findItem(R.id.gallery_activity_go_back);
		if (backMenuItem != null) {
            ListType type = state.getListType();
            boolean enabled = state.getPosition(type) > 0;
			Drawable icon = q().getDrawable(R.drawable.ic_keyboard_arrow_left_white_24dp);
			if (!enabled) {
				icon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}
			backMenuItem.setEnabled(enabled);
			backMenuItem.setIcon(icon);
		}

		forwardMenuItem = menu.findItem(R.id.gallery_activity_go_forward);
		if (forwardMenuItem != null) {
            ListType type = state.getListType();
            boolean enabled = state.getPosition(type) + 1 < state.getUidsForType(type).size();
			Drawable icon = q().getDrawable(R.drawable.ic_keyboard_arrow_right_white_24dp);
			if (!enabled) {
				icon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}
			forwardMenuItem.setEnabled(enabled);
			forwardMenuItem.setIcon(icon);
		}
	}

    void searchFromState(String query, boolean hasErrors, boolean showingFavorites, boolean is_restored, int unused) {
        searchFromState(query, hasErrors, showingFavorites, is_restored);
    }

	@Override
	public boolean a(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		int id = item.getItemId();

		ListType listType = state.getListType();
		if(id == R.id.gallery_activity_go_back && !isDetailShown()) {
			if(state.getPosition(listType) > 0) {
				state.setPosition(listType, state.getPosition(listType) - 1);
				String query = state.getUidsForType(listType).get(state.getPosition(listType));
				settingQuery = true;
				searchView.a(query, false);
				settingQuery = false;
				searchWithoutHistory(query, state.getPosition(listType) == 0 && TextUtils.isEmpty(query), state.showingFavorites, false);
				if (p() != null)
					p().invalidateOptionsMenu();
			}
		} else if(id == R.id.gallery_activity_go_forward && !isDetailShown()) {
            if(state.getPosition(listType) + 1 < state.getUidsForType(listType).size()) {
				state.setPosition(listType, state.getPosition(listType) + 1);
				String query = state.getUidsForType(listType).get(state.getPosition(listType));
				settingQuery = true;
				searchView.a(query, false);
				settingQuery = false;
				searchWithoutHistory(query,  false,  state.showingFavorites,false);
			}
		}

		if(isDetailShown())
			return true;

		if (drawerToggle.a(item)) {
			return true;
		}

		// Handle your other action bar items...
		return super.a(item);
	}

	@Override
	public void a(Menu menu, MenuInflater inflater) {
		super.a(menu, inflater);
		if(p() == null)
			return;
		boolean isSearchFragmentFocused = searchView != null ? searchView.hasFocus() : false;
		inflater.inflate(R.menu.gallery_activity_menu_main, menu);

		menu.findItem(R.id.gallery_activity_action_search);

		searchView = (SearchView) androidx.core.h.g.a(menu.findItem(R.id.gallery_activity_action_search));
		suggestionsAdapter = new SuggestionAdapter(p(), this);
		searchView.setSuggestionsAdapter(suggestionsAdapter);

		searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

		searchView.setOnSuggestionListener(new SearchView.d_2() {
			@Override
			public boolean a(int position) {
				return false;
			}

			@Override
			public boolean b(int position) {
				SuggestionAdapter.WordCursor c = (SuggestionAdapter.WordCursor)suggestionsAdapter.getItem(position);
				final String index = c.getString(1);

				settingQuery = true;
				searchView.a(index,true);
				settingQuery = false;

				searchView.clearFocus();
				return true;
			}
		});

		searchAutoComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(suppressQueryEvents)
					return;
				searchAutoComplete.setThreshold(1);
				searchAutoComplete.showDropDown();
			}
		});

		searchAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if(v == searchAutoComplete && suppressQueryEvents) {
					}
				}
			}
		});

        int options = searchView.getImeOptions();
		options |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		searchView.setImeOptions(options);

		settingQuery = true;
		searchView.a(state.query, false);
		settingQuery = false;

		searchView.setIconifiedByDefault(false);

		if (p() != null) {
			searchView.setQueryHint(a(R.string.search_hint));
		}
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(suppressQueryEvents) {
					return;
				}
				suppressQueryEvents = true;
				// hide the back/forward items while the search field has focus
				if (backMenuItem != null && forwardMenuItem != null) {
					if (hasFocus) {
						if (backMenuItem.isVisible()) {
							backMenuItem.setVisible(false);
						}
						if (forwardMenuItem.isVisible()) {
							forwardMenuItem.setVisible(false);
						}
						searchView.requestFocus();
					} else {
                        if (!backMenuItem.isVisible()) {
                            backMenuItem.setVisible(true);
                        }
                        if (!forwardMenuItem.isVisible()) {
                            forwardMenuItem.setVisible(true);
                        }
                    }
                }
				suppressQueryEvents = false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.c_2() {
			private void runQuery(String query, boolean clearCached) {
				suppressQueryEvents = true;
				if(clearCached)
					searchAutoComplete.dismissDropDown();
				searchWithHistory(query, false, state.showingFavorites, false, clearCached);
				suppressQueryEvents = false;

				if(clearCached)
					searchView.clearFocus();
			}

			@Override
			public boolean a(String query) {
				runQuery(query,true);
				return false;
			}
			@Override
			public boolean b(final String query) {
				if(settingQuery)
					return false;

                if(state.showingFavorites) {
					runQuery(query,false);
					return false;
				}

				if(!TextUtils.isEmpty(query))
					return false;
				searchWithHistory("",  true,  state.showingFavorites,false, false);
				return false;
			}
		});

        if (isSearchFragmentFocused) {
			searchView.requestFocus();
		}
	}
}
