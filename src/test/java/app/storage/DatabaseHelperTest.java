/*
 * Exercises the local store against the application context Robolectric supplies. A popup row must
 * round-trip every field and vanish on delete. Favorites must be keyed by food id, answer
 * membership queries, flip their synced flag when marked, and go away on delete.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import app.model.FavoriteItem;
import app.model.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * A fresh helper per test, since JUnit creates a new test object for each test method.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void popupIsStoredReadBackAndDeleted() {
        db.insertPopup(301, "title", "message", "http://127.0.0.1/event", "1700000000");

        List<ProductInfo> popups = db.getPopups();
        assertEquals(1, popups.size());
        ProductInfo popup = popups.get(0);
        assertEquals(301, popup.getNotifyKey());
        assertEquals("title", popup.getTitle());
        assertEquals("message", popup.getMessage());
        assertEquals("http://127.0.0.1/event", popup.getUrl());
        assertEquals("1700000000", popup.getExpire());

        db.deletePopup(popup.getId());
        assertTrue(db.getPopups().isEmpty());
    }

    @Test
    public void favoriteIsStoredOnceAndMarkedSynced() {
        db.insertFavorite(7, 0);
        // The second insert for food 7 carries synced 1, yet the assertions below still find one
        // row with flag 0, so a repeated insert neither adds a row nor overwrites the first.
        db.insertFavorite(7, 1);

        assertTrue(db.isFavorite(7));
        assertFalse(db.isFavorite(8));
        List<FavoriteItem> favorites = db.getFavorites();
        assertEquals(1, favorites.size());
        assertEquals(0, favorites.get(0).getSynced());

        db.markFavoritesSynced(Collections.singletonList(favorites.get(0)));
        assertEquals(1, db.getFavorites().get(0).getSynced());

        db.deleteFavorite(7);
        assertFalse(db.isFavorite(7));
    }
}
