/*
 * Opens the app's SQLite database through one lazily created helper and builds or migrates its
 * tables. onCreate creates the web item, play history, download, episode and content tables,
 * taking each statement from its store class. onUpgrade walks a chain of steps from the newest
 * version down to the stored one. Each step is a private method that changes one table and mostly
 * runs inside its own transaction.
 */
package com.obnoro.tvbrowser.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.bean.WebItem;
import com.obnoro.tvbrowser.download.DownloadTask;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

    private static final String NAME_DATABASE = "tvbrowser.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, so a matching
     * case must be added at the top of the onUpgrade switch.
     */
    private static final int VERSION_DATABASE = 9;

    /**
     * Holder idiom: INSTANCE is created the first time getInstance touches this class, and JVM
     * class initialization creates it only once.
     */
    private static class SingletonHolder {
        private static final DbHelper INSTANCE = new DbHelper();
    }

    private DbHelper() {
        // Uses the application context, so BrowserApplication.getContext must already return a
        // context when getInstance is first called.
        super(BrowserApplication.getContext(), NAME_DATABASE, null, VERSION_DATABASE);
    }

    public static synchronized DbHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WebItemStore.getCreateTableSql());
        db.execSQL(PlayHistoryDb.getCreateTableSql());
        db.execSQL(DownloadDb.getCreateTableSql());
        db.execSQL(EpisodeTable.createTableSql());
        db.execSQL(ContentTable.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through until the step matching oldVersion is reached
        switch (newVersion) {
            // Example: going from 6 to 9, case 9 creates the episode and content tables, case 8
            // migrates play history data, and case 7 adds the duration column; case 6 then returns
            // because oldVersion is 6. Any newVersion outside 4 to 9 does nothing.
            case 9:
                if (oldVersion == 9) {
                    return;
                }
                db.execSQL(EpisodeTable.createTableSql());
                db.execSQL(ContentTable.createTableSql());
            case 8:
                if (oldVersion == 8) {
                    return;
                }
                PlayHistoryDb.migrateData(db);
            case 7:
                if (oldVersion == 7) {
                    return;
                }
                addDurationColumn(db);
            case 6:
                if (oldVersion == 6) {
                    return;
                }
                recreatePlayHistory(db);
            case 5:
                if (oldVersion == 5) {
                    return;
                }
                migrateDownloadTable(db);
            case 4:
                // Reached by fall-through from oldVersion 4 or lower, or directly when newVersion
                // is 4. Only a database already at 4 skips the resize, so any version below 4 runs
                // every step.
                if (oldVersion != 4) {
                    resizeFavoriteImages(db);
                }
                break;
            default:
                return;
        }
    }

    /**
     * Existing playhistory rows get NULL in the new duration column because no default is given.
     */
    private void addDurationColumn(SQLiteDatabase db) {
        db.beginTransaction();

        String alterTableSql = "ALTER TABLE playhistory ADD duration INTEGER";
        db.execSQL(alterTableSql);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Scales every stored favorite image to the favorite item size
     * and writes it back to the database.
     * @param db the SQLiteDatabase
     */
    private void resizeFavoriteImages(SQLiteDatabase db) {
        // Reads and writes through the db handle passed in by onUpgrade. Calling
        // getWritableDatabase from inside onUpgrade is a recursive call that SQLiteOpenHelper
        // rejects.
        List<WebItem> webItemList = WebItemStore.getAllItems(db);
        if (null == webItemList || webItemList.size() < 1) {
            return;
        }

        for (WebItem item : webItemList) {
            if (null == item.getImageData()) {
                continue;
            }

            // An item with no image bytes, or with bytes that do not decode, is left unchanged.
            Bitmap originBitmap = BitmapFactory.decodeByteArray(item.getImageData(), 0, item.getImageData().length);
            if (null == originBitmap) {
                continue;
            }

            try {
                Matrix matrix = new Matrix();
                int width = BrowserApplication.getContext().getResources().getDimensionPixelSize(R.dimen.width_favorite_item);
                int height = BrowserApplication.getContext().getResources().getDimensionPixelSize(R.dimen.height_favorite_item);
                // Each side is scaled on its own, so the aspect ratio is not kept. Example: a
                // 400x300 image with a 200x100 target gives factors 0.5 and about 0.333.
                matrix.postScale(width / (float) originBitmap.getWidth(), height / (float) originBitmap.getHeight());

                Bitmap resizedBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                originBitmap.recycle();

                // The image is stored again as JPEG at quality 100, whatever its earlier format
                // was.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                resizedBitmap.recycle();

                item.setImageData(baos.toByteArray());

                WebItemStore.updateItem(item, db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Migrates the data of the old download table into a newly created table.
     * @param db the SQLiteDatabase
     */
    private void migrateDownloadTable(SQLiteDatabase db) {
        // Only url and total_lenth are carried over from each old row. Every task is rebuilt with
        // 0 as its second constructor argument.
        String oldTableName = "download";
        String tempTableName = oldTableName + "_temp";

        db.beginTransaction();

        // Alter the old table name to temporary name
        String alterTableSql = "ALTER TABLE " + oldTableName + " RENAME TO " + tempTableName;
        db.execSQL(alterTableSql);

        // Create a new table
        db.execSQL(DownloadDb.getCreateTableSql());

        // Read out each item from old table and write into new table
        Cursor oldCursor = db.query(tempTableName, null, null, null, null, null, null);
        if (oldCursor != null) {
            oldCursor.moveToFirst();
            while (!oldCursor.isAfterLast()) {
                String url = oldCursor.getString(oldCursor.getColumnIndex("url"));
                DownloadTask task = new DownloadTask(url, 0);
                // Deleting by url before inserting means duplicate urls in the old table end as a
                // single row, holding the size of the last row read.
                DownloadDb.deleteTask(url, db);
                task.setTotalSize(oldCursor.getLong(oldCursor.getColumnIndex("total_lenth")));
                DownloadDb.insertTask(task, db);
                oldCursor.moveToNext();
            }
            oldCursor.close();
        }

        // Drop the temporary table and commit the transaction
        String dropTableSql = "DROP TABLE IF EXISTS " + tempTableName;
        db.execSQL(dropTableSql);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes all play history rows by dropping the table and creating it again empty.
     */
    private void recreatePlayHistory(SQLiteDatabase db) {
        db.beginTransaction();

        String dropTableSql = "DROP TABLE IF EXISTS playhistory";
        db.execSQL(dropTableSql);
        db.execSQL(PlayHistoryDb.getCreateTableSql());

        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
