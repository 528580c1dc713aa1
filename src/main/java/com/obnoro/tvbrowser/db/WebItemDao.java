/*
 * Runs favourites operations on the DbHelper singleton's database, leaving the row mapping and
 * column names to WebItemStore.
 */
package com.obnoro.tvbrowser.db;

import com.obnoro.tvbrowser.bean.WebItem;
import com.obnoro.tvbrowser.database.DbHelper;
import com.obnoro.tvbrowser.database.WebItemStore;

import java.util.List;

/**
 * Favourites on DbHelper's database; the table itself is WebItemStore's.
 */
public final class WebItemDao {

    /**
     * False when the href is already stored.
     */
    public static boolean insert(WebItem item) {
        // SQLiteDatabase.insert returns -1 on the UNIQUE href conflict rather than throwing.
        return DbHelper.getInstance().getWritableDatabase().insert(WebItemStore.TABLE, null, WebItemStore.toValues(item)) != -1;
    }

    public static boolean delete(WebItem item) {
        // Only the href of the argument is used.
        return DbHelper.getInstance().getWritableDatabase().delete(WebItemStore.TABLE,
                WebItemStore.COLUMN_HREF + "=?", new String[]{item.getHref()}) > 0;
    }

    public static List<WebItem> queryAll() {
        return WebItemStore.getAllItems(DbHelper.getInstance().getReadableDatabase());
    }

    public static boolean deleteAll() {
        // False when the table was already empty.
        return DbHelper.getInstance().getWritableDatabase().delete(WebItemStore.TABLE, null, null) > 0;
    }
}
