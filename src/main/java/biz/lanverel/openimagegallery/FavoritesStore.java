/*
 * Keeps the user's favorite images in memory and saves them to a private app file with Java
 * serialization. loadFromFile replaces the in-memory data from that file, and each add or remove
 * writes the whole list back on a new thread. Every method that touches the list locks the store,
 * including the background write, so a save waits until the call that started it has returned.
 * Read and write errors are logged to Crashlytics and then swallowed.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class FavoritesStore
{
    /**
     * loadFromFile replaces this object wholesale, so a reference held across a load points at
     * stale data.
     */
    FavoritesData data = new FavoritesData();

    /**
     * Serializes the entire FavoritesData object and overwrites the file; try-with-resources
     * closes both streams even when the write throws.
     */
    synchronized private void saveToFile(Context context)
    {
        try (FileOutputStream fileOutputStream = context.openFileOutput("favorites.bin", Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fileOutputStream))
        {
            oos.writeObject(data);
        }
        catch (FileNotFoundException e)
        {
            Crashlytics.logException(e);
        }
        catch (IOException e)
        {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it are included in the next save.
     */
    synchronized ArrayList<FavoriteEntry> getItems()
    {
        return data.items;
    }

    /**
     * Each call starts its own thread, so quick successive changes can start several saves.
     * Because saveToFile locks the store they run one at a time, and each writes the list as it
     * stands when it gets the lock.
     */
    public void saveAsync(final Context context)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                saveToFile(context);
            }
        }.start();
    }

    /**
     * New entries go to index 0, so the list stays newest first. addedAt is in whole seconds, e.g.
     * 5999 ms becomes 5. Adding an image that is already present gives a second entry, because no
     * duplicate check is made here.
     */
    public synchronized void addFavorite(Context context, ItemObject image)
    {
        FavoriteEntry favoriteEntry = new FavoriteEntry();
        favoriteEntry.addedAt = System.currentTimeMillis() / 1000L;
        favoriteEntry.image = image;

        data.items.add(0, favoriteEntry);
        saveAsync(context);
    }

    /**
     * Removes only the first entry whose image id matches, then returns at once; leaving the loop
     * right after remove keeps the for-each iterator from advancing over a changed list. With no
     * match nothing is saved.
     */
    public synchronized void removeFavorite(Context context, String imageId)
    {
        for (FavoriteEntry entry : data.items)
        {
            if(entry.image.getId().equals(imageId))
            {
                data.items.remove(entry);
                saveAsync(context);
                return;
            }
        }
    }

    /**
     * Linear scan by image id, so the cost grows with the number of favorites.
     */
    public synchronized boolean isFavorite(String imageId)
    {
        for (FavoriteEntry entry : data.items)
        {
            if(entry.image.getId().equals(imageId))
                return true;
        }
        return false;
    }

    /**
     * A missing file leaves the current data as it is. If the file deserializes to null or holds
     * null items, an empty FavoritesData replaces it, so after a normal return both data and
     * data.items are non-null.
     */
    public synchronized void loadFromFile(Context context)
    {
        try (FileInputStream fileInputStream = context.openFileInput("favorites.bin");
             ObjectInputStream ois = new ObjectInputStream(fileInputStream))
        {
            data = (FavoritesData) ois.readObject();
        }
        catch (FileNotFoundException ignored)
        {
            //this is not an error
        }
        catch (OptionalDataException | StreamCorruptedException e)
        {
            Crashlytics.logException(e);
        }
        catch (IOException | ClassNotFoundException e)
        {
            Crashlytics.logException(e);
        }

        if(data == null || data.items == null)
            data = new FavoritesData();
    }

    public synchronized boolean isEmpty()
    {
        return data.items.isEmpty();
    }

    /**
     * Both classes pin serialVersionUID at 1. Changing it makes existing files fail to
     * deserialize, which loadFromFile logs before keeping its current data.
     */
    public static class FavoriteEntry implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public ItemObject image;
        public long addedAt;
    }

    public static class FavoritesData implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public FavoritesData()
        {
            items = new ArrayList<>();
        }

        public ArrayList<FavoriteEntry> items;
    }

    static final String TAG = "e";
}
