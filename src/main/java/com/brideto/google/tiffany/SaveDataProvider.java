package com.brideto.google.tiffany;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.velvovan.DCPortableGameClient.utility.SysUtils;

public class SaveDataProvider extends ContentProvider {
    static {
        System.loadLibrary("jansson");
        System.loadLibrary("main");
    }
    private UriMatcher mUriMatcher = null;
    /**
     * This is a fixed string, so getPackageName() returns it without needing a Context.
     */
    private static String package_name = "com.brideto.google.tiffany";

    /**
     * Private class that requests the given URL in the background.
     */
    private class TransferLoggerTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            // Only the first URL is requested; any further arguments are ignored.
            SysUtils.getURL(0, urls[0], "GET", "{}", null, null);
            return null;
        }
    }

    /**
     * Returns the app's package name.
     * @return String
     */
    public static String getPackageName() {
        return package_name;
    }

    @Override
    public boolean onCreate() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The authority is the runtime package name plus ".savegame", and only the path "profile"
        // maps to code 1.
        mUriMatcher.addURI(getContext().getPackageName() + ".savegame", "profile", 1);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The match result is not used; every URI gets the save dump
        mUriMatcher.match(uri);

        // Locate the app's files directory
        String files_dir = getContext().getFilesDir().getPath();

        // Generate the save game dump
        String save_json = SysUtils.dumpSaveGames(files_dir);

        // Construct the column
        String[] columns = { "savedump" };

        // Create a blank cursor
        MatrixCursor mc = new MatrixCursor(columns);

        // Check for failed dump request - if not, return data
        if (save_json != null) {
            // A null dump leaves a cursor with the "savedump" column but no rows, so callers must
            // check getCount() before reading.
            String[] row = { save_json };
            mc.addRow(row);
        }

        return mc;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd." + getContext().getPackageName() + ".savegame";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: inserts return null and deletes or updates report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
