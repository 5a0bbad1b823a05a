/*
 * Stores and reads back two kinds of records in SQLite: media items in the "deviations" table and
 * authors in the "deviants" table. Each public method takes the caller's SQLiteOpenHelper, opens a
 * database from it, and runs one insert, delete, query or count. fillContentValues flattens a
 * MediaItem and its nested author, image, up to three thumbnails and description into flat
 * columns, and createMediaItem rebuilds the objects from a cursor row. The two must agree on every
 * column name and encoding. Cursors are closed before each method returns.
 */
package com.draravel.deviantart.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.draravel.deviantart.model.Author;
import com.draravel.deviantart.model.AuthorInfo;
import com.draravel.deviantart.model.DescriptionInfo;
import com.draravel.deviantart.model.ImageInfo;
import com.draravel.deviantart.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO provides Database operations to the Deviation related data
 */
public class DeviantDAO {

    /**
     * Joins a width and height into one TEXT column and splits them apart on read; for example,
     * width "640" and height "480" are stored as "640:480".
     */
    private static final String SPLITTER = ":";

    /**
     * Insert MediaItem
     *
     * @param openHelper SQLiteOpenHelper
     * @param mediaItem  MediaItem
     */
    public static void addMediaItem(SQLiteOpenHelper openHelper, MediaItem mediaItem) {

        // A null item is ignored. No duplicate check is made, and the table has no unique
        // constraint on link, so inserting the same link twice stores two rows.
        if (mediaItem != null) {
            ContentValues contentValues = new ContentValues();
            // fillContentValues always puts every column, so the _ID null-column hack passed to
            // insert never comes into play here.
            fillContentValues(mediaItem, contentValues);
            SQLiteDatabase database = openHelper.getWritableDatabase();
            database.insert("deviations", BaseColumns._ID, contentValues);
        }

    }

    /**
     * Delete MediaItem
     *
     * @param openHelper SQLiteOpenHelper
     * @param mediaItem  MediaItem
     */
    public static void deleteMediaItem(SQLiteOpenHelper openHelper, MediaItem mediaItem) {
        if (mediaItem != null && mediaItem.link != null) {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            // sqlEscapeString wraps the link in quotes and doubles any quote inside it, so a link
            // containing an apostrophe still matches. Every row with that link is removed,
            // including duplicates.
            database.delete("deviations", "link=" + DatabaseUtils.sqlEscapeString(mediaItem.link), null);
        }
    }

    /**
     * Query all MediaItem
     *
     * @param openHelper SQLiteOpenHelper
     * @return List of MediaItem
     */
    public static List<MediaItem> queryMediaItems(SQLiteOpenHelper openHelper) {
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();

        SQLiteDatabase database = openHelper.getReadableDatabase();

        // All columns of every row are read, with no ordering clause, so the list follows SQLite's
        // default row order.
        Cursor cursor = database.query("deviations", null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            // Each row becomes a new MediaItem through createMediaItem, which reads columns by
            // name and so does not depend on the column order.
            MediaItem mediaItem = createMediaItem(cursor);
            mediaItems.add(mediaItem);
        }

        cursor.close();

        return mediaItems;
    }

    /**
     * Check to see if the MediaItem exists
     *
     * @param openHelper SQLiteOpenHelper
     * @param mediaItem  MediaItem
     * @return true if exists
     */
    public static boolean checkMediaItemExist(SQLiteOpenHelper openHelper, MediaItem mediaItem) {
        // Stays false for a null item or a null link, without touching the database.
        boolean exists = false;

        if (mediaItem != null && mediaItem.link != null) {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            // Only _ID is selected because just the row count matters. The test is count >= 1
            // because duplicate rows for one link are possible.
            Cursor cursor = db.query("deviations", new String[]{BaseColumns._ID},
                    "link=" + DatabaseUtils.sqlEscapeString(mediaItem.link), null, null, null, null);

            int count = cursor.getCount();

            if (count >= 1) {
                exists = true;
            }

            cursor.close();
        }

        return exists;
    }

    /**
     * Query all MediaItem's Count
     *
     * @param openHelper SQLiteOpenHelper
     * @return total count
     */
    public static int queryMediaItemsCount(SQLiteOpenHelper openHelper) {


        SQLiteDatabase db = openHelper.getReadableDatabase();

        // The count is taken by fetching every _ID and counting the cursor rows, not by running a
        // COUNT query.
        Cursor cursor = db.query("deviations", new String[]{BaseColumns._ID}, null, null, null, null, null);

        int count = cursor.getCount();


        cursor.close();

        return count;
    }


    /**
     * Reverses fillContentValues for the cursor's current row. The caller must have moved the
     * cursor onto a row first.
     */
    private static MediaItem createMediaItem(Cursor cursor) {
        MediaItem mediaItem = new MediaItem();

        mediaItem.title = cursor.getString(cursor.getColumnIndex("title"));
        mediaItem.link = cursor.getString(cursor.getColumnIndex("link"));
        mediaItem.category = cursor.getString(cursor.getColumnIndex("category"));
        mediaItem.pubDate = cursor.getString(cursor.getColumnIndex("pubDate"));
        int mature = cursor.getInt(cursor.getColumnIndex("mature"));
        // The flag is stored inverted: fillContentValues writes 0 for true, and 0 maps back to
        // true here. Both places must change together.
        mediaItem.mature = mature == 0;

        AuthorInfo authorInfo = new AuthorInfo();
        authorInfo.name = cursor.getString(cursor.getColumnIndex("authorName"));
        authorInfo.iconLink = cursor.getString(cursor.getColumnIndex("authorIcon"));
        authorInfo.copyright = cursor.getString(cursor.getColumnIndex("authorCopyright"));
        authorInfo.copyrightLink = cursor.getString(cursor.getColumnIndex("authorCopyrightLink"));

        mediaItem.author = authorInfo;

        ImageInfo imageInfo = new ImageInfo();
        imageInfo.link = cursor.getString(cursor.getColumnIndex("imageLink"));
        String imageSize = cursor.getString(cursor.getColumnIndex("imageSize"));

        // "640:480" gives two parts, which become the width and height. The empty string that
        // fillContentValues writes when a size is missing gives one part, so the width and height
        // stay unset.
        String[] sizes = imageSize.split(SPLITTER);
        if (sizes.length == 2) {
            imageInfo.width = sizes[0];
            imageInfo.height = sizes[1];
        }

        mediaItem.content = imageInfo;
        mediaItem.thumbnails = new ArrayList<ImageInfo>();

        // Thumbnail slots are read in order 1 to 3. A slot is added only when its link is
        // non-empty and its size splits into exactly two parts, so the list holds 0 to 3 entries.
        String thumbnailLink = cursor.getString(cursor.getColumnIndex("thumbnail1Link"));
        imageSize = cursor.getString(cursor.getColumnIndex("thumbnail1Size"));
        sizes = imageSize.split(SPLITTER);
        if (thumbnailLink != null && thumbnailLink.length() > 0 && sizes.length == 2) {
            ImageInfo thumbnail = new ImageInfo();
            thumbnail.link = thumbnailLink;
            thumbnail.width = sizes[0];
            thumbnail.height = sizes[1];
            mediaItem.thumbnails.add(thumbnail);
        }

        thumbnailLink = cursor.getString(cursor.getColumnIndex("thumbnail2Link"));
        imageSize = cursor.getString(cursor.getColumnIndex("thumbnail2Size"));
        sizes = imageSize.split(SPLITTER);
        if (thumbnailLink != null && thumbnailLink.length() > 0 && sizes.length == 2) {
            ImageInfo thumbnail = new ImageInfo();
            thumbnail.link = thumbnailLink;
            thumbnail.width = sizes[0];
            thumbnail.height = sizes[1];
            mediaItem.thumbnails.add(thumbnail);
        }

        thumbnailLink = cursor.getString(cursor.getColumnIndex("thumbnail3Link"));
        imageSize = cursor.getString(cursor.getColumnIndex("thumbnail3Size"));
        sizes = imageSize.split(SPLITTER);
        if (thumbnailLink != null && thumbnailLink.length() > 0 && sizes.length == 2) {
            ImageInfo thumbnail = new ImageInfo();
            thumbnail.link = thumbnailLink;
            thumbnail.width = sizes[0];
            thumbnail.height = sizes[1];
            mediaItem.thumbnails.add(thumbnail);
        }

        // Description columns are written as "" when absent, so the type and content come back as
        // empty strings, not null.
        DescriptionInfo descriptionInfo = new DescriptionInfo();
        descriptionInfo.type = cursor.getString(cursor.getColumnIndex("descType"));
        descriptionInfo.content = cursor.getString(cursor.getColumnIndex("descContent"));
        mediaItem.description = descriptionInfo;


        return mediaItem;
    }

    /**
     * Null nested objects and null fields of author, image, thumbnails and description are written
     * as "". Title, link, category and pubDate are put as they are, so they may be stored as NULL.
     */
    private static void fillContentValues(MediaItem mediaItem, ContentValues contentValues) {

        contentValues.put("title", mediaItem.title);
        contentValues.put("link", mediaItem.link);
        contentValues.put("category", mediaItem.category);
        contentValues.put("pubDate", mediaItem.pubDate);
        // Stored inverted: true becomes 0 and false becomes 1, matching the read in
        // createMediaItem.
        contentValues.put("mature", mediaItem.mature ? 0 : 1);
        contentValues.put("authorName", (mediaItem.author != null && mediaItem.author.name != null) ? mediaItem.author.name : "");
        contentValues.put("authorIcon", (mediaItem.author != null && mediaItem.author.iconLink != null) ? mediaItem.author.iconLink : "");
        contentValues.put("authorCopyright", (mediaItem.author != null && mediaItem.author.copyright != null) ? mediaItem.author.copyright : "");
        contentValues.put("authorCopyrightLink", (mediaItem.author != null && mediaItem.author.copyrightLink != null) ? mediaItem.author.copyrightLink : "");
        contentValues.put("imageLink", (mediaItem.content != null && mediaItem.content.link != null) ? mediaItem.content.link : "");
        // A size is written only when both width and height are present; otherwise "" is written,
        // which createMediaItem reads as no size.
        contentValues.put("imageSize", (mediaItem.content != null && mediaItem.content.width != null && mediaItem.content.height != null) ? mediaItem.content.width + SPLITTER + mediaItem.content.height : "");
        // Only the first three thumbnails are kept; any beyond index 2 are dropped. Empty slots
        // are written as "" so createMediaItem skips them.
        int size = mediaItem.thumbnails == null ? 0 : mediaItem.thumbnails.size();
        if (size >= 1) {
            ImageInfo thumbnail = mediaItem.thumbnails.get(0);
            // The link is put without a null check, unlike the size next to it.
            contentValues.put("thumbnail1Link", thumbnail.link);
            contentValues.put("thumbnail1Size", (thumbnail.width != null && thumbnail.height != null) ? thumbnail.width + SPLITTER + thumbnail.height : "");
        } else {
            contentValues.put("thumbnail1Link", "");
            contentValues.put("thumbnail1Size", "");
        }

        if (size >= 2) {
            ImageInfo thumbnail = mediaItem.thumbnails.get(1);
            contentValues.put("thumbnail2Link", thumbnail.link);
            contentValues.put("thumbnail2Size", (thumbnail.width != null && thumbnail.height != null) ? thumbnail.width + SPLITTER + thumbnail.height : "");
        } else {
            contentValues.put("thumbnail2Link", "");
            contentValues.put("thumbnail2Size", "");
        }

        if (size >= 3) {
            ImageInfo thumbnail = mediaItem.thumbnails.get(2);
            contentValues.put("thumbnail3Link", thumbnail.link);
            contentValues.put("thumbnail3Size", (thumbnail.width != null && thumbnail.height != null) ? thumbnail.width + SPLITTER + thumbnail.height : "");
        } else {
            contentValues.put("thumbnail3Link", "");
            contentValues.put("thumbnail3Size", "");
        }

        contentValues.put("descType", (mediaItem.description != null && mediaItem.description.type != null) ? mediaItem.description.type : "");
        contentValues.put("descContent", (mediaItem.description != null && mediaItem.description.content != null) ? mediaItem.description.content : "");
    }


    /////////////////  Deviant related   ////////////////////////////////////////////

    /**
     * Insert Deviant
     *
     * @param openHelper SQLiteOpenHelper
     * @param name       Deviant's name
     * @param iconLink   Deviant's icon link
     */
    public static void addAuthor(SQLiteOpenHelper openHelper, String name, String iconLink) {

        // Both name and icon must be non-null or nothing is inserted. No duplicate check is made,
        // so checkAuthorExist is the way to find out whether the name is already stored.
        if (name != null && iconLink != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", name);
            contentValues.put("icon", iconLink);
            SQLiteDatabase database = openHelper.getWritableDatabase();
            database.insert("deviants", BaseColumns._ID, contentValues);
        }

    }

    /**
     * Delete Deviant
     *
     * @param openHelper SQLiteOpenHelper
     * @param name       Deviant's name
     */
    public static void deleteAuthor(SQLiteOpenHelper openHelper, String name) {
        if (name != null) {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            // Removes every row with this exact name; the name is quoted and escaped by
            // sqlEscapeString.
            database.delete("deviants", "name=" + DatabaseUtils.sqlEscapeString(name), null);
        }
    }

    /**
     * Query all Deviant
     *
     * @param openHelper SQLiteOpenHelper
     * @return List of Deviant
     */
    public static List<Author> queryAuthors(SQLiteOpenHelper openHelper) {
        List<Author> authors = new ArrayList<>();

        SQLiteDatabase database = openHelper.getReadableDatabase();

        Cursor cursor = database.query("deviants", null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            // Each row becomes an Author built from its name and icon columns.
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String icon = cursor.getString(cursor.getColumnIndex("icon"));
            Author deviant = new Author(name, icon);
            authors.add(deviant);
        }

        cursor.close();

        return authors;
    }

    /**
     * Query all Deviant's Count
     *
     * @param openHelper SQLiteOpenHelper
     * @return total count
     */
    public static int queryAuthorsCount(SQLiteOpenHelper openHelper) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // Counts rows by fetching every _ID, the same way as queryMediaItemsCount.
        Cursor cursor = db.query("deviants", new String[]{BaseColumns._ID}, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Check to see if the Deviant exists
     *
     * @param openHelper SQLiteOpenHelper
     * @param name       Deviant's name
     * @return true if exists
     */
    public static boolean checkAuthorExist(SQLiteOpenHelper openHelper, String name) {
        boolean exists = false;

        if (name != null) {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            // Only _ID is fetched. Any number of matching rows, one or more, counts as existing.
            Cursor cursor = db.query("deviants", new String[]{BaseColumns._ID},
                    "name=" + DatabaseUtils.sqlEscapeString(name), null, null, null, null);

            int count = cursor.getCount();

            if (count >= 1) {
                exists = true;
            }

            cursor.close();
        }

        return exists;
    }
}
