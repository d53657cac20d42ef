/*
 * Drives the image gallery screen: it takes queries from the toolbar search view, the drawer
 * buttons and the tag chips, runs them off the main thread through SearchAsyncTask against the
 * enabled image APIs or the stored favorites, and shows the results in a staggered grid backed by
 * state.items. All screen state lives in one GalleryState object that is saved in the instance
 * bundle, while result items are also serialized one file per item so LoadPersistedItemsTask can
 * reload them after recreation. Exports are queued as MediaExportItem entries in state.queue,
 * started by startDownloads, finished through a local broadcast handled by downloadReceiver, and
 * polled each second by autoRefreshRunnable while the queue is not empty. The state.searching flag
 * gates runSearch, and requests arriving while it is set are parked in state.pendingSearches and
 * replayed by PendingSearchRunner.
 */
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
import android.util.Base64;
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

/**
 * Instances come from newInstance; onCreateView builds the views, the state and the adapter, so
 * most fields here are only usable after it has run.
 */
public class GalleryFragment extends androidx.fragment.app.Fragment {

	private static final String TAG = "";
	/**
	 * The text field inside the toolbar search view, looked up in onCreateOptionsMenu; the drawer
	 * toggle dismisses its suggestion drop-down when the drawer opens.
	 */
	public SearchView.SearchAutoComplete searchAutoComplete;
	/**
	 * Handler() with Looper.myLooper() binds to the looper of the thread that constructs the
	 * fragment.
	 */
	Handler uiHandler = new Handler(Looper.myLooper());
	private StaggeredGridLayoutManager layoutManager;
	private AppBarLayout appBar;
	private InputMethodManager inputMethodManager;
	private ProgressBar progressBar;
	private  EmptyRecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Obtained from InstanceHolder in onCreateView; requests are enqueued here and later looked up
	 * or removed by the id stored on each MediaExportItem.
	 */
	private DownloadManager downloadManager;

	/**
	 * Kept after onPrepareOptionsMenu so the search field's focus listener can hide and show them
	 * without a new menu pass.
	 */
	MenuItem backMenuItem, forwardMenuItem;
	private ImageSelectionAdapter adapter;
	private DrawerLayout drawerLayout;
	private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

	SuggestionAdapter suggestionsAdapter;

	/**
	 * Single source of truth for the screen: query, mode flags, page count, result items, history
	 * lists, pending searches and the export queue; it is put into the saved-instance bundle by
	 * onSaveInstanceState.
	 */
	GalleryState state;

	FavoritesStore favoritesStore;
    /**
     * One worker thread, so the local file copies submitted by startDownloads run one after
     * another and never on the main thread; it is shut down in onDestroy.
     */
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

	/**
	 * Must run before initFacebookLogin, because updateLoginView dereferences loginContainer and
	 * likeView, which are only assigned here.
	 */
	private void bindViews(View view) {
		loginContainer = (LinearLayout)view.findViewById(R.id.btnLoginToLike);
		likeView = (LikeView) view.findViewById(R.id.likeView);
		likeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
		likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
		likeView.setObjectIdAndType("http://gallery-images.example", LikeView.ObjectType.PAGE);
		likeView.setFragment(this);
		loginContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Asks only for the public profile read permission; the login result returns
				// through onActivityResult, which forwards it to callbackManager.
				com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(GalleryFragment.this, Arrays.asList(new String[]{"public_profile"}));
			}
		});
	}

	/**
	 * Loaded from preferences in onCreateView and set for good the first time the drawer opens;
	 * while it is false and there is no saved state the drawer is opened automatically at start.
	 */
	private boolean navDrawerLearned;
	private boolean hasSavedState;

	private LinearLayout discoverItemsContainer;
	private TagsTextView discoverItems;
	private Toolbar toolbar;

	/**
	 * Returns the pixel width of one column of the screen width. Example: a 1080 px wide display
	 * with 3 columns gives 360; 0 columns gives the full 1080; a null context gives the fixed 250.
	 */
	public static int getColumnWidth(Context context, int numberOfColumns) {
		if(context == null)
			return 250;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (numberOfColumns == 0)
			return metrics.widthPixels;
		else
			return metrics.widthPixels / numberOfColumns;
	}

	/**
	 * Removes finished export entries from the queue only when the entry allows removal; favorites
	 * entries must also be marked exported. Copy and favorites entries get their progress field
	 * set to 100, the value onSuccess stores for a complete download, before removal.
	 */
	private void cleanupItem(MediaExportItem mediaExportItem) {
		if(mediaExportItem.getExportType() == ExportType.ToFolder &&
				mediaExportItem.canBeRemoved()) {
			removeMediaExportItem(mediaExportItem);
		}
		if(mediaExportItem.getExportType() == ExportType.Copy &&
				mediaExportItem.canBeRemoved()) {
			mediaExportItem.setSizeBytes(100);
			removeMediaExportItem(mediaExportItem);
		}
		if(mediaExportItem.getExportType() == ExportType.ToFavorites &&
				mediaExportItem.isExported() &&
				mediaExportItem.canBeRemoved()) {
			mediaExportItem.setSizeBytes(100);
			removeMediaExportItem(mediaExportItem);
		}
	}

	/**
	 * Hides the keyboard and search focus while the drawer is open and gives them back when it
	 * closes, remembering the focus in wasSearchFocused between the two callbacks.
	 */
	public class GalleryDrawerToggle extends androidx.appcompat.app.ActionBarDrawerToggle {
		boolean wasSearchFocused = false;
		public GalleryDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
			super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
			// Replaces the default arrow drawable; FavoriteNavigationDrawable reads
			// state.showingFavorites on every draw, so the icon follows the current mode.
			navigationDrawable = new FavoriteNavigationDrawable(activity);
			setDrawerArrowDrawable(navigationDrawable);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			if(getActivity() != null && ((GalleryActivity)getActivity()).getSupportActionBar() != null) {
				((GalleryActivity)getActivity()).getSupportActionBar().setTitle(R.string.drawer_opened);
			}
			// Captured before focus is cleared below, so onDrawerClosed knows whether to return
			// focus and reopen the keyboard.
			wasSearchFocused = searchView.hasFocus();
			inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			// The preference is written only once; after that navDrawerLearned stays true and the
			// drawer is no longer opened automatically.
			if(!navDrawerLearned) {
				navDrawerLearned = true;
				PreferenceManager.getDefaultSharedPreferences(getActivity())
						.edit()
						.putBoolean("navigation_drawer_learned", true)
						.apply();
			}
			// Triggers onPrepareOptionsMenu, which hides the keyboard while the drawer is open.
			getActivity().supportInvalidateOptionsMenu();
			searchAutoComplete.dismissDropDown();
			searchView.clearFocus();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
			if(((GalleryActivity)getActivity()).getSupportActionBar() != null) {
				((GalleryActivity)getActivity()).getSupportActionBar().setTitle(R.string.drawer_closed);
			}
			// Only restores focus and forces the keyboard if the search field had focus when the
			// drawer opened.
			if (wasSearchFocused) {
				searchView.requestFocus();
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Central entry for every search. pageCount 1 starts a new result list and any higher value
	 * appends the next page; addToHistory pushes the query onto the back/forward list of the
	 * current mode; clearCached resets ImageSearch's stored searches; clearFocus is passed on to
	 * appendResults. The flow is: queue if busy, handle the empty query, normalize the query,
	 * update history, swap the empty view to the progress bar, update state for page 1, then start
	 * SearchAsyncTask.
	 */
	private void runSearch(String query, boolean editorChoice, boolean showingFavorites, int pageCount, boolean addToHistory, boolean tagSearch, boolean clearFocus,boolean clearCached) {
		String q = query;
		if(getActivity() == null)
			return;

		// a search is already running: queue this one and cancel the current task
		if(state.searching) {
			// Only the newest request survives: the list is cleared first, so a burst of calls
			// while a search runs ends with just the last one being replayed.
			state.pendingSearches.clear();
			state.pendingSearches.add(new FilterOption(query,editorChoice,showingFavorites,pageCount,addToHistory,tagSearch,clearFocus, clearCached));
			if(searchTask != null)
				searchTask.cancel(false);
			// PendingSearchRunner checks every 100 ms until state.searching is cleared by the
			// cancelled or finished task.
			handler.postDelayed(new PendingSearchRunner(GalleryFragment.this), 100);
			return;
		}
		if(clearCached)
			state.imageSearch.resetSearches();

		// The information text is chosen first so it is right whichever branch below makes it the
		// empty view.
		if(showingFavorites && favoritesStore.isEmpty()) {
			informationText.setText(R.string.information_text_no_favorites);
		} else
			informationText.setText(R.string.information_text);
		// An empty query outside editor choice and favorites starts no request: state is reset to
		// page 1 with no ids, the grid is cleared, and the information text becomes the empty
		// view. Example: clearing the search field while browsing general results ends here.
		if(TextUtils.isEmpty(query) && !editorChoice && !showingFavorites) {
			state.query = query;
			state.tagSearch = false;
			state.pageCount = 1;
			state.idsByApi.clear();
			state.editorChoice = false;
			clearResults();
			informationText.setVisibility(View.VISIBLE);
			informationText.setText(R.string.information_text);
			recyclerView.setEmptyView(informationText);
			return;
		}

		if(state.searching) {
			return;
		}
		// Set before the task is created so loadMoreIfNeeded and further runSearch calls see it;
		// it is cleared in handleResult's finally block or in onCancelled.
		state.searching = true;

		// Normalization and history update happen only for a changed query, so loading later pages
		// of the same query leaves the history alone; queries starting with "user:" skip
		// normalization.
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
				// Example: "red, car & blue sky" becomes "red  car   blue sky" after the character
				// pass, then "red car blue sky" after trim and space collapsing, and the loop
				// below keeps only "red car".
				q = sb.toString().trim().replaceAll("[ ]+", " ");

				String[] components = q.split(" ");
				sb.setLength(0);
				for (int i = 0; i < components.length && i < 2; i++) {
					if (sb.length() != 0) sb.append(' ');
					sb.append(components[i]);
				}
				q = sb.toString();
			}

			// Each mode has its own history list. Entries after the current position are dropped
			// before the new one is appended, so with history [a, b, c] at position 0 a new query
			// d leaves [a, d] at position 1.
			ListType listType = showingFavorites ? ListType.Favorites : ListType.General;
			if(addToHistory) {
				for (int i = state.getUidsForType(listType).size() - 1; i > state.getPosition(listType); i--) {
					state.getUidsForType(listType).remove(i);
                }
                state.getUidsForType(listType).add(q);
                state.setPosition(listType, state.getUidsForType(listType).size() - 1);
            }
        }

		// While the task runs the progress bar is the empty view; handleResult and onCancelled
		// switch back to the information text.
		informationText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		recyclerView.setEmptyView(progressBar);

		// Only a first page resets the query, flags and per-API id lists; later pages keep them so
		// new results append to the same list.
		if(pageCount == 1) {
			state.query = q;
			state.tagSearch = tagSearch;
			state.editorChoice = editorChoice;
			state.showingFavorites = showingFavorites;
			state.pageCount = 1;
			state.idsByApi.clear();
		}
		if(getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}

		// Recreated and reattached so the toggle draws with the mode just stored in
		// state.showingFavorites.
		navigationDrawable = new FavoriteNavigationDrawable(getActivity());
		drawerToggle.setDrawerArrowDrawable(navigationDrawable);

		// The task holds the fragment only through a weak reference and delivers on the main
		// thread; searchTask is kept so a later runSearch or onDestroy can cancel it.
		searchTask = new SearchAsyncTask(
				q,
				editorChoice,
				showingFavorites,
                pageCount,
                GalleryFragment.this,
                tagSearch,
				clearFocus
        ).execute();
	}

	/**
	 * First page, recorded in history, cached searches reset; used by the drawer buttons, source
	 * toggles, tag clicks and the photo view result.
	 */
	void searchFromState(String query, boolean editorChoice, boolean showingFavorites, boolean tagSearch) {
		runSearch(query,  editorChoice,  showingFavorites,1,  true,  tagSearch,false, true);
	}

	/**
	 * Same as searchFromState but without touching history, so back/forward navigation can replay
	 * entries without adding new ones.
	 */
	private void searchWithoutHistory(String query, boolean editorChoice, boolean showingFavorites, boolean tagSearch) {
		runSearch(query,  editorChoice,  showingFavorites,1,  false,  tagSearch,false, true);
	}

    /**
     * Variant used by the search field: records history and passes clearFocus so appendResults can
     * drop the field's focus after results arrive.
     */
    private void searchWithHistory(String query, boolean editorChoice, boolean showingFavorites, boolean tagSearch,boolean clearFocus) {
        runSearch(query, editorChoice, showingFavorites, 1, true, tagSearch, clearFocus, true);
    }

	/**
	 * Keeps state.items consistent with the adapter. A trailing item whose thumbnail width is 0 is
	 * the placeholder created with ItemObject.create and zero sizes; it is removed first and
	 * re-added only while more results exist. Example: totalResults 100 and 40 loaded items give
	 * 41 entries; loading page two removes the placeholder, adds 40 and appends a new placeholder,
	 * giving 81.
	 */
	private void appendResults(List<ItemObject> newItems, boolean append, boolean clearFocus) {
		int lastSize = state.items.size();
		// drop the trailing placeholder item
		if(state.items.size() != 0 && state.items.get(state.items.size() - 1).getThumbImageWidth() == 0) {
			// Pre-decrement makes lastSize both the removed index and the count of real items,
			// which later marks where the inserted range starts.
			state.items.remove(--lastSize);
			adapter.notifyItemRemoved(lastSize);
		}
		// Replace mode clears the list; with no new items the app bar is expanded so the empty
		// view is fully visible.
		if(!append) {
			if(newItems.isEmpty()) {
				appBar.setExpanded(true, true);
			}
			state.items.clear();
		}
		for (ItemObject item : newItems) {
			state.items.add(item);
		}

		// The placeholder is only added when the list is not empty and fewer items are loaded than
		// the reported total.
		if(state.items.size() < state.totalResults && state.items.size() != 0) {
			state.items.add(ItemObject.create(AppConfig.ApiType.Pixabay, 0, 0, 0, 0));
		}

		// A replace rebinds everything, an append only notifies the inserted range starting at the
		// former end.
		if(!append) {
			adapter.notifyDataSetChanged();
		} else {
			adapter.notifyItemRangeInserted(lastSize, state.items.size() - lastSize);
		}

		// After the first fill the bar is expanded and the list scrolled to the top; posting runs
		// this after the adapter changes have been applied.
		if(lastSize == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					appBar.setExpanded(true, true);
					layoutManager.scrollToPositionWithOffset(0, 0);
				}
			});
		}

		// An open photo pager pages through the same items, so its adapter is refreshed too; an
		// IllegalArgumentException from that refresh is only logged.
		androidx.fragment.app.Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
		if(f != null && f instanceof PhotoViewFragment) {
			if(f.getActivity() != null) {
				try {
					((PhotoViewFragment) f).getAdapter().notifyDataSetChanged();
				} catch (IllegalArgumentException e) {
					com.crashlytics.android.Crashlytics.logException(e);
				}
			}
		}

		// Shows state.topTags, which handleResult fills before calling this method.
		refreshTags();

		if(clearFocus && searchView != null)
			searchView.clearFocus();
	}

	/**
	 * Removes every queue entry with the same item object and source URL, or by equality when the
	 * entry has no item object, cancelling the download in the manager for all but Copy entries,
	 * then rebinds the matching grid cell. It returns true on every path, which the
	 * directory-chooser cancel loop in onActivityResult relies on.
	 */
	private boolean removeMediaExportItem(MediaExportItem item) {
		if(item.getItemObject() != null) {
			for(int i=0;i<state.queue.getItems().size();i++) {
				MediaExportItem tmp = state.queue.getItems().get(i);
				if(item.getItemObject().equals(tmp.getItemObject()) &&
					item.getSourceUrl().equals(tmp.getSourceUrl())) {
					if(tmp.getExportType() != ExportType.Copy)
						downloadManager.remove(tmp.getEnqueue());
					state.queue.getItems().remove(i);
					// Steps back after a removal so the entry that slid into this index is still
					// checked.
					i--;
				}
			}
		} else {
			state.queue.getItems().remove(item);
			if(item.getExportType() != ExportType.Copy)
				downloadManager.remove(item.getEnqueue());
		}
		int index = -1;
		for(int i=0;i<state.items.size();i++) {
			if(state.items.get(i).equals(item.getItemObject())) {
				index = i;
				break;
			}
		}
		// The item may no longer be in the grid, for example after a new search replaced the
		// results.
		if(index == -1)
			return true;

		adapter.notifyItemChanged(index, false);
		adapter.notifyItemChanged(index);

		return true;
	}

	private List<ItemObject> getItems() {
		return state.items;
	}

	/**
	 * The simple class name, used as this fragment's tag.
	 */
	public static String getTagName() {
		return "" + GalleryFragment.class.getSimpleName();
	}

	/**
	 * A stored value of 0 means automatic: the width in dp divided by 180, raised to at least 3.
	 * Example: 1080 px at density 2.625 is about 411 dp, giving 2, which becomes 3; 1600 px at
	 * density 2 is 800 dp, giving 4.
	 */
	private int getColumnCount() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int numberOfColumns = sharedPref.getInt(getString(R.string.preference_number_of_columns), 0);
		if (numberOfColumns == 0) {
			numberOfColumns = computeColumnCount(getActivity());
			if (numberOfColumns < 3)
				numberOfColumns = 3;
		}
		return numberOfColumns;
	}

	com.facebook.CallbackManager callbackManager;
	LikeView likeView;
	LinearLayout loginContainer;

	/**
	 * Creates the callbackManager that onActivityResult forwards to; after a successful login the
	 * view is refreshed 250 ms later. The callback is unregistered in onDestroyView.
	 */
	private void initFacebookLogin() {
		callbackManager = com.facebook.CallbackManager.Factory.create();
		com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
			@Override
			public void onCancel() {

			}

			@Override
			public void onError(com.facebook.FacebookException error) {
				com.crashlytics.android.Crashlytics.logException(error);
				error.printStackTrace();
			}

			@Override
			public void onSuccess(com.facebook.login.LoginResult result) {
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

	/**
	 * Shows exactly one of the two views: the login button without an access token, the like box
	 * with one.
	 */
	private void updateLoginView() {
		if(!isFacebookLoggedIn()) {
			loginContainer.setVisibility(View.VISIBLE);
			likeView.setVisibility(View.GONE);
		} else {
			loginContainer.setVisibility(View.GONE);
			likeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the one-second polling loop; autoRefreshRunnable reposts itself while the export
	 * queue is not empty.
	 */
	private void scheduleAutoRefresh() {
		handler.postDelayed(autoRefreshRunnable, 1000);
	}

	/**
	 * Called once a second by autoRefreshRunnable. Finished entries are passed to cleanupItem;
	 * entries still active in the manager and not updated within the time limit are removed,
	 * marked failed and given progress 100001, which getErrorText turns into the timeout message.
	 */
	private void refreshDownloadStatus() {
				for (int i = 0; i < state.queue.getItems().size(); i++) {
					MediaExportItem item = state.queue.getItems().get(i);
					if(item.getDownloadStatus() == DownloadManager.STATUS_SUCCESSFUL ||
							item.getDownloadStatus() == DownloadManager.STATUS_FAILED) {
						cleanupItem(item);
					}
					if (item.isEnqueued()) {
						DownloadManager.DownloadStatus status = downloadManager.getStatus(item.getEnqueue());
						if (status.status != DownloadManager.STATUS_NOT_FOUND &&
								status.status != DownloadManager.STATUS_SUCCESSFUL &&
								status.status != DownloadManager.STATUS_FAILED) {
							long now = System.currentTimeMillis();
							// downloads not updated for two minutes are treated as failed
							boolean timeout = false;
							// Pending downloads are never timed out; for other active states the
							// limit is 1000 * 60 * 2 = 120000 ms since getLastUpdated.
							if (status.status != DownloadManager.STATUS_PENDING) {
								if (status.status == DownloadManager.STATUS_RUNNING)
									timeout = now - item.getLastUpdated() > 1000 * 60 * 2;
								else
									timeout = now - item.getLastUpdated() > 1000 * 60 * 2;
							}
							if (timeout) {
								removeMediaExportItem(item);
								item.setDownloadStatus(DownloadManager.STATUS_FAILED);
								item.setProgress(100001);
								// Steps back because removeMediaExportItem has taken this entry
								// out of the queue.
								i--;
							}
						}
					}

				}
	}

	/**
	 * Feeding an empty list through appendResults in replace mode clears the items, the tag chips
	 * and the placeholder in one path; the menu is invalidated so back/forward icons update.
	 */
	private void clearResults() {
		state.topTags.clear();
		appendResults(new ArrayList<ItemObject>(), false, false);

		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Fills the debug text with cache and timing figures and reposts itself every second; it stops
	 * once the fragment is gone, detached, not resumed, without an activity, or the auto-update
	 * box is unchecked. The weak reference keeps a pending post from holding the fragment.
	 */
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

			if(ac.isDetached())
				return;

			if(!ac.isResumed())
				return;

			if(ac.getActivity() == null)
				return;

			if(!ac.autoUpdateCheckBox.isChecked())
				return;

			StringBuilder sb = new StringBuilder();
			androidx.fragment.app.FragmentActivity activity = ac.getActivity();

			// Integer averages in ms; an empty list leaves 0. Example: timestamps 120, 80 and 100
			// give 100.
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


			// One line per stored query id across all APIs, numbered consecutively, with the cache
			// entry's age or "?" when nothing is cached.
			for (Map.Entry<AppConfig.ApiType, List<String>> it : ac.state.idsByApi.entrySet()) {
				if (it.getValue() == null || it.getValue().size() == 0)
					continue;

				RequestCache cache = new RequestCache(ac.getContext(), it.getKey().getApiName());
				for (int i = 0; i < it.getValue().size(); i++) {
					String id = it.getValue().get(i);
					String apiKey = "";
					// Only Pixabay cache entries are looked up with the API key.
					if (it.getKey() == AppConfig.ApiType.Pixabay)
						apiKey = AppConfig.ApiSettings.getPixabayApiKey(ac.getContext());
					RequestCache.CachedResult cachedResult = cache.getCachedResults(ac.getContext(), id, apiKey, true,false);

					requestNo++;

					String cacheId = it.getKey().getApiName();
					String created = "?";
					if (cachedResult != null && cachedResult.entry != null)
						created = cachedResult.entry.getAgeDescription();
					sb.append("#" + requestNo + ": " + cacheId + ", " + created + "\n");
				}
			}

			sb
			.append( PrefsHelper.getRateLimitInfo(ac.getActivity()) +"\nAntyAbuseWait: " + PrefsHelper.getRequestDelay(activity) + "s" +
							"\nAvg. img. server downloaded: " + avgGeneralTime + "ms" +
							"\nAvg. img. server cached: " + avgLocalTime + "ms")

			.append("\nCache dir: " + Formatter.formatShortFileSize(activity, PrefsHelper.getCacheSize(activity)) +
							"\nFiles dir: " + Formatter.formatShortFileSize(activity, PrefsHelper.getFilesSize(activity)));
			sb.append("\n");

			ac.debugText.setText(sb.toString());

			// Reposted on the current looper; the checks at the top end the chain.
			new Handler(Looper.myLooper()).postDelayed(this, 1000);
		}
	}

	private void refreshTags() {
		discoverItems.setTags(state.topTags);
	}

	/**
	 * Screen width in dp divided by 180 dp per column, truncated; getColumnCount applies the
	 * minimum of 3.
	 */
	public static int computeColumnCount(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return (int) (displayMetrics.widthPixels / displayMetrics.density / 180.0f);
	}

	/**
	 * Creates the fragment with an empty arguments bundle.
	 */
	public static GalleryFragment newInstance() {
		GalleryFragment fragment = new GalleryFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Requests the next page when the visible window reaches within state.columns items of the end
	 * and more results exist. Example: first visible 30, 12 visible, 3 columns: 45 is at least 44
	 * loaded items and 44 is below a total of 200, so page pageCount + 1 is searched. Nothing
	 * happens while a search runs.
	 */
	protected void loadMoreIfNeeded(int firstVisibleItem) {
		state.visibleItemCount = recyclerView.getChildCount();
		state.firstVisiblePosition = firstVisibleItem;

		if(state.searching) {
			return;
		}

		if(state.firstVisiblePosition + state.visibleItemCount + state.columns >= state.items.size() && state.items.size() < state.totalResults) {
			// Hides the keyboard and moves focus to the list before loading more.
			if(!state.items.isEmpty() && searchView != null && searchView.getWindowToken() != null) {
				inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				recyclerView.requestFocus();
			}
			// clearCached is false so ImageSearch keeps its state and continues the same query;
			// the query is unchanged, so runSearch does not add a history entry.
			runSearch(state.query, state.editorChoice, state.showingFavorites, state.pageCount + 1,true, state.tagSearch,false, false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Brings the toggle's indicator in line with the drawer's current open or closed state
		// once the activity exists.
		drawerToggle.syncState();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		com.facebook.login.LoginManager.getInstance().unregisterCallback(callbackManager);
	}

	public int getSpanCount() {
		return layoutManager.getSpanCount();
	}
	/**
	 * First visible position seen by the debug auto-search's previous check; -1 means no check has
	 * run yet.
	 */
	int lastFirstVisible = -1;

	/**
	 * Debug-only loop, inert unless AppConfig.DebugEnabled. With more than 10 items, the end not
	 * visible and fewer than 4 pages, it scrolls to the end and rechecks every 5 s until the first
	 * visible position stops changing, then runs itself again after 1.5 s; otherwise it searches a
	 * random top tag.
	 */
	Runnable autoSearchRunnable = new Runnable() {
		@Override
		public void run() {
			if(!AppConfig.DebugEnabled)
				return;
			int[] arr = layoutManager.findFirstVisibleItemPositions(null);
			int firstVisible = arr[0];
			int visibleCount = recyclerView.getChildCount();
			boolean search = true;
			if(state.items.size() > 10 && firstVisible + visibleCount < state.items.size() && state.pageCount < 4) {
				if(firstVisible + visibleCount < state.items.size()) {
					search = false;
					lastFirstVisible = -1;
					recyclerView.smoothScrollToPosition(state.items.size());

					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							int[] arr = layoutManager.findFirstVisibleItemPositions(null);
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
			if(state.topTags.size() == 0)
				query = "";
			else {
				ImageEntry [] arr2 = state.topTags.toArray(new ImageEntry[state.topTags.size()]);
				// Picks an index in 0 to size - 1; the modulo keeps it in range. Example: 25 tags
				// and a random value of 0.99 give index 24.
				int index = (int)(Math.random() * state.topTags.size()) % state.topTags.size();
				ImageEntry imageEntry = arr2[index];
				query = imageEntry.getName();
			}
			// A tag used within the last 10 queries is replaced by an empty query, which makes
			// runSearch clear the results without starting a task.
			if(recentQueries.contains(query))
				query = "";

			// Keeps at most the 10 most recent queries, dropping the oldest.
			recentQueries.add(query);
			if(recentQueries.size() > 10)
				recentQueries.remove(0);
			searchFromState(query,false,false,true);
		}
	};

	/**
	 * Colors the drawer arrow with the accent color in favorites mode and the drawer color
	 * otherwise, and in favorites mode draws a tinted heart beside it.
	 */
	public class FavoriteNavigationDrawable extends androidx.appcompat.graphics.drawable.DrawerArrowDrawable {
		public FavoriteNavigationDrawable(Context context) {
			super(context);
		}

        @Override
        public void draw(Canvas canvas) {
            if(state.showingFavorites)
                setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent));
            else
                setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.drawer_back));

            super.draw(canvas);
			// in favorites mode draw a heart next to the drawer icon
			if(state.showingFavorites) {
				Resources resources = getResources();
				// 1 dp and 5 dp converted to pixels for the gap and the upward shift of the heart.
				int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics()));
                int padding2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics()));
                // The heart starts half a bar length right of the centre plus the gap and is a
                // square of bar length, moved up by the shift. Example: centre 24, bar 18, gap 3,
                // shift 13 give x from 36 to 54 and y from -13 to 5.
                int x = getBounds().centerX() + (int) getBarLength() / 2 + padding;
                int iconSize = (int)getBarLength();
                Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_white_24dp);
				drawable.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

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

    /**
     * Copy and favorites exports go straight to startDownloads, which picks internal folders.
     * Folder exports open the directory chooser at the saved folder, falling back to Downloads,
     * DCIM and the system root in turn, or show a toast when none exists; the choice returns
     * through onActivityResult with request code 1001.
     */
    public void startExport(ExportType selectedExportType) {
		scheduleAutoRefresh();

		if(selectedExportType == ExportType.Copy || selectedExportType == ExportType.ToFavorites) {
			startDownloads("");
		} else if(selectedExportType == ExportType.ToFolder) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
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
				Toast.makeText(getContext(), R.string.unable_to_set_directory, Toast.LENGTH_LONG).show();
				return;
			}
			final String startDir = currentFolderFile.getPath();
			net.rdrei.android.dirchooser.DirectoryChooserConfig dirConfig = net.rdrei.android.dirchooser.DirectoryChooserConfig.builder()
					.initialDirectory(startDir)
					.newDirectoryName("MyPics")
					.allowReadOnlyDirectory(false)
					.allowNewDirectoryNameModification(true)
					.build();
			Intent intent = new Intent(getActivity(), DirectoryChooserActivity.class);
			intent.putExtra("config", dirConfig);
			startActivityForResult(intent, 1001);
		}
	}

	/**
	 * Writes each item as a serialized object file named by its unique id under
	 * files/statePersistent, deleting any old file first; an IOException is printed and that item
	 * skipped. LoadPersistedItemsTask reads from the same directory.
	 */
	void persistItems(List<ItemObject> items) {
		File tmpDir = new File(getContext().getFilesDir(), "statePersistent");
		tmpDir.mkdirs();
		for(ItemObject item:items) {
			try {
				File tmp = new File(tmpDir,  item.getUniqueID());
				tmp.delete();
				FileOutputStream fileOut = new FileOutputStream(tmp);
					ObjectOutputStream out = new ObjectOutputStream(fileOut);
					out.writeObject(item);
					out.close();
				} catch (IOException i) {
					i.printStackTrace();
				}
		}
	}

	/**
	 * Replaces a Pixabay hit inside the cached response that contains it and writes the response
	 * back. Only the first response holding the hit is changed; nothing happens in favorites mode
	 * or without Pixabay query ids. Synchronized so calls on this fragment do not interleave.
	 */
	synchronized public void updateItem(Hit hit, int apiKeyId) {
		if(state.showingFavorites)
			return;

        List<String> tmp = state.idsByApi.get(AppConfig.ApiType.Pixabay);
        if(tmp == null || tmp.size() == 0)
            return;

        RequestCache cache = new RequestCache(getContext(), AppConfig.ApiType.Pixabay.getApiName());
        // Lower-case-with-underscores naming maps the JSON fields onto ApiQueryResponse; the same
        // instance serializes the response back.
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        for (int i = 0; i < tmp.size() ; i++) {
            String id = tmp.get(i);

            RequestCache.CachedResult cachedResults = cache.loadCachedResults(
					getContext(),
					id,
                    AppConfig.ApiSettings.getPixabayApiKey(getContext()),
					true
			);

			// A missing stream means the cache no longer has this id; it is logged and the next id
			// tried.
			if(cachedResults.stream == null) {
				cache.loadCachedResults(
						getContext(),
						id,
						AppConfig.ApiSettings.getPixabayApiKey(getContext()),
						true
				);
				Log.d(TAG, "This cached results: " + id + ", no longer exists!");
				continue;
			}

			ApiQueryResponse queryResponse = null;

			Reader reader = new InputStreamReader(cachedResults.stream);
			try {
				queryResponse = gson.fromJson(reader, ApiQueryResponse.class);
			} catch (com.google.gson.JsonSyntaxException e) {
				com.crashlytics.android.Crashlytics.logException(e);
				Log.d(TAG, "gson.fromJson failed " + e.getMessage());
			} catch (com.google.gson.JsonIOException e) {
				com.crashlytics.android.Crashlytics.logException(e);
				Log.d(TAG, "gson.fromJson failed " + e.getMessage());
			}
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Parse errors are logged above and leave queryResponse null, so that id is skipped.
			if(queryResponse == null) {
				continue;
			}

			boolean found = false;
			// Hits are matched by id and replaced in place, keeping their order in the response.
			for(int index=0;index<queryResponse.getHits().size();index++){
				if(queryResponse.getHits().get(index).getId().equals(hit.getId())) {
					queryResponse.getHits().set(index,hit);
                    found = true;
					break;
				}
			}

			if(found) {

                String complete = gson.toJson(queryResponse);
                ByteArrayInputStream byteArrayInputStream = null;
                try {
                    byteArrayInputStream = new ByteArrayInputStream(complete.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(byteArrayInputStream == null) {
                    continue;
                }
                // The original max age and creation time are passed back so rewriting does not
                // change the entry's freshness.
                cache.addCachedUrlAt(getContext(),id, AppConfig.ApiSettings.getPixabayApiKey(getContext()),apiKeyId,cachedResults.entry.getMaxAge(), cachedResults.entry.getCreatedAt(), byteArrayInputStream, true);

				return;
            }

        }
    }

	/**
	 * Restores result items after recreation: ids are copied on the main thread in onPreExecute,
	 * files read in the background, and state.items replaced in onPostExecute. Missing files are
	 * skipped; an id without exactly six underscore-separated parts throws
	 * InvalidParameterException.
	 */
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
			File tmpDir = new File(ac.getContext().getFilesDir(), "statePersistent");
			tmpDir.mkdirs();
			for(String uid : uids) {
				String [] comp = uid.split("_");
				if(comp == null || comp.length != 6) {
					throw new InvalidParameterException("Wrong uid: " + uid);
				}
				// Example: the id "a_b_c_d_e_f" maps to the file name "a_f".
				String fileName = comp[0] + "_" + comp[5];
				File file = new File(tmpDir, fileName);
				if(!file.exists())
					continue;
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
					items.add((ItemObject) in.readObject());
				} catch (IOException e) {
					e.printStackTrace();
					com.crashlytics.android.Crashlytics.logException(e);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					com.crashlytics.android.Crashlytics.logException(e);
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

			ac.adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GalleryFragment ac = activityRef.get();
			if(ac != null) {
				// The copy is taken on the main thread so doInBackground never reads
				// state.itemUids.
				uids.addAll(ac.state.itemUids);
			}
		}
	}

	/**
	 * Runs one search: performSearch in the background builds the result and the ranked tags, and
	 * handleResult on the main thread updates state, the grid, history and toasts.
	 */
	static class SearchAsyncTask extends AsyncTask<Void, Void, ImageSearch.SearchResult> {
		String query;

		boolean editorChoice;
		boolean localOnly;
		WeakReference<GalleryFragment> activityRef;
		int page;
		long startTime;
		boolean tagSearch;
		/**
		 * Set in onPreExecute for a new first page outside favorites; makes performSearch delete
		 * the persisted item files before storing the new ones.
		 */
		boolean refreshFirst;
		/**
		 * Filled in the background and read in handleResult; iteration follows ImageEntry's
		 * natural ordering, and the first 25 entries become the top tags.
		 */
		TreeSet<ImageEntry> sortedTags;
		boolean clearFocus;

		public SearchAsyncTask(String query, boolean editorChoice, boolean localOnly, int page,
                               GalleryFragment activity, boolean tagSearch, boolean clearFocus) {
			this.query = query;
            this.page = page;
			this.localOnly = localOnly;

			this.editorChoice = editorChoice;
			activityRef = new WeakReference<GalleryFragment>(activity);
			this.tagSearch = tagSearch;
			this.clearFocus = clearFocus;
        }

		/**
		 * Returns an empty result when the fragment is gone. Otherwise it loads the word
		 * dictionary once, gathers the enabled sources, searches the favorites or the remote APIs,
		 * ranks tags by likes and persists the items.
		 */
		protected ImageSearch.SearchResult performSearch(Void... params) {
			GalleryFragment ac = activityRef.get();
			if(ac == null)
				return new ImageSearch.SearchResult();

			if(refreshFirst) {
				ac.clearPersistedItems();
			}

			Context context = ac.getContext();

			// The dictionary is loaded only once; a load failure is logged and the search still
			// runs.
			if(!WordDictionary.getInstance(context).isLoaded()) {
				try {
					WordDictionary.getInstance(context).load("words_list_big_en.txt");
				} catch (IOException e) {
					e.printStackTrace();
					com.crashlytics.android.Crashlytics.logException(e);
				}
			}
			ImageSearch.SearchResult result;
			List<AppConfig.ApiType> enabledApis = new ArrayList<>();

			if(PrefsHelper.isPixabayEnabled(context))
				enabledApis.add(AppConfig.ApiType.Pixabay);
			if(PrefsHelper.isOpenClipartEnabled(context))
				enabledApis.add(AppConfig.ApiType.OpenClipart);
			if(PrefsHelper.isUnsplashEnabled(context))
				enabledApis.add(AppConfig.ApiType.Unsplash);

			// With every source disabled, Pixabay is switched back on in preferences so a search
			// always has at least one API.
			if(enabledApis.size() == 0) {
				PrefsHelper.setPixabayEnabled(context, true);
				enabledApis.add(AppConfig.ApiType.Pixabay);
			}


			// Favorites mode searches locally: only entries from enabled APIs, and with a query
			// only those with a tag containing it case-insensitively. Pattern.quote makes symbols
			// in the query literal, so "car" matches the tag "Sports Car".
			if(localOnly) {
				result = new ImageSearch.SearchResult();
				result.queriesByApi = new HashMap<>();
				result.results.clear();
				Pattern searchPattern = null;
				if(!TextUtils.isEmpty(query)) {
					searchPattern =	 Pattern.compile(Pattern.quote("" + query),Pattern.CASE_INSENSITIVE);
				}
				for(FavoritesStore.FavoriteEntry entry : ac.favoritesStore.getItems()) {
					if(!enabledApis.contains(entry.image.getApiType()))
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
					result.results.add(item);
				}
			} else {
				// Any page after the first is passed as a continuation of the current search.
				result = ac.state.imageSearch.search(context, query, editorChoice, page == 1 ? false : true, tagSearch, enabledApis);
			}

			// rank the tags of the results by their total likes
			String lowerCaseQuery = query.toLowerCase();
			sortedTags = new TreeSet<ImageEntry>();
			Map<String,Integer> collector = new HashMap<>();

			for(ItemObject item : result.results) {
				for(String tag : item.getTags()) {
					String tagLowerCase = tag.toLowerCase();
					// A tag equal to the query is left out of the ranking, since it adds nothing
					// new to suggest.
					if(tagLowerCase.equals(lowerCaseQuery))
						continue;
					// A tag's priority is the sum of likes of all items carrying it. Example:
					// items with 10 and 5 likes both tagged "Sky" give "sky" priority 15.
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

			// Item files are written here on the background thread, before the result reaches the
			// main thread.
			ac.persistItems(result.results);
			return result;
		}

		/**
		 * The finally block clears state.searching on every path, including early returns and
		 * exceptions, so a failed result never blocks later searches.
		 */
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
					ac.state.searching = false;
					return;
				}

				ac.state.topTags.clear();
				Iterator<ImageEntry> it = sortedTags.iterator();
				// At most 25 tags are kept for the chips and the debug auto-search.
				for(int i=0; i < 25 && it.hasNext(); i++) {
					ac.state.topTags.add(it.next());
				}

				ac.searchTask = null;
				ac.progressBar.setVisibility(View.GONE);
				ac.recyclerView.setEmptyView(ac.informationText);

				ImageSearch tmp = ac.state.imageSearch;

				// For remote searches an error toast is shown; otherwise the query is recorded
				// with its result count, which on later pages includes items already shown.
				// Example: page two with 41 entries on screen and 40 new records 81.
				if(!localOnly) {
					if (!TextUtils.isEmpty(tmp.getLastErrors())) {
						Toast.makeText(ac.getActivity(), tmp.getLastErrors(), Toast.LENGTH_LONG).show();
					} else {
                        int count = ac.state.pageCount != 1 ? ac.state.items.size() : 0;
                        count += result.results.size();
                        PrefsHelper.addResultTimestamp(ac.getContext(), query, count);
                        PrefsHelper.addSearchHistory(ac.getContext(), query, count);
					}
				}

				if(ac.suggestionsAdapter != null) {
					ac.suggestionsAdapter.notifyDataSetChanged();
				}

				// In debug mode the auto-search loop is rearmed 3 s after a first page or an empty
				// result.
				if(AppConfig.DebugEnabled) {
					if(page == 1 || result.results.size() == 0)
						new Handler(Looper.getMainLooper()).postDelayed(ac.autoSearchRunnable, 3000);
				}

				// Empty result: a local first page clears the grid; a remote search keeps the grid
				// and shows one toast, checked in order: no network, API errors, then a total
				// count of zero.
				if (result.results.isEmpty()) {
					if (localOnly) {
						if (page == 1) {
							ac.clearResults();
						}
					} else {
						if (!NetworkUtils.isNetworkConnected(ac.getContext())) {
							String msg = ac.getString(R.string.no_network_connection);
							Toast.makeText(ac.getContext(), msg, Toast.LENGTH_SHORT).show();
						} else if (!TextUtils.isEmpty(tmp.getLastErrors())) {
							Toast.makeText(ac.getContext(), tmp.getLastErrors(), Toast.LENGTH_SHORT).show();
						} else if (tmp.getTotalCount() == 0) {
							Toast.makeText(ac.getContext(), ac.getString(R.string.query_no_results), Toast.LENGTH_SHORT).show();
						}
					}

					ac.state.searching = false;
					return;
				}

				// The page count only advances when results arrived, so an empty page is requested
				// again on the next scroll.
				ac.state.pageCount = page;

				if(result.results.size() != 0) {
					ac.state.pageCount = page;

					// Local searches return all matches at once, so the count returned is the
					// total; remote totals come from the API. totalResults drives the placeholder
					// and loadMoreIfNeeded.
					if(localOnly)
						ac.state.totalResults = result.results.size();
					else
						ac.state.totalResults = tmp.getTotalCount();

					ac.appendResults(result.results, ac.state.pageCount != 1,clearFocus);

					if(ac.state.idsByApi == null)
						ac.state.idsByApi = new HashMap<>();

					// Remote query ids are appended per API, one per page, so pull-to-refresh,
					// updateItem and the debug view can reach each cached response; favorites
					// results have no ids.
					if(localOnly)
						ac.state.idsByApi.clear();
					else {
						for (Map.Entry<AppConfig.ApiType, String> entry : result.queriesByApi.entrySet()) {
							List<String> tmp2 = ac.state.idsByApi.get(entry.getKey());
							if (tmp2 == null)
								tmp2 = new ArrayList<>();
							tmp2.add(entry.getValue());
							ac.state.idsByApi.put(entry.getKey(), tmp2);
						}
					}
					ac.state.searching = false;
				}

				// Menu is rebuilt so the back/forward icons reflect the updated history.
				ac.getActivity().invalidateOptionsMenu();
			} finally {
				GalleryFragment ac = activityRef.get();
				if(ac != null) {
					ac.state.searching = false;
				}
			}
		}

		@Override
		protected ImageSearch.SearchResult doInBackground(Void... params) {
			return performSearch(params);
		}

		@Override
		protected void onCancelled() {
			// Hides the progress bar, frees the searching flag so pending searches can run, and
			// stops ImageSearch's outstanding requests.
			GalleryFragment ac = activityRef.get();
			if(ac == null)
				return;

			ac.progressBar.setVisibility(View.GONE);
			ac.state.searching = false;
			ac.state.imageSearch.cancelSearches();
		}

		@Override
		protected void onPostExecute(ImageSearch.SearchResult imageSearch) {
			handleResult(imageSearch);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the search: a new first page outside favorites clears
			// the grid at once and marks refreshFirst; favorites keep the shown grid until results
			// arrive.
			GalleryFragment ac = activityRef.get();
			startTime = System.currentTimeMillis();
			if(page == 1 && ac != null && !ac.state.showingFavorites) {
				ac.clearResults();
				refreshFirst = true;
			}
		}
	}

	/**
	 * Replays one parked FilterOption through runSearch with all of its original arguments; the
	 * weak reference lets the fragment go while the post is pending.
	 */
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
            ac.runSearch(item.query, item.editorChoice, item.showingFavorites, item.pageCount, item.addToHistory, item.tagSearch, item.clearFocus, item.clearCached);
        }
	}

	/**
	 * Waits, rechecking every 100 ms, until no search runs, then takes the oldest pending request
	 * and runs it 250 ms later; an empty list ends the chain.
	 */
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
			if(ac.state.pendingSearches.size() == 0)
				return;

			if(ac.state.searching) {
				ac.handler.postDelayed(this, 100);
				return;
			}

			FilterOption item = ac.state.pendingSearches.get(0);
			ac.state.pendingSearches.remove(0);

			ac.handler.postDelayed(new QueuedSearchRunnable(ac,  item), 250);
		}
	}

	/**
	 * Created with the looper of the constructing thread; the delayed work in this class is posted
	 * through it.
	 */
	Handler handler = new Handler();
	private TextView informationText;
	/**
	 * Polls export state each second and stops once the queue is empty; scheduleAutoRefresh starts
	 * it again.
	 */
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
	/**
	 * Queries issued by the debug auto-search, capped at 10 entries.
	 */
	ArrayList<String> recentQueries = new ArrayList<>();

	/**
	 * The running search, cancelled without interruption when a newer search arrives or the
	 * fragment is destroyed.
	 */
	AsyncTask<Void, Void, ImageSearch.SearchResult> searchTask;
	/**
	 * Registers the download receiver, matched by the unregister in onPause, resumes the ad, and
	 * applies column count and thumbnail quality changes made in settings; the full rebind happens
	 * only when one of them changed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("local_broadcast_download_manager_finished");
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, filter);
		if(adView != null) {
			adView.resume();
		}

		boolean shouldRefresh = false;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int columnCount = getColumnCount();
		if(columnCount != layoutManager.getSpanCount()) {
			layoutManager.setSpanCount(columnCount);
			shouldRefresh = true;
		}

		boolean highQuality = sharedPref.getBoolean(getString(R.string.preference_use_high_quality_thumbs),AppConfig.FeatureFlags.highQualityThumbsDefault);
		if(highQuality != useHighQualityThumbs) {
			useHighQualityThumbs = highQuality;
			shouldRefresh = true;
		}
		if(shouldRefresh) {
			adapter.notifyDataSetChanged();
		}
		adapter.refreshSettings();
	}

	@Override
	public void onPause() {
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
		if(adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(searchTask != null)
			searchTask.cancel(false);
		if(adView != null) {
			adView.destroy();
		}
		fileExecutor.shutdown();
	}

	/**
	 * Called by the photo pager with the page it shows. The pager pages through state.items, so
	 * reaching the end of the loaded items loads the next page as scrolling the grid does.
	 */
	public void setCurrentPosition(int position) {
		loadMoreIfNeeded(position);
	}

	/**
	 * totalResults is lowered with the list so the placeholder and load-more checks still compare
	 * loaded items with the remaining total.
	 */
	public void removeItemAt(int position) {
		state.items.remove(position);
		state.totalResults--;

		adapter.notifyItemRemoved(position);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Handles completion broadcasts from both the download listener and the local-copy task. The
	 * broadcast carries a parcelled copy, so the matching queued instance is updated instead; the
	 * entry is then cleaned up, reported on failure or finish, and its grid cell rebound.
	 */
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
				// When no queued entry matches by image and file name, the received copy is used
				// as it is.
				MediaExportItem item = mediaExportItem;

				// For a copy action, an entry not yet removable triggers
				// QueueUtils.pruneStaleTasks; when that returns true, the whole queue goes to
				// ClipboardCopyService through a wakeful start and every entry is marked
				// removable.
				if(!item.canBeRemoved() && state.lastAction == ExportType.Copy) {
					if(QueueUtils.pruneStaleTasks(getContext(), null, state.queue, ExportType.Unk, null)) {
						//start service
						Intent clipBoardIntent = new Intent(getActivity(), ClipboardCopyService.class);
						clipBoardIntent.putExtra(ClipboardCopyService.COPY_DATA, state.queue);
						biz.lanverel.openimagegallery.common.WakefulIntentService.startWakefulService(getActivity(), clipBoardIntent);
						for(MediaExportItem tmp2 : state.queue.getItems()) {
							tmp2.setCanBeRemoved(true);
						}
					}
				}

				// The first completion of a favorites entry marks it exported and not removable,
				// and QueueUtils.cancelTasksFor gets the store and the queue for that item.
				if(state.lastAction == ExportType.ToFavorites &&
						item.getExportType() == ExportType.ToFavorites &&
						!item.isExported()) {
					item.setCanBeRemoved(false);
					item.setExported(true);
					QueueUtils.cancelTasksFor(getContext(), favoritesStore, state.queue, item);
				}

				// Counts successful entries; the finished toast for folder exports appears only
				// when the count is exactly one.
				int tmpCount = 0;
				for(int i=0;i<state.queue.getItems().size();i++) {
					if (state.queue.getItems().get(i).getDownloadStatus() == DownloadManager.STATUS_SUCCESSFUL) {
						tmpCount++;
					}
				}

				if(item.getDownloadStatus() == DownloadManager.STATUS_SUCCESSFUL) {
					cleanupItem(item);
				}

				// A failure shows the mapped error text plus the item's message, then drops the
				// entry and its siblings from the queue.
				if(item.getDownloadStatus() == DownloadManager.STATUS_FAILED) {
					int progress = item.getProgress();
					Toast.makeText(getContext(), getString(R.string.download_failed) + getErrorText(progress) + ", " + item.getErrorMessage(), Toast.LENGTH_SHORT).show();
					removeMediaExportItem(item);
				} else if(tmpExportType == ExportType.ToFolder  && tmpCount == 1) {
					Toast.makeText(getContext(), getString(R.string.download_finished),Toast.LENGTH_SHORT).show();
				}

				int index = -1;
				for (int i = 0; i < state.items.size(); i++) {
					if (state.items.get(i).equals(item.getItemObject())) {
						index = i;
						break;
					}
				}
				if (index == -1)
					return;
				adapter.notifyItemChanged(index);

			}
		}
	};

	/**
	 * Called with the folder picked in the directory chooser; startDownloads stores it as the new
	 * default.
	 */
	private void onDirectoryChosen(String directory) {
		startDownloads(directory);
	}

	/**
	 * Chooses the folder by state.lastAction: favorites go to files/favorites, copies to
	 * cache/img_cache, and folder exports to the given folder, which is saved, or Downloads when
	 * it is empty. Then each queue entry not yet enqueued or found locally is either copied from
	 * the favorites folder or enqueued as a download.
	 */
	private void startDownloads(String downloadFolder) {
		File tmpFile;

		if(state.lastAction == ExportType.ToFavorites) {
			tmpFile = new File(getContext().getFilesDir(), "favorites");
			tmpFile.mkdirs();
			downloadFolder = tmpFile.getPath();
		}
		else if(state.lastAction == ExportType.Copy) {
			tmpFile = new File(getContext().getCacheDir(), "img_cache");
			tmpFile.mkdirs();
			downloadFolder = tmpFile.getPath();
		}
		else {
			if(!TextUtils.isEmpty(downloadFolder)) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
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
			// Unsplash URLs give the extension in the fm query parameter; other URLs use the text
			// after the last dot, so a URL ending in pic_640.png gives .png, and ".jpg" is used
			// when no dot is found.
			String ext = ".jpg";
			if(item.getItemObject().getApiType() == AppConfig.ApiType.Unsplash) {
				ext = "." + imageUri.getQueryParameter("fm");
			} else {
				int index = imageUri.toString().lastIndexOf('.');
				if(index > 0)
					ext = imageUri.toString().substring(index);
			}

			// The target path is stored on the item before either branch below starts.
			final File targetFile = new File(downloadFolder, item.getFileName() + ext);
			item.setTargetPath(targetFile.toString());

			final File cacheFile = new File(new File(getContext().getFilesDir(), "favorites"), item.getFileName() + ext);
			// the image is already stored with the favorites: copy it instead of downloading
			if(cacheFile.exists()) {
				// A copy entry stays in the queue until the clipboard step in downloadReceiver
				// marks it removable.
				if(item.getExportType() == ExportType.Copy)
					item.setCanBeRemoved(false);
				item.setLocallyFound(true);
				item.setLastUpdated(System.currentTimeMillis());

				fileExecutor.submit(new Runnable() {
					@Override
					public void run() {
						try {
							FileInputStream input = null;
							FileOutputStream output = null;
							// Source and target are the same file when a favorites export lands on
							// the stored copy; then nothing is copied and the entry is simply
							// reported as successful.
							boolean sameFiles = cacheFile.equals(targetFile);
							if (!sameFiles) {
								input = new FileInputStream(cacheFile);
								output = new FileOutputStream(targetFile);
							}
							boolean copied = true;
							// both stay null when the file is its own target; null resources are skipped
							try (FileInputStream in = input; FileOutputStream out = output) {
								if (!sameFiles) {
									StreamUtils.copy(in, out);
								}
							} catch (IOException e) {
								e.printStackTrace();
								copied = false;
							}

							// Sets progress and status as the download listener does, then sends
							// the same broadcast, so downloadReceiver handles local copies and
							// downloads alike.
							item.setSizeBytes(100);
							item.setDownloadStatus(copied ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);

							Intent intent = new Intent("local_broadcast_download_manager_finished");
							intent.putExtra("local_broadcast_download_manager_finished_item", item);
							intent.putExtra("local_broadcast_download_manager_finished_type", item.getExportType().getId());
							androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				continue;
			}

			String userPass = "USERNAME:PASSWORD";
			String basic = "Basic " + Base64.encodeToString(userPass.getBytes(), 3);

			// Downloads to the same folder and name stored as the target path, at immediate
			// priority; the listener updates the item and broadcasts the outcome.
			DownloadRequest request = new DownloadRequest(imageUri);
			request.setDestination(Uri.fromFile(new File(downloadFolder, item.getFileName() + ext)))
					.setPriority(DownloadRequest.Priority.IMMEDIATE)
					.setListener(new DownloadListener() {
						@Override
						public void onProgress(DownloadRequest request, long max, long current, int progress) {
							// The percentage reported by the download is kept in the size field,
							// which is the value later checked for 100.
							item.setSizeBytes(progress);
						}

						@Override
						public void onSuccess(DownloadRequest request) {
							DownloadManager.DownloadStatus status = downloadManager.getStatus(request.getId());
							item.setDownloadStatus(DownloadManager.STATUS_SUCCESSFUL);
							item.setProgress(status.progress);
							item.setLastUpdated(status.lastUpdated);
							item.setSizeBytes(100);
							Intent intent = new Intent("local_broadcast_download_manager_finished");
							intent.putExtra("local_broadcast_download_manager_finished_item", item);
							intent.putExtra("local_broadcast_download_manager_finished_type", item.getExportType().getId());
							androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
						}

						@Override
						public void onFailure(DownloadRequest request, int statusCode, String errMessage) {
							DownloadManager.DownloadStatus status = downloadManager.getStatus(request.getId());
							item.setDownloadStatus(DownloadManager.STATUS_FAILED);
							item.setProgress(status.progress);
							item.setLastUpdated(status.lastUpdated);
							Intent intent = new Intent("local_broadcast_download_manager_finished");
							intent.putExtra("local_broadcast_download_manager_finished_item", item);
							intent.putExtra("local_broadcast_download_manager_finished_type", item.getExportType().getId());
							androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
						}
					});
			if(item.getExportType() == ExportType.Copy)
				item.setCanBeRemoved(false);

			// Requests to the app's own image host get the Authorization header and log an
			// analytics event with the image name.
			if(item.getSourceUrl().contains("gallery-images.example")) {
				request.addHeader("Authorization",
						basic);

				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
				Bundle bundle = new Bundle();
				bundle.putString("image_name", "" + item.getImageName());
				mFirebaseAnalytics.logEvent("cached_image", bundle);
			}
			// An entry the manager rejects is dropped from the queue, and the index stepped back
			// so the next entry is not skipped.
			try {
				item.setEnqueue(downloadManager.enqueue(request));
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "startDownloads exception: " + e.getMessage());
				state.queue.getItems().remove(i);
				i--;
				continue;
			}
			item.setLastUpdated(System.currentTimeMillis());
        	// Favorites downloads run silently; only other exports show the started toast.
        	if(item.getExportType() != ExportType.ToFavorites)
				downloadStarted = true;
        }
        if(downloadStarted && getContext() != null) {
            Toast.makeText(getContext(), getString(R.string.download_started), Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Maps a failure code to extra toast text; 100001 is the timeout mark set by
	 * refreshDownloadStatus and is the only code mapped to a localized message, while other codes
	 * return the initial value.
	 */
	private String getErrorText(int errorCode) {
		String text = "";
		switch(errorCode) {
			case 400 : {
				text = "";
				break;
			}
			case DownloadManager.ERROR_FILE_ERROR : {
				text = "";
				break;
			}
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE : {
				text = "";
				break;
			}
			case DownloadManager.ERROR_HTTP_DATA_ERROR : {
				text = "";
				break;
			}
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS : {
				text = "";
				break;
			}
			case 100001 : {
				text = getString(R.string.timeout_exceeded);
				break;
			}
			default:
				break;
		}
		return text;
	}

	/**
	 * Builds the screen in order: views and login, favorites store, preferences, state, API
	 * clients, drawer and toolbar, grid and adapter, drawer controls, debug and ads. It ends with
	 * either the initial editor-choice search or, after recreation, restarted queue polling and
	 * reloaded items.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_gallery_fragment, container, false);

		if(savedInstanceState != null) {
			hasSavedState = true;
		}

		bindViews(view);

		initFacebookLogin();
		updateLoginView();

		// The store is created once per fragment instance and filled from its file in the
		// background.
		if(favoritesStore == null) {
			favoritesStore = new FavoritesStore();

			new AsyncTask<Void,Void,Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					favoritesStore.loadFromFile(getContext());
					return null;
				}
			}.execute();
		}

		setHasOptionsMenu(true);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		navDrawerLearned = sharedPref.getBoolean("navigation_drawer_learned", false);

		downloadManager = InstanceHolder.getInstance();

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// A restored state has searching forced to false, since the task that set it did not
		// survive; a missing parcel falls back to a fresh state.
		if(savedInstanceState == null) {
			state = new GalleryState();
			state.reset();
		} else {
			state = savedInstanceState.getParcelable("saved_state");
			if (getState() != null) {
				state.searching = false;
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
        // Tag chips start a search through searchFromSuggestion and are clickable only when the
        // grid has items and the drawer is closed; the container hides with the chips.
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
				return !adapter.isEmpty() && !drawerLayout.isDrawerOpen(drawerList);
			}
		});
		toolbar.setContentInsetStartWithNavigation(0);
		drawerList = (LinearLayout) view.findViewById(R.id.drawer_list);
		// A click listener makes the drawer panel consume taps so they do not reach the grid
		// behind it.
		drawerList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		drawerLayout  = (DrawerLayout) view.findViewById(R.id.drawer_layout);

		drawerToggle = new GalleryDrawerToggle(
				getActivity(),
				drawerLayout,
				toolbar,
				R.string.drawer_opened,
                R.string.drawer_closed

		);

		navigationDrawable = new FavoriteNavigationDrawable(getActivity());
		drawerLayout.setDrawerListener(drawerToggle);

		// First start without saved state opens the drawer so the user sees it until
		// onDrawerOpened records it.
		if(!navDrawerLearned && !hasSavedState)
			drawerLayout.openDrawer(drawerList);

        ((GalleryActivity)getActivity()).setSupportActionBar(toolbar);

		((GalleryActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((GalleryActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

		androidx.appcompat.app.ActionBar actionBar = ((GalleryActivity)getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults are written once so settings show them and later reads agree.
		if(!prefs.contains(getString(R.string.preference_use_high_quality_thumbs)))
			prefs.edit().putBoolean(getString(R.string.preference_use_high_quality_thumbs),AppConfig.FeatureFlags.highQualityThumbsDefault).commit();

		if(!prefs.contains(getString(R.string.preference_clear_cache_on_app_exit)))
			prefs.edit().putBoolean(getString(R.string.preference_clear_cache_on_app_exit), AppConfig.FeatureFlags.clearCacheOnExitDefault).commit();


		useHighQualityThumbs = prefs.getBoolean(getString(R.string.preference_use_high_quality_thumbs),AppConfig.FeatureFlags.highQualityThumbsDefault);

		int columnCount = getColumnCount();
		layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
		informationText = (TextView) view.findViewById(R.id.informationText);

		appBar = (AppBarLayout) view.findViewById(R.id.appbar);

		recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

		// show the ad only when the list has enough room
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Log.d(TAG, "recycl: " + recyclerView.getHeight());
				// The ad is hidden, after 100 ms, when the grid is shorter than 150 dp or not
				// shown, and otherwise shown only when AppConfig.CacheEnabled is false.
				if(recyclerView.getHeight() < DisplayUtils.dpToPixels(getContext(),150) ||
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
							if(!AppConfig.CacheEnabled)
								adView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});

		// Pull-to-refresh stops the spinner at once, resets to page 1 and ImageSearch, deletes
		// cached responses that are no longer fresh for every stored query id, saves each API's
		// cache, and reruns the current search; clearCached is false because resetSearches already
		// ran.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefresh.setRefreshing(false);

				String query = state.query;
                boolean editorChoice = state.editorChoice;
                boolean showingFavorites = state.showingFavorites;
                boolean tagSearch = state.tagSearch;

				state.pageCount = 1;
				state.imageSearch.resetSearches();

				// drop expired cached responses before searching again
				for(Map.Entry<AppConfig.ApiType, List<String>> it : state.idsByApi.entrySet()) {
					if (it.getValue() == null || it.getValue().size() == 0)
						continue;

					RequestCache cache = new RequestCache(getContext(), it.getKey().getApiName());
					for(int i=0;i<it.getValue().size();i++) {
						String id = it.getValue().get(i);
						String apiKey = "";
						if(it.getKey() == AppConfig.ApiType.Pixabay)
							apiKey = AppConfig.ApiSettings.getPixabayApiKey(getContext());
						RequestCache.CachedResult cachedResult = cache.getCachedResults(getContext(), id, apiKey, true,false);

						if(cachedResult != null && cachedResult.entry != null) {
							// isFresh is given the current time in seconds.
							if (!cachedResult.entry.isFresh(System.currentTimeMillis() / 1000)) {
								cache.clearCachedResult(getContext(), id, apiKey);
							}
						}
					}
					cache.save(getContext());
				}

				runSearch(query,  editorChoice,  showingFavorites,1,  true,  tagSearch,false, false);
            }
		});

        recyclerView.setLayoutManager(layoutManager);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		List<ItemObject> items = getItems();

		// The adapter receives state.items itself, so every change to that list must be followed
		// by an adapter notification.
		adapter = new ImageSelectionAdapter(new DefaultSelection(), this,items);
		recyclerView.setAdapter(adapter);
		recyclerView.setEmptyView(informationText);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemViewCacheSize(20);
		recyclerView.setDrawingCacheEnabled(true);
		recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

		refreshTags();

		// Each scroll posts a load-more check 1 ms later with the first visible position of the
		// first span.
		recyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				final int [] arr = layoutManager.findFirstVisibleItemPositions(null);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMoreIfNeeded(arr[0]);
					}
				},1);
			}
		});

		// The Unsplash row is only shown when its beta preference is on.
		final boolean unsplashEnabled = prefs.getBoolean(getString(R.string.preference_enable_beta_unsplash), AppConfig.FeatureFlags.betaUnsplashDefault);
		unsplashToggle = (ToggleButton) view.findViewById(R.id.enableUnsplashSearch);
		unsplashToggle.setChecked(PrefsHelper.isUnsplashEnabled(getActivity()));
		unsplashLayout = view.findViewById(R.id.drawer_unsplash_layout);
		openClipartText = (TextView) view.findViewById(R.id.drawer_openclipart_text);
		unsplashText = (TextView) view.findViewById(R.id.drawer_unsplash_text);
		pixabayText = (TextView) view.findViewById(R.id.drawer_pixabay_text);

		if(unsplashEnabled) {
			unsplashLayout.setVisibility(View.VISIBLE);
		} else {
			unsplashLayout.setVisibility(View.GONE);
		}
		// A row click flips the toggle but refuses to turn off the last enabled source; setChecked
		// also fires the checked listener below.
		unsplashLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean newVal = !unsplashToggle.isChecked();
				if(!newVal && !PrefsHelper.isOpenClipartEnabled(getActivity()) &&
						!PrefsHelper.isPixabayEnabled(getActivity())) {
					Toast.makeText(getContext(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}
				unsplashToggle.setChecked(newVal);
				PrefsHelper.setUnsplashEnabled(getActivity(), newVal);

				searchFromState(state.query,state.editorChoice,state.showingFavorites, state.tagSearch);
			}
		});

		// Reverts an uncheck that would leave no source enabled, and returns early when the
		// preference is already on, then stores the choice and reruns the current search.
		unsplashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked && !PrefsHelper.isOpenClipartEnabled(getActivity()) &&
						!PrefsHelper.isPixabayEnabled(getActivity())) {
					unsplashToggle.setChecked(true);
					Toast.makeText(getContext(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}

				if(PrefsHelper.isUnsplashEnabled(getActivity()) &&
						isChecked)
					return;

				PrefsHelper.setUnsplashEnabled(getActivity(), isChecked);

				searchFromState(state.query,state.editorChoice,state.showingFavorites, state.tagSearch);
			}
		});

		final ToggleButton enablePixabaySearch = (ToggleButton) view.findViewById(R.id.enablePixabaySearch);

        pixabayLayout = view.findViewById(R.id.drawer_pixabay_layout);
        // Same rules as the Unsplash row: at least one source stays enabled and a change reruns
        // the current search.
        pixabayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				boolean newVal = !enablePixabaySearch.isChecked();
				if(!newVal && !PrefsHelper.isOpenClipartEnabled(getActivity()) &&
						!PrefsHelper.isUnsplashEnabled(getActivity())) {
					Toast.makeText(getContext(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}
				enablePixabaySearch.setChecked(newVal);
				PrefsHelper.setPixabayEnabled(getActivity(), newVal);
				searchFromState(state.query, state.editorChoice, state.showingFavorites, state.tagSearch);


            }
        });
        enablePixabaySearch.setChecked(PrefsHelper.isPixabayEnabled(getActivity()));
        // Same guard as the Unsplash toggle: an uncheck is undone when it would disable every
        // source.
        enablePixabaySearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked && !PrefsHelper.isOpenClipartEnabled(getActivity()) &&
						!PrefsHelper.isUnsplashEnabled(getActivity())) {
					enablePixabaySearch.setChecked(true);
					Toast.makeText(getContext(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}
				if(PrefsHelper.isPixabayEnabled(getActivity()) &&
						isChecked)
					return;

				PrefsHelper.setPixabayEnabled(getActivity(), isChecked);
				searchFromState(state.query, state.editorChoice, state.showingFavorites, state.tagSearch);
			}
        });

		final ToggleButton enableOpenClipartSearch = (ToggleButton) view.findViewById(R.id.enableOpenClipartSearch);

        enableOpenClipartSearch.setChecked(PrefsHelper.isOpenClipartEnabled(getActivity()));
		openClipartLayout = view.findViewById(R.id.drawer_openclipart_layout);
		// Same rules for the Openclipart row.
		openClipartLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean newVal = !enableOpenClipartSearch.isChecked();
				if(!newVal && !PrefsHelper.isPixabayEnabled(getActivity()) &&
						!PrefsHelper.isUnsplashEnabled(getActivity())) {
					Toast.makeText(getContext(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}

				enableOpenClipartSearch.setChecked(newVal);
				PrefsHelper.setOpenClipartEnabled(getActivity(), newVal);

				searchFromState(state.query,state.editorChoice,state.showingFavorites, state.tagSearch);
			}
		});

		// Same guard for the Openclipart toggle.
		enableOpenClipartSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked && !PrefsHelper.isPixabayEnabled(getActivity()) &&
						!PrefsHelper.isUnsplashEnabled(getActivity())) {
					enableOpenClipartSearch.setChecked(true);
					Toast.makeText(getContext(), R.string.one_api_must_be_checked, Toast.LENGTH_LONG).show();
					return;
				}

				if(PrefsHelper.isOpenClipartEnabled(getActivity()) &&
						isChecked)
					return;

				PrefsHelper.setOpenClipartEnabled(getActivity(), isChecked);
				searchFromState(state.query, state.editorChoice, state.showingFavorites, state.tagSearch);
			}
		});

        // Flips debug mode and runs an editor-choice search; in debug mode handleResult then arms
        // the auto-search loop.
        final Button testButton = (Button) view.findViewById(R.id.start_test);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				AppConfig.DebugEnabled = !AppConfig.DebugEnabled;
                testButton.setText(AppConfig.DebugEnabled ? "" : "");
				searchFromState("", true, false, true);

				drawerLayout.closeDrawers();
            }
        });

		// Checking the box starts DebugInfoUpdater, which ends by itself once the box is
		// unchecked.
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
		// Switches to editor choice only when not already showing it, then closes the drawer.
		btn_discover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!state.editorChoice)
                    searchFromState("",  true,  false,true);
                drawerLayout.closeDrawers();
			}
		});
		Button btn_favorites = (Button) view.findViewById(R.id.btn_favorites);
		// Switches to favorites only when not already showing them, then closes the drawer.
		btn_favorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!state.showingFavorites)
                    searchFromState("", false,  true,true);
                drawerLayout.closeDrawers();
			}
		});

		Button btn_settings = (Button) view.findViewById(R.id.btn_settings);
        // Opens settings with request code 3009, telling it whether history exists in either list
        // or in stored search history.
        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
				boolean hasSearchResults = state.getUidsForType(ListType.General).size() != 0 || state.getUidsForType(ListType.Favorites).size() != 0;
				if(PrefsHelper.getSearchHistory(getContext()).isEmpty() && !hasSearchResults)
					intent.putExtra("historyEntriesExists", false);
				else
					intent.putExtra("historyEntriesExists", true);

                startActivityForResult(intent, 3009);
                drawerLayout.closeDrawers();
            }
        });
		TextView app_version_text = (TextView) view.findViewById(R.id.app_version);
		// App name followed by the package version name; a lookup failure is logged and leaves
		// just the name.
		StringBuilder version = new StringBuilder();
		version.append(getString(R.string.app_name));

		version.append("");
		try {
			PackageInfo pInfo = getContext().getApplicationContext().getPackageManager().getPackageInfo(getContext().getApplicationContext().getPackageName(), 0);
			version.append(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			com.crashlytics.android.Crashlytics.logException(e);
			e.printStackTrace();
		}
		app_version_text.setText(version.toString());

		applyColorScheme();

		adView = (AdView) view.findViewById(R.id.adView);
		// An IllegalStateException while loading the ad is logged and the screen works without it.
		try {
			AdLoader.loadAd(adView);
		} catch (IllegalStateException e) {
			com.crashlytics.android.Crashlytics.logException(e);
		}

		// After recreation the export queue is polled again so entries restored with the state
		// keep being updated.
		if(savedInstanceState != null) {
			scheduleAutoRefresh();
		}

		// A fresh start shows editor choice; a recreation reloads the persisted items when ids
		// were saved.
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

	/**
	 * Forwards results to the login callback, then handles settings (3009), the photo viewer
	 * (3008) and the directory chooser (1001).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 3009) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// at least one export option has to stay enabled
			if(!prefs.getBoolean(getString(R.string.preference_export_include_thumb), false) &&
					!prefs.getBoolean(getString(R.string.preference_export_include_image), true) &&
					!prefs.getBoolean(getString(R.string.preference_export_include_large_image), false) &&
					!prefs.getBoolean(getString(R.string.preference_export_include_svg_image), false)) {
				// With all four export parts off, the normal image part is switched back on.
				prefs.edit().putBoolean(getString(R.string.preference_export_include_image), true).commit();
			}
			applyColorScheme();
			boolean unsplashEnabled = prefs.getBoolean(getString(R.string.preference_enable_beta_unsplash), AppConfig.FeatureFlags.betaUnsplashDefault);
			adapter.notifyDataSetChanged();
			if(unsplashEnabled) {
				unsplashLayout.setVisibility(View.VISIBLE);
			} else {
				unsplashLayout.setVisibility(View.GONE);
			}
			if(suggestionsAdapter != null) {
				suggestionsAdapter.notifyDataSetChanged();
			}
			// Clearing history empties both lists, resets both positions to 0 and rebuilds the
			// menu.
			if(data != null && data.hasExtra("resultClearHistory") &&
					data.getBooleanExtra("resultClearHistory", false)) {
				state.getUidsForType(ListType.General).clear();
				state.getUidsForType(ListType.Favorites).clear();
				state.setPosition(ListType.General, 0);
				state.setPosition(ListType.Favorites, 0);
				getActivity().invalidateOptionsMenu();
			}
		} else if(requestCode == 3008) {
			if(data != null) {
				// The photo viewer either asks for a tag search or returns the last viewed
				// position; a removed item reruns the current search, dropping editor choice in
				// favorites mode.
				if(data.hasExtra(PhotoViewFragment.searchTagKey)) {
					searchFromState(data.getStringExtra(PhotoViewFragment.searchTagKey), false, false, true);
				} else {
					int position = data.getIntExtra(PhotoViewFragment.lastViewedItemKey, 0);
					layoutManager.scrollToPosition(position);
					if(data.getBooleanExtra(PhotoViewFragment.wasItemRemovedKey, false)) {
						searchFromState(state.query, !state.showingFavorites ? state.editorChoice : false, state.showingFavorites, state.tagSearch);
					}
				}
			}
		} else if(requestCode == 1001) {
			// Result code 1 carries the chosen folder; on cancel, entries not yet enqueued are
			// removed, and because removeMediaExportItem returns true the same index is checked
			// again after each removal.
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

    /**
     * Gives each source row its API color or the plain drawer color, and uses white shadowed text
     * on colored rows and black plain text otherwise.
     */
    void applyColorScheme() {
        boolean distinctColor = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(getContext().getString(R.string.preference_show_distinct_color_image_borders), AppConfig.FeatureFlags.distinctColorBordersDefault);
		unsplashLayout.setBackground(new ColorDrawable(getContext().getResources().getColor(distinctColor ? AppConfig.ApiType.Unsplash.getColorResId() :R.color.drawer_back)));
		openClipartLayout.setBackground(new ColorDrawable(getContext().getResources().getColor(distinctColor ? AppConfig.ApiType.OpenClipart.getColorResId() : R.color.drawer_back)));
		pixabayLayout.setBackground(new ColorDrawable(getContext().getResources().getColor(distinctColor ? AppConfig.ApiType.Pixabay.getColorResId() :R.color.drawer_back)));

		if(distinctColor) {
			openClipartText.setTextColor(getContext().getResources().getColor(android.R.color.white));
			unsplashText.setTextColor(getContext().getResources().getColor(android.R.color.white));
			pixabayText.setTextColor(getContext().getResources().getColor(android.R.color.white));

			openClipartText.setShadowLayer(1.6f, 1.5f, 1.3f, getContext().getResources().getColor(android.R.color.black));
			unsplashText.setShadowLayer(1.6f, 1.5f, 1.3f, getContext().getResources().getColor(android.R.color.black));
			pixabayText.setShadowLayer(1.6f, 1.5f, 1.3f, getContext().getResources().getColor(android.R.color.black));
		} else {
			openClipartText.setTextColor(getContext().getResources().getColor(android.R.color.black));
			unsplashText.setTextColor(getContext().getResources().getColor(android.R.color.black));
			pixabayText.setTextColor(getContext().getResources().getColor(android.R.color.black));

			openClipartText.setShadowLayer(0f, 0f, 0f, getContext().getResources().getColor(android.R.color.black));
			unsplashText.setShadowLayer(0f, 0f, 0f, getContext().getResources().getColor(android.R.color.black));
			pixabayText.setShadowLayer(0f, 0f, 0f, getContext().getResources().getColor(android.R.color.black));
		}
    }

	/**
	 * Deletes every file in files/statePersistent; performSearch calls it before persisting a new
	 * first page.
	 */
	void clearPersistedItems() {
		File tmpDir = new File(getContext().getFilesDir(), "statePersistent");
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

    /**
     * True while a PhotoViewFragment is registered under its fragment name.
     */
    public boolean isDetailShown() {
		androidx.fragment.app.Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
		if (f != null && f instanceof PhotoViewFragment) {
			return true;
		}
        return false;
    }

	/**
	 * Finds the item's position by equality and queues a favorites export for it through
	 * addExportItems.
	 */
	public void addToFavorites(ItemObject item) {
		int imagePosition;
		for(imagePosition = 0; imagePosition < state.items.size() && !item.equals(state.items.get(imagePosition)); imagePosition++) {
		}

		ArrayList<Integer> positions = new ArrayList<>();
		positions.add(imagePosition);
		addExportItems(positions,ExportType.ToFavorites,item);
	}

	/**
	 * Removes the entry from the store and deletes its stored image and thumbnail from
	 * files/favorites.
	 */
	public void removeFromFavorites(ItemObject item) {
		favoritesStore.removeFavorite(getActivity(), item.getId());
		File favoritesDir = new File(getContext().getFilesDir(), "favorites");
		String imageUrlLocal = item.getImageUrlLocal(true);
		new File(favoritesDir, imageUrlLocal).delete();
		String thumbImageUrlLocal = item.getThumbImageUrlLocal(true);
		new File(favoritesDir, thumbImageUrlLocal).delete();
	}

	/**
	 * Matches by API type and id rather than equality, then swaps in the new item and rebinds that
	 * cell.
	 */
	public void replaceItem(ItemObject oldItem, ItemObject newItem) {
		int index = -1;
		for(int i = 0; i < adapter.getItems().size(); i++) {
			ItemObject tmp = adapter.getItems().get(i);
			if(tmp.getApiType() == oldItem.getApiType() && tmp.getId().equals(oldItem.getId())) {
				index = i;
				break;
			}
		}
		if(index != -1) {
			adapter.getItems().set(index, newItem);
			adapter.notifyItemChanged(index, null);
		}
	}

	public void hideKeyboardAndFocusList() {
		inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchView.clearFocus();
		recyclerView.requestFocus();
	}

    /**
     * Ignored while a search runs, while the last task has not finished, or while the photo view
     * is open; settingQuery keeps the text listener from starting its own search.
     */
    void searchFromSuggestion(String suggestion) {
		if (!state.searching && (searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED)) {
            if (isDetailShown()) {
                return;
            }
			settingQuery = true;
            searchView.setQuery(suggestion, false);
			settingQuery = false;

			inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			recyclerView.requestFocus();

			searchFromState(suggestion, false, state.showingFavorites,true);
        }
    }

	public boolean isFacebookLoggedIn() {
		return com.facebook.AccessToken.getCurrentAccessToken() != null;
	}

	/**
	 * Queues one MediaExportItem per URL of each selected item: favorites take all URLs, other
	 * exports only the parts enabled in export settings. Folder exports on Android 6.0 and later
	 * first request storage permissions with code 2008 and continue in onRequestPermissionsResult.
	 */
	public void addExportItems(ArrayList<Integer> list, ExportType exportType, Parcelable itemObject) {
		for(int i=0;i<list.size();i++) {
			int index = list.get(i);
			ItemObject item = state.items.get(index);
			List<ItemObject.ItemObjectUrl> items = null;
			if(exportType == ExportType.ToFavorites) {
				items = item.getItemObjectUrls();
			} else  {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
				items = item.getItemObjectUrls(
						sharedPref.getBoolean(getString(R.string.preference_export_include_thumb), false),
						sharedPref.getBoolean(getString(R.string.preference_export_include_image), true),
						sharedPref.getBoolean(getString(R.string.preference_export_include_large_image), false),
						sharedPref.getBoolean(getString(R.string.preference_export_include_svg_image), false));
			}

			for(ItemObject.ItemObjectUrl tmp : items) {
				MediaExportItem mediaExportItem = new MediaExportItem(tmp.url, tmp.localPath, item.getId(), item, exportType);
				state.queue.getItems().add(mediaExportItem);
			}
		}

		state.lastAction = exportType;
		if(exportType == ExportType.ToFolder &&
				android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean needReadPermission = androidx.core.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED;
			boolean needWritePermission = androidx.core.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED;

			if(needReadPermission || needWritePermission) {
				requestPermissions(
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2008: {
				// Only the first result is checked; a denial removes every entry not yet enqueued,
				// stepping back after each removal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void  onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The whole GalleryState is stored as one parcel and read back in onCreateView.
		savedInstanceState.putParcelable("saved_state", getState());
	}

	/**
	 * Returns the first queued export for the item at the grid position, or null when none exists.
	 */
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

	/**
	 * settingQuery marks programmatic setQuery calls so onQueryTextChange ignores them;
	 * suppressQueryEvents blocks the focus and click listeners while a query runs or visibility is
	 * being changed.
	 */
	boolean settingQuery = false;
	boolean suppressQueryEvents = false;
	SearchView searchView;
	/**
	 * Back is enabled when the current mode's history position is above 0, forward when another
	 * entry follows; disabled icons are mutated before tinting so the shared drawable keeps its
	 * color.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(menu == null)
			return;
		super.onPrepareOptionsMenu(menu);

		if(getActivity() == null)
			return;

		if(drawerLayout.isDrawerOpen(drawerList)) {
			inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}

		backMenuItem = menu.findItem(R.id.gallery_activity_go_back);
		if (backMenuItem != null) {
            ListType type = state.getListType();
            boolean enabled = state.getPosition(type) > 0;
			Drawable icon = getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_white_24dp);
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
			Drawable icon = getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_white_24dp);
			if (!enabled) {
				icon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}
			forwardMenuItem.setEnabled(enabled);
			forwardMenuItem.setIcon(icon);
		}
	}

    /**
     * Overload that ignores its int argument.
     */
    void searchFromState(String query, boolean editorChoice, boolean showingFavorites, boolean tagSearch, int unused) {
        searchFromState(query, editorChoice, showingFavorites, tagSearch);
    }

	/**
	 * Back and forward move the history position, show the entry in the search field without
	 * triggering the text listener, and search without adding history; going back to the first
	 * entry with an empty query restores editor choice. Every item is consumed while the photo
	 * view is open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		int id = item.getItemId();

		ListType listType = state.getListType();
		if(id == R.id.gallery_activity_go_back && !isDetailShown()) {
			if(state.getPosition(listType) > 0) {
				state.setPosition(listType, state.getPosition(listType) - 1);
				String query = state.getUidsForType(listType).get(state.getPosition(listType));
				settingQuery = true;
				searchView.setQuery(query, false);
				settingQuery = false;
				searchWithoutHistory(query, state.getPosition(listType) == 0 && TextUtils.isEmpty(query), state.showingFavorites, false);
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}
		} else if(id == R.id.gallery_activity_go_forward && !isDetailShown()) {
            if(state.getPosition(listType) + 1 < state.getUidsForType(listType).size()) {
				state.setPosition(listType, state.getPosition(listType) + 1);
				String query = state.getUidsForType(listType).get(state.getPosition(listType));
				settingQuery = true;
				searchView.setQuery(query, false);
				settingQuery = false;
				searchWithoutHistory(query,  false,  state.showingFavorites,false);
			}
		}

		if(isDetailShown())
			return true;

		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle your other action bar items...
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the search view on every menu creation, attaches suggestions and listeners,
	 * restores the stored query, and gives focus back when the old search view had it.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if(getActivity() == null)
			return;
		boolean isSearchFragmentFocused = searchView != null ? searchView.hasFocus() : false;
		inflater.inflate(R.menu.gallery_activity_menu_main, menu);

		menu.findItem(R.id.gallery_activity_action_search);

		searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(menu.findItem(R.id.gallery_activity_action_search));
		suggestionsAdapter = new SuggestionAdapter(getActivity(), this);
		searchView.setSuggestionsAdapter(suggestionsAdapter);

		searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				SuggestionAdapter.WordCursor c = (SuggestionAdapter.WordCursor)suggestionsAdapter.getItem(position);
				final String word = c.getString(1);

				settingQuery = true;
				searchView.setQuery(word,true);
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
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening the full-screen editor in
		// landscape.
		options |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		searchView.setImeOptions(options);

		settingQuery = true;
		searchView.setQuery(state.query, false);
		settingQuery = false;

		searchView.setIconifiedByDefault(false);

		if (getActivity() != null) {
			searchView.setQueryHint(getString(R.string.search_hint));
		}
		// The flag stops reentry, since requestFocus inside this listener fires it again.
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

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Dismisses suggestions when clearing focus and runs the query with history in the
			// current mode, with the suppression flag set while the search starts.
			private void runQuery(String query, boolean clearFocus) {
				suppressQueryEvents = true;
				if(clearFocus)
					searchAutoComplete.dismissDropDown();
				searchWithHistory(query, false, state.showingFavorites, false, clearFocus);
				suppressQueryEvents = false;

				if(clearFocus)
					searchView.clearFocus();
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				runQuery(query,true);
				return false;
			}
			@Override
			public boolean onQueryTextChange(final String query) {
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
