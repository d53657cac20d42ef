/*
 * Robolectric tests that run image searches the way the gallery does and check the merged results,
 * totals, error text, Pixabay rate-limit preferences and which HTTP paths reached the in-process
 * replacement servers. Each search goes through run(), which calls ImageSearch.search;
 * requestsSince(before) on the server's request log isolates the requests made after a snapshot.
 * setUp rebuilds process state and the three web service clients before every test, and one test
 * calls it again mid-test to act as a second device. Further tests cover the local RequestCache,
 * Pixabay limits and request delay, favorites persistence and Parcel round trips of gallery state
 * and items.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.preference.PreferenceManager;

import biz.lanverel.openimagegallery.AppConfig.ApiType;
import biz.lanverel.openimagegallery.Pixabay.PBWebServiceClient;
import biz.lanverel.openimagegallery.openclipart.OCWebServiceClient;
import biz.lanverel.openimagegallery.unsplash.UnsplashApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static biz.lanverel.openimagegallery.TestHosts.*;

/**
 * The search jobs as GalleryFragment runs them: ImageSearch.search(context, query, editorsChoice,
 * nextPage, tagSearch, enabled sources) against the in-process replacement servers.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * One test context, passed to every search, preference, cache and favorites call in this
     * class.
     */
    Context ctx = context();
    /**
     * Reassigned by setUp and by tests that swap in a new or restored instance; run() always uses
     * the current one.
     */
    ImageSearch search;

    /**
     * freshProcess must come before the client initializations, and a new ImageSearch is made
     * last, so no paging state from an earlier test survives.
     */
    @Before
    public void setUp() throws Exception {
        // A fresh process: the clients bind to the replacement server's hosts, the network check to this context.
        freshProcess();
        OCWebServiceClient.initialize(false);
        PBWebServiceClient.initialize(false);
        UnsplashApiClient.initialize(false);
        search = new ImageSearch();
    }

    /**
     * A new search (nextPage false) resets paging first, so a query starts at page one; a
     * next-page call keeps the state and continues. The fifth argument is the tagSearch flag,
     * always true here, and only the result list is returned.
     */
    List<ItemObject> run(String query, boolean editorsChoice, boolean nextPage, ApiType... apis) {
        if (!nextPage) search.resetSearches();
        return search.search(ctx, query, editorsChoice, nextPage, true, Arrays.asList(apis)).results;
    }

    /**
     * Sets both the use-custom-key flag and the key; commit() writes synchronously, so the next
     * search already sees them.
     */
    void useCustomPixabayKey(String key) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.preference_use_custom_pixabay_api_key), true)
                .putString(ctx.getString(R.string.preference_pixabay_custom_api_key), key).commit();
    }

    /**
     * Keeps result order, so the assertions also check the order in which sources were merged.
     */
    static List<String> names(List<ItemObject> items) {
        List<String> names = new ArrayList<>();
        for (ItemObject item : items) names.add(item.getName());
        return names;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void pixabayWithCustomKeyGoesLiveAndKeepsRateLimit() {
        // With a custom key the search must hit the live Pixabay API.
        useCustomPixabayKey("mykey");
        int before = server().requests().size();
        List<ItemObject> items = run("apple", false, false, ApiType.Pixabay);

        assertEquals(Arrays.asList("Red apple fruit", "Green apple on table"), names(items));
        // Two requests in this order: the live API query carrying the key, then one request to the
        // cache server, whose stored entry the next test checks.
        assertEquals(Arrays.asList("/api/?safesearch=true&key=mykey&q=apple&page=1&per_page=100", "/freepics_cache/cache_v1.php"), requestsSince(before));
        // The live answer's rate-limit values land in preferences: limit 100, some requests used,
        // a positive wait time.
        assertEquals(100, PrefsHelper.getPixabayLimit(ctx));
        assertTrue(PrefsHelper.getPixabayRemaining(ctx) < 100);
        assertTrue(PrefsHelper.getPixabayWaitTime(ctx) > 0);
    }

    @Test
    public void pixabayWithoutKeyIsAnsweredByCacheServer() {
        // Taking the request count first lets requestsSince count only this search's requests.
        int before = server().requests().size();
        List<ItemObject> items = run("cat", false, false, ApiType.Pixabay);

        assertEquals(Arrays.asList("Sleeping cat sofa", "Black cat portrait"), names(items));
        // No key, so a single cache-server request and no live API call.
        assertEquals(Arrays.asList("/freepics_cache/cache_v1.php"), requestsSince(before));
        assertEquals(2, search.getTotalCount());
        assertEquals(100, PrefsHelper.getPixabayLimit(ctx));
    }

    @Test
    public void liveAnswerIsPutOnTheCacheServerForOtherDevices() throws Exception {
        useCustomPixabayKey("mykey");
        List<ItemObject> keyed = run("bicycle", false, false, ApiType.Pixabay);
        // The server's private cache map is read by reflection to prove the live answer was stored
        // under a key built from the source, query and paging of that request.
        Field stored = ReplacementServer.class.getDeclaredField("cache");
        stored.setAccessible(true);
        assertTrue(((Map<?, ?>) stored.get(server())).containsKey("pb;bicycle;s;1;100"));

        // another device: no key, nothing cached locally
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        // Clears the keyed preferences and the local per-source cache file, then rebuilds the
        // process, so the repeat search has neither a key nor a local copy.
        ctx.deleteFile(ApiType.Pixabay.getApiName());
        setUp();
        int before = server().requests().size();
        assertEquals(names(keyed), names(run("bicycle", false, false, ApiType.Pixabay)));
        // The second device gets the same names from one cache-server request.
        assertEquals(Arrays.asList("/freepics_cache/cache_v1.php"), requestsSince(before));
    }

    @Test
    public void openClipartSearchAndEditorsChoiceGoLive() {
        int before = server().requests().size();
        List<ItemObject> cats = run("cat", false, false, ApiType.OpenClipart);
        // An editors-choice search with an empty query issues its own fixed query as the second
        // request.
        List<ItemObject> chosen = run("", true, false, ApiType.OpenClipart);

        assertEquals(1, cats.size());
        assertEquals(Arrays.asList("cat", "cartoon", "animal", "pet"), cats.get(0).getTags());
        assertEquals(5, chosen.size());
        // Both OpenClipart searches go straight to the live search endpoint; the two URLs order
        // their parameters differently.
        assertEquals(Arrays.asList("/search/json/?amount=100&query=cat", "/search/json/?query=gdj&amount=100"), requestsSince(before));
    }

    @Test
    public void unsplashSearchPopularAndUserGoThroughCacheServer() {
        int before = server().requests().size();
        List<ItemObject> cats = run("cat", false, false, ApiType.Unsplash);
        List<ItemObject> popular = run("", true, false, ApiType.Unsplash);
        List<ItemObject> jane = run("user:jane", false, false, ApiType.Unsplash);

        assertEquals(Arrays.asList("cat on a windowsill"), names(cats));
        assertEquals(30, popular.size());
        assertTrue(popular.get(0).getTotalLikes() >= popular.get(1).getTotalLikes());
        assertEquals(8, jane.size());
        for (ItemObject item : jane) assertEquals("jane", item.getInternalUserName());
        // Search, popular and user searches each make exactly one request, all to the cache
        // server.
        for (String request : requestsSince(before)) assertEquals("/freepics_cache/cache_v1.php", request);
        assertEquals(3, requestsSince(before).size());
    }

    @Test
    public void nextPageAppendsUpToTheLastPartialPage() {
        // Paging: the first page holds 30 items and the total lies between 30 and 60, so the
        // second page is the partial remainder.
        List<ItemObject> first = run("nature", false, false, ApiType.Unsplash);
        int total = search.getTotalCount();
        List<ItemObject> second = run("nature", false, true, ApiType.Unsplash);
        // Snapshot after page two: asking for a third page must give nothing and send nothing,
        // because every result is already fetched.
        int before = server().requests().size();
        List<ItemObject> third = run("nature", false, true, ApiType.Unsplash);

        assertEquals(30, first.size());
        assertTrue(total > 30 && total < 60);
        assertEquals(total - 30, second.size());
        assertFalse(first.contains(second.get(0)));
        assertEquals(0, third.size());
        assertEquals(0, requestsSince(before).size());
    }

    @Test
    public void repeatedSearchIsAnsweredFromLocalCache() {
        List<ItemObject> first = run("dog", false, false, ApiType.Pixabay, ApiType.Unsplash);
        int before = server().requests().size();
        // The same two-source search repeated is answered locally with no server request.
        List<ItemObject> again = run("dog", false, false, ApiType.Pixabay, ApiType.Unsplash);

        assertEquals(names(first), names(again));
        assertEquals(2, again.size());
        assertEquals(0, requestsSince(before).size());
    }

    @Test
    public void withoutNetworkTheSearchReportsIt() {
        // Removing the active network makes the search fail its connectivity check before any
        // request.
        Shadows.shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int before = server().requests().size();
        List<ItemObject> items = run("cat", false, false, ApiType.OpenClipart, ApiType.Pixabay);

        assertEquals(0, items.size());
        // The expected error text names only openclipart, although Pixabay is enabled too.
        assertEquals("openclipart: " + ctx.getString(R.string.no_network_connection), search.getLastErrors());
        assertEquals(0, requestsSince(before).size());
    }

    @Test
    public void queriesCachedInOneSecondKeepTheirOwnAnswers() {
        List<ItemObject> bird = run("bird", false, false, ApiType.Pixabay);
        List<ItemObject> puppy = run("puppy", false, false, ApiType.Pixabay);
        int before = server().requests().size();

        // Two queries cached moments apart must each return their own answer from the local cache.
        assertEquals(names(bird), names(run("bird", false, false, ApiType.Pixabay)));
        assertEquals(names(puppy), names(run("puppy", false, false, ApiType.Pixabay)));
        assertEquals(0, requestsSince(before).size());
    }

    @Test
    public void errorBodyOfALiveAnswerBecomesTheLastError() {
        // The server rejects this key; OpenClipart still contributes its single item while the
        // Pixabay error body becomes the error text.
        useCustomPixabayKey("bad");
        List<ItemObject> items = run("cat", false, false, ApiType.Pixabay, ApiType.OpenClipart);

        assertEquals(1, items.size());
        assertEquals("pixabay: [ERROR 400] Invalid or missing API key", search.getLastErrors());
    }

    @Test
    public void cacheServerRequestErrorBecomesTheLastError() {
        // The cache server answers an unknown user with an error, which is reported under the
        // unsplash prefix.
        List<ItemObject> items = run("user:nobody", false, false, ApiType.Unsplash);

        assertEquals(0, items.size());
        assertTrue(search.getLastErrors(), search.getLastErrors().startsWith("unsplash: "));
        assertTrue(search.getLastErrors(), search.getLastErrors().contains("Couldn't find User"));
    }

    @Test
    public void queryWithoutMatchesGivesNoItems() {
        List<ItemObject> items = run("zzqx", false, false, ApiType.Pixabay, ApiType.OpenClipart, ApiType.Unsplash);

        assertEquals(0, items.size());
        assertEquals(0, search.getTotalCount());
        // With no matches and no failures the error text is an empty string, not null.
        assertEquals("", search.getLastErrors());
    }

    @Test
    public void favoritesAreKeptAcrossStores() throws Exception {
        List<ItemObject> items = run("apple", false, false, ApiType.Pixabay);
        FavoritesStore store = new FavoritesStore();
        store.loadFromFile(ctx);
        store.addFavorite(ctx, items.get(0));
        store.addFavorite(ctx, items.get(1));
        // After adding two favorites and removing the first, only the second remains.
        store.removeFavorite(ctx, items.get(0).getId());

        assertFalse(store.isFavorite(items.get(0).getId()));
        assertTrue(store.isFavorite(items.get(1).getId()));
        FavoritesStore reloaded = new FavoritesStore();
        // Polls up to 100 times at 20 ms, about two seconds, until a fresh store loads exactly one
        // favorite from the file.
        for (int i = 0; i < 100 && reloaded.getItems().size() != 1; i++) {
            Thread.sleep(20);
            reloaded.loadFromFile(ctx);
        }
        assertTrue(reloaded.isFavorite(items.get(1).getId()));
        assertFalse(reloaded.isFavorite(items.get(0).getId()));
        assertEquals("Green apple on table", reloaded.getItems().get(0).image.getName());
    }

    @Test
    public void galleryStateAndImageSearchSurviveAParcel() {
        GalleryState state = new GalleryState();
        state.reset();
        state.imageSearch = search;
        state.query = "nature";
        // The user search yields 8 items and the nature search 30, giving the 38 checked after the
        // round trip.
        state.items.addAll(run("user:jane", false, false, ApiType.Unsplash));   // ids holding "_"
        state.items.addAll(run("nature", false, false, ApiType.Unsplash));
        // A pending filter with page count 2 must also survive the parcel.
        state.pendingSearches.add(new FilterOption("nature", false, false, 2, true, true, false, false));

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        GalleryState back = GalleryState.CREATOR.createFromParcel(parcel);

        assertEquals(38, back.items.size());
        for (int i = 0; i < 38; i++) {
            assertEquals(ApiType.Unsplash, back.items.get(i).getApiType());
            assertEquals(state.items.get(i).getThumbImageHeight(), back.items.get(i).getThumbImageHeight());
            // Each restored uid ends with "_" plus the item id, including ids that themselves
            // contain "_".
            assertTrue(back.itemUids.get(i).endsWith("_" + state.items.get(i).getId()));
        }
        assertEquals("nature", back.query);
        assertEquals(2, back.pendingSearches.get(0).pageCount);
        assertEquals(search.getTotalCount(), back.imageSearch.getTotalCount());
        // The restored search goes on with page 2.
        search = back.imageSearch;
        assertEquals(back.imageSearch.getTotalCount() - 30, run("nature", false, true, ApiType.Unsplash).size());
    }

    @Test
    public void tagEntriesComeBackFromATypedArray() {
        Parcel parcel = Parcel.obtain();
        // Writes and reads a typed array; equality of the second entry checks that both its name
        // and its count survived.
        parcel.writeTypedArray(new ImageEntry[]{new ImageEntry("cat", 5), new ImageEntry("Remix+Dog", 2)}, 0);
        parcel.setDataPosition(0);
        ImageEntry[] back = parcel.createTypedArray(ImageEntry.CREATOR);
        assertEquals(2, back.length);
        assertEquals(new ImageEntry("Remix+Dog", 2), back[1]);
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    public void sourcesAreMergedRoundRobin() {
        // Pixabay has two cat results and the other sources one each, so a round-robin merge gives
        // P, O, U, P and a total of 4.
        List<ItemObject> items = run("cat", false, false, ApiType.Pixabay, ApiType.OpenClipart, ApiType.Unsplash);

        List<ApiType> order = new ArrayList<>();
        for (ItemObject item : items) order.add(item.getApiType());
        assertEquals(Arrays.asList(ApiType.Pixabay, ApiType.OpenClipart, ApiType.Unsplash, ApiType.Pixabay), order);
        assertEquals(4, search.getTotalCount());
    }

    @Test
    public void searchesOfNewInstancesShareTheirThreads() {
        run("cat", false, false, ApiType.Pixabay, ApiType.OpenClipart);
        // Counts threads named "pool-", the default names of Executors thread factories, after one
        // search.
        long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
        for (int i = 0; i < 3; i++) {
            search = new ImageSearch();
            run("cat", false, false, ApiType.Pixabay, ApiType.OpenClipart);
        }
        // Three more ImageSearch instances must not add pool threads, so all instances share the
        // same executor threads.
        assertEquals(threads, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count());
    }

    @Test
    public void cachingAnAnswerAgainReplacesItsEntry() {
        RequestCache cache = new RequestCache(ctx, "answers");
        long now = System.currentTimeMillis() / 1000;
        // The same query is cached twice with explicit creation times, 5 seconds apart.
        cache.addCachedUrlAt(ctx, "q", "", 1, 600, now - 5, new ByteArrayInputStream("old".getBytes()), true);
        cache.addCachedUrlAt(ctx, "q", "", 1, 600, now, new ByteArrayInputStream("new".getBytes()), true);

        // A new RequestCache instance reads what was stored; the single entry has the newer time
        // and the "new" body.
        RequestCache.CachedResult hit = new RequestCache(ctx, "answers").loadCachedResults(ctx, "q", "", false);
        assertNotNull(hit.entry);
        assertEquals(now, hit.entry.getCreatedAt());
        assertEquals("new", new Scanner(hit.stream).next());
    }

    @Test
    public void cacheOverTenMiBDropsTheLeastUsedAnswer() {
        RequestCache cache = new RequestCache(ctx, "answers");
        // Each body is 6 MiB (6 << 20 bytes), so two entries make 12 MiB, over the 10 MiB limit.
        byte[] body = new byte[6 << 20];
        cache.addCachedUrl(ctx, "used", "", 1, 600, new ByteArrayInputStream(body));
        cache.addCachedUrl(ctx, "once", "", 1, 600, new ByteArrayInputStream(body));
        // Reading "used" once before cleanUp makes "once" the less-used entry, and that is the one
        // dropped.
        cache.getCachedResults(ctx, "used", "", false, false);
        cache.cleanUp(ctx);

        assertNotNull(cache.getCachedResults(ctx, "used", "", false, false).entry);
        assertNull(cache.getCachedResults(ctx, "once", "", false, false).entry);
    }

    @Test
    public void exhaustedPixabayLimitBlocksTheRequest() {
        useCustomPixabayKey("mykey");
        PrefsHelper.setPixabayRemaining(ctx, 0);
        PrefsHelper.setPixabayReset(ctx, 60);
        // Zero remaining requests, a 60-second reset and a timestamp of now put the limit window
        // in force.
        PrefsHelper.setPixabayTimestamp(ctx, (int) (System.currentTimeMillis() / 1000));
        int before = server().requests().size();
        List<ItemObject> items = run("cat", false, false, ApiType.Pixabay);
        // Runs the main looper so the warning toast posted by the search is shown before the
        // assertions read it.
        ShadowLooper.idleMainLooper();

        assertEquals(0, items.size());
        assertEquals(0, requestsSince(before).size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ctx.getString(R.string.warning_pixabay_limit_reset)));
        // The toast ends with the reset time written as hh:mm:ss.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches(".* at \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void requestDelayGrowsWithRecentSearches() {
        assertEquals(0, PrefsHelper.getRequestDelay(ctx));
        for (int i = 0; i < 5; i++) PrefsHelper.addResultTimestamp(ctx, "q" + i, 0);
        // Five recent result timestamps give 1250 ms, 250 ms each.
        assertEquals(5 * 250, PrefsHelper.getRequestDelay(ctx));
        for (int i = 0; i < 3; i++) PrefsHelper.addResultTimestamp(ctx, "q" + i, 0);
        // Three more, eight in all, give 5000 ms rather than 8 × 250.
        assertEquals(5000, PrefsHelper.getRequestDelay(ctx));
        PrefsHelper.addResultTimestamp(ctx, "q", 2);
        // One timestamp with 2 as its last argument brings the delay down to 1000 ms.
        assertEquals(1000, PrefsHelper.getRequestDelay(ctx));
        for (int i = 0; i < 12; i++) PrefsHelper.addResultTimestamp(ctx, "q" + i, 0);
        // Twelve more timestamps give 15000 ms.
        assertEquals(15000, PrefsHelper.getRequestDelay(ctx));
    }

    @Test
    public void itemSizesMatchTheImagesServed() throws Exception {
        ItemObject pixabay = run("apple", false, false, ApiType.Pixabay).get(0);
        ItemObject clip = run("apple", false, false, ApiType.OpenClipart).get(0);

        BufferedImage image = ImageIO.read(new URL(pixabay.getImageUrl()));
        assertTrue(pixabay.getImageUrl().endsWith("_960.png"));
        // Stored Pixabay sizes must match the served 960 image within one pixel.
        assertEquals(image.getWidth(), pixabay.getImageUrlWidth(), 1);
        assertEquals(image.getHeight(), pixabay.getImageUrlHeight(), 1);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(clip, 0);
        parcel.setDataPosition(0);
        // The OpenClipart item goes through a Parcel first, so the biggest-image URL and sizes are
        // checked after the round trip; width must match exactly, height within one pixel.
        ItemObject back = parcel.readParcelable(ItemObject.class.getClassLoader());
        image = ImageIO.read(new URL(back.getBiggestImageUrl()));
        assertEquals(image.getWidth(), back.getBiggestImageWidth());
        assertEquals(image.getHeight(), back.getBiggestImageHeight(), 1);
    }
}
