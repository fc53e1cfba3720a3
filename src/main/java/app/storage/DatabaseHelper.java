/*
 * Stores popups and favorite item ids in a local SQLite database through SQLiteOpenHelper, which
 * creates both tables on first open. On a version change it drops and recreates them, discarding
 * their rows. Each method opens the database itself and catches every exception. Writes then fail
 * silently, list reads return null, and isFavorite returns false.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.model.FavoriteItem;
import app.model.ProductInfo;

public class DatabaseHelper extends SQLiteOpenHelper{
    public DatabaseHelper(Context context) {
        // The version is 1, and raising it makes onUpgrade wipe both tables.
        super(context, "RAZEGHI.DB", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables key on an integer id. For popups SQLite assigns the id because insertPopup
        // never sets one, while favorites stores the id the caller passes.
        db.execSQL("create table popups " +
                "(id integer primary key, notify_key int,title text,msg text,url text,expire text)");
        db.execSQL("create table favorites " +
                "(id integer primary key, synced integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before onCreate keeps the create statements from failing on tables that already
        // exist.
        db.execSQL("DROP TABLE IF EXISTS popups");
        db.execSQL("DROP TABLE IF EXISTS favorites");
        onCreate(db);
    }

    public void insertPopup (int notifyKey, String title, String msg, String url, String expire) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("notify_key", notifyKey);
            contentValues.put("title", title);
            contentValues.put("msg", msg);
            contentValues.put("url", url);
            contentValues.put("expire", expire);
            // insert signals failure by returning -1 instead of throwing, and that result is
            // ignored, so a rejected row is simply not stored.
            db.insert("popups", null, contentValues);
        }catch (Exception e){
        }
    }
    /**
     * An empty table gives an empty list; an error gives null.
     */
    public List<ProductInfo> getPopups() {
        try {
            List<ProductInfo> array_list = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            String selectQuery = "select * from popups";
            Cursor res =  db.rawQuery(selectQuery, null);
            // On an empty table isAfterLast is already true, so the loop never runs and the method
            // returns an empty list rather than null.
            res.moveToFirst();
            while(!res.isAfterLast()){
                ProductInfo popup = new ProductInfo();
                // Columns are looked up by name, so their order in the table does not matter, and
                // expire is returned as stored text without parsing.
                popup.setId(res.getInt(res.getColumnIndex("id")));
                popup.setNotifyKey(res.getInt(res.getColumnIndex("notify_key")));
                popup.setTitle(res.getString(res.getColumnIndex("title")));
                popup.setMessage(res.getString(res.getColumnIndex("msg")));
                popup.setUrl(res.getString(res.getColumnIndex("url")));
                popup.setExpire(res.getString(res.getColumnIndex("expire")));
                array_list.add(popup);
                res.moveToNext();
            }
            res.close();
            return array_list;
        }catch (Exception e){
            return null;
        }
    }
    public void deletePopup (int id) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Deleting an id that is not stored removes nothing and raises no error.
            db.delete("popups","id = ? ", new String[] { Integer.toString(id)});
        }catch (Exception e){
        }
    }


    public void insertFavorite (int id, int synced) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", id);
            contentValues.put("synced", synced);
            // Because id is the primary key, inserting an id that already exists is rejected, and
            // the stored synced value stays as it was.
            db.insert("favorites", null, contentValues);
        }catch (Exception e){
        }
    }
    public List<FavoriteItem> getFavorites() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            String selectQuery = "select * from favorites";
            Cursor res =  db.rawQuery(selectQuery, null);
            List<FavoriteItem> list = new ArrayList<>();
            res.moveToFirst();
            while(!res.isAfterLast()){
                FavoriteItem item = new FavoriteItem();
                item.setId(res.getInt(res.getColumnIndex("id")));
                item.setSynced(res.getInt(res.getColumnIndex("synced")));
                list.add(item);
                res.moveToNext();
            }
            res.close();
            return list;
        }catch (Exception e){
            return null;
        }
    }
    public void deleteFavorite (int id) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("favorites","id = ? ", new String[] { Integer.toString(id)});
        }catch (Exception e){
        }
    }
    /**
     * Runs one update per item with no transaction. Ids that are not stored match no row, and an
     * exception stops the loop while earlier updates stay applied.
     */
    public void markFavoritesSynced (List<FavoriteItem> values) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            for (int i = 0; i < values.size(); i++) {
                ContentValues cv = new ContentValues();
                // The string "1" goes into an integer column, where SQLite integer affinity stores
                // it as the number 1, so getFavorites reads back 1.
                cv.put("synced", "1");
                db.update("favorites", cv, "id = ? ", new String[]{Integer.toString(values.get(i).getId())});
            }
        }catch (Exception e){
        }
    }
    public boolean isFavorite (int id) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // With id as the primary key, the count is either 0 or 1.
            String selectQuery = "select * from favorites where id=" + id;
            Cursor res = db.rawQuery(selectQuery, null);
            int count = res.getCount();
            res.close();
            return count > 0;
        }catch (Exception e){
            return false;
        }
    }
}
