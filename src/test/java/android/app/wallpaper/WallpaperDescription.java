// Test host only: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class, which the
// SDK 35 runtime lacks, so WallpaperManager could not load under the tests. An empty stand-in lets
// the shadow load; nothing calls it on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
