/*
 * Stores byte content in a local SQLite table through SQLiteOpenHelper, with rows looked up by
 * their text and language pair. Each public method opens its own database handle and closes it in
 * a finally block, so callers need no setup or shutdown order. Writes add or remove rows, lookups
 * filter on the text and language pair, and the listing reads only metadata so no blobs are
 * loaded.
 */
package com.seltevo.tukuoroclient.DAL;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 Manager data source - saving and getting data
 */
public class SpeechCacheRepository extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "tuku.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and here
     * that drops every cached row.
     */
    public static final int DATABASE_VERSION = 3;

    public SpeechCacheRepository(Context context) {
        // calls the super constructor, requesting default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public SpeechFileData[] getAllFilesData() {
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = this.getReadableDatabase();
            cur = db.rawQuery("SELECT Text, Lang, UpdateTime FROM SpeechCacheItem", null);
            List<SpeechFileData> l = new ArrayList<SpeechFileData>();
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty array is returned.
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                l.add(new SpeechFileData(cur.getString(0), cur.getString(1), cur.getLong(2)));
                cur.moveToNext();
            }
            return l.toArray(new SpeechFileData[l.size()]);
        } finally {
            if(db != null) {
                db.close();
            }

            if(cur != null) {
                cur.close();
            }
        }
    }

    /**
     * The table has no unique constraint, so saving the same text and language twice stores two
     * rows, and GetFile then returns whichever matching row the query yields first.
     */
    public void SaveFile(String text, String lang, long updateTime, byte[] content) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("Text", text);
            values.put("Lang", lang);
            values.put("UpdateTime", updateTime);
            values.put("Content", content);

            // insert returns -1 on failure; that becomes an Error, which callers catching
            // Exception will not catch.
            if(db.insert("SpeechCacheItem", null, values) == -1) {
                throw new Error("Error inserting row");
            }
        } finally {
            db.close();
        }
    }

    public void DeleteFile(String text, String lang) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Removes every row with this text and language pair, duplicates included, and finding
            // no match is not an error.
            db.delete("SpeechCacheItem", "Text = ? and Lang = ?", new String[]{text, lang});
        } finally {
            db.close();
        }
    }

    public boolean HasFile(String text, String lang) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = this.getReadableDatabase();

            cur = db.rawQuery("SELECT Count(*) FROM SpeechCacheItem WHERE Text = ? and Lang = ?", new String[] { text, lang });
            cur.moveToFirst();

            // Count(*) always yields one row, so moveToFirst succeeds even when nothing matches,
            // and the result is then 0.
            return cur.getInt(0) > 0;
        } finally {
            if(db != null) {
                db.close();
            }

            if(cur != null) {
                cur.close();
            }
        }
    }

    public byte[] GetFile(String text, String lang) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = this.getReadableDatabase();

            cur = db.rawQuery("SELECT Content FROM SpeechCacheItem WHERE Text = ? and Lang = ?",
                    new String[]{text, lang});
            cur.moveToFirst();

            // When no row matches, the cursor is closed and nulled here so that the finally block
            // does not close it a second time.
            if(cur.isAfterLast()) {
                cur.close();
                cur = null;
                return null;
            }

            return cur.getBlob(0);
        } finally {
            if(db != null) {
                db.close();
            }

            if(cur != null) {
                cur.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SpeechCacheItem(\n" +
                "  Text varchar(200),\n" +
                "  Lang varchar(10),\n" +
                "  UpdateTime bigint not null,\n" +
                "  Content blob\n" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,
            int oldVersion, int newVersion) {
        // Both version numbers are ignored, so any upgrade discards the whole table with its
        // content and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS SpeechCacheItem");
        onCreate(db);
    }
}
