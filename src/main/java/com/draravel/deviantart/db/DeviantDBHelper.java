/*
 * Creates and opens the "deviantart.db" SQLite file with two tables: "deviations" for media items
 * and "deviants" for authors. DeviantDAO reads and writes these tables by the column names
 * declared here, so a renamed column must also be renamed there.
 */
package com.draravel.deviantart.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * DeviantDBHelper provides deviant database management capabilities.
 */
public class DeviantDBHelper extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper. onUpgrade is empty, so raising this number runs no migration and
	 * leaves the existing tables unchanged.
	 */
	private static final int DATABASE_VERSION = 1;

	public DeviantDBHelper(Context context) {
		super(context, "deviantart.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Called only when the database file does not exist yet. IF NOT EXISTS in each statement
        // keeps a repeated call harmless.
        createDeviationsTable(db);
        createDeviantsTable(db);
	}

    private void createDeviantsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "deviants"
                + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                + "name" + " TEXT,"
                + "icon" + " TEXT"
                + ")");
    }

    private void createDeviationsTable(SQLiteDatabase db) {
        // _ID is an INTEGER PRIMARY KEY, so SQLite assigns it automatically. No column is unique,
        // so duplicate links are allowed. Image and thumbnail sizes are TEXT in the "width:height"
        // form that DeviantDAO writes.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "deviations"
				+ " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
				+ "title" + " TEXT,"
				+ "link" + " TEXT,"
				+ "category" + " TEXT,"
				+ "pubDate" + " TEXT,"
				+ "mature" + " INTEGER,"
				+ "authorName" + " TEXT,"
				+ "authorIcon" + " TEXT,"
				+ "authorCopyright" + " TEXT,"
				+ "authorCopyrightLink" + " TEXT,"
				+ "imageLink" + " TEXT,"
				+ "imageSize" + " TEXT,"
				+ "thumbnail1Link" + " TEXT,"
				+ "thumbnail1Size" + " TEXT,"
				+ "thumbnail2Link" + " TEXT,"
				+ "thumbnail2Size" + " TEXT,"
				+ "thumbnail3Link" + " TEXT,"
				+ "thumbnail3Size" + " TEXT,"
				+ "descType" + " TEXT,"
				+ "descContent" + " TEXT" 
				+ ")");
    }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
