/*
 * Stand-in for the SixsMarket updater app's content provider, which Config.retreiveGecosURL queries
 * (content://updater.sixs.it.sixsmarket.Provider.SixsContentProvider/config): one row whose column 2 is
 * the GECOS base URL, read from the system property gecos.url (the GECOS stand-in on this machine).
 */
package updater;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class UpdaterProvider extends ContentProvider {

    public static final String AUTHORITY = "updater.sixs.it.sixsmarket.Provider.SixsContentProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name", "url"});
        cursor.addRow(new Object[] {1, "gecos", System.getProperty("gecos.url", "http://localhost:8089/")});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
