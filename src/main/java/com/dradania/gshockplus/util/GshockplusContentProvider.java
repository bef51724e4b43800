package com.dradania.gshockplus.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dradania.gshockplus.application.GshockplusApplicationBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only provider of the watches paired with this app, so that a sibling app of the same maker
 * can tell which watches are already registered here. Path "paired_watch" gives one row per
 * paired watch with the columns of the paired_watch table listed in {@link #COLUMNS}.
 * Both apps declare this provider, each under its own authority.
 */
public class GshockplusContentProvider extends ContentProvider {

    /** Authority of this provider in this app (GBA-400 app). */
    private static final String AUTHORITY_GBA400PLUS = "com.dradania.gba400plus.pairedwatchprovider";
    /** Authority of the same provider in the sibling app. */
    private static final String AUTHORITY_OTHER_APP = "com.dradania.gshockplus.pairedwatchprovider";

    private static final String SEGMENT_PAIRED_WATCH = "paired_watch";

    /** Columns handed out; the rest of the table (battery log, ids for logs...) stays private. */
    private static final String[] COLUMNS = new String[] {
            GshockplusDBHelper.PairedWatch._ID,
            GshockplusDBHelper.PairedWatch.DEVICE_NAME,
            GshockplusDBHelper.PairedWatch.NAME,
            GshockplusDBHelper.PairedWatch.AUTO_CONNECT_TIME,
    };

    /**
     * @return URI of the paired watches of the sibling app
     */
    public static Uri getOtherAppPairedWatchUri(Context aContext) {
        return Uri.parse("content://" + AUTHORITY_OTHER_APP + "/" + SEGMENT_PAIRED_WATCH);
    }

    /**
     * @return URI of the paired watches of this app
     */
    public static Uri getGBA400PlusPairedWatchUri(Context aContext) {
        return Uri.parse("content://" + AUTHORITY_GBA400PLUS + "/" + SEGMENT_PAIRED_WATCH);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The selection and sort order are not applied: all paired watches are returned in the order
     * they were registered. Unknown projection columns are ignored; none known gives all columns.
     * Any other path gives an empty cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        Context context = getContext();
        if (context == null || segments.isEmpty() || !SEGMENT_PAIRED_WATCH.equals(segments.get(0))) {
            return new MatrixCursor(new String[] {});
        }

        String[] columns = COLUMNS;
        if (projection != null) {
            List<String> list = new ArrayList<String>();
            for (String column : projection) {
                for (String known : COLUMNS) {
                    if (known.equals(column)) {
                        list.add(column);
                        break;
                    }
                }
            }
            if (!list.isEmpty()) {
                columns = list.toArray(new String[list.size()]);
            }
        }

        SQLiteDatabase db = ((GshockplusApplicationBase) context.getApplicationContext())
                .getDBHelper().getReadableDatabase();
        return db.query(GshockplusDBHelper.PairedWatch.TABLE_NAME, columns, null, null, null, null,
                GshockplusDBHelper.PairedWatch._ID + " asc");
    }

    /**
     * The provider is read-only; every write or type request throws.
     */
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
