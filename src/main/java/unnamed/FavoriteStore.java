/*
 * Lazily builds one store that loads the favourite list from the preference store as JSON and
 * writes the whole list back after every add or remove. The saved form is an array of two-element
 * arrays, title then address, in list order.
 */
package unnamed;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** The favourite pages (title and address), kept in the settings. */
public class FavoriteStore {

    public static class Favorite {
        public String title;
        public String url;

        public Favorite(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    private static FavoriteStore instance;
    /**
     * Insertion order is kept; duplicates are allowed.
     */
    private final List<Favorite> favorites = new ArrayList<>();

    private FavoriteStore() {
        try {
            JSONArray saved = new JSONArray(PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), null));
            for (int i = 0; i < saved.length(); i++) {
                // Each entry is read as [title, url]; an entry of any other shape throws.
                JSONArray item = saved.getJSONArray(i);
                favorites.add(new Favorite(item.getString(0), item.getString(1)));
            }
        } catch (Exception e) {
            // Any failure, including an unreadable saved value or a malformed entry, empties the
            // list, dropping even the entries read before it.
            favorites.clear();
        }
    }

    /**
     * Synchronized so two threads never build two stores.
     */
    public static synchronized FavoriteStore getInstance() {
        if (instance == null) {
            instance = new FavoriteStore();
        }
        return instance;
    }

    /**
     * Returns the live list: changes made through it are not saved until the next add or remove.
     */
    public List<Favorite> getFavorites() {
        return favorites;
    }

    public void add(String title, String url) {
        favorites.add(new Favorite(title, url));
        save();
    }

    public void remove(int index) {
        // An index out of range throws before save, so the stored list stays as it was.
        favorites.remove(index);
        save();
    }

    private void save() {
        // The whole list is rewritten each time, replacing the previous saved value.
        JSONArray saved = new JSONArray();
        for (Favorite favorite : favorites) {
            saved.put(new JSONArray().put(favorite.title).put(favorite.url));
        }
        PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), saved.toString());
    }
}
