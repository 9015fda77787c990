/*
 * Resolves a content Uri to a file path by reading the "_data" column, with the query chosen by
 * API level. Below 11 it queries the ContentResolver directly, and up to 18 it uses a
 * CursorLoader. From 19 it looks up MediaStore images by the number after ':' in the document id,
 * and if that fails it queries the Uri itself. The result is null when nothing is found or the
 * context is null.
 */
package es.fenralio.schoolmates.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import es.fenralio.schoolmates.main.profile.ProfileAdapter;

public final class FilePathResolver {
    @SuppressLint({"NewApi"})
    private static String getPathFromLoader(Context context, Uri uri) {
        String path = null;
        String[] proj = new String[]{"_data"};
        if (context != null) {
            CursorLoader loader = new CursorLoader(context, uri, proj, null, null, null);
            Cursor cursor = null;
            try {
                cursor = loader.loadInBackground();
            } catch (NullPointerException e) {
                // treated as no result
            }
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Returns null instead of throwing for a null cursor, an empty cursor or a missing column. The
     * finally block closes the cursor on every path.
     */
    private static String getPathFromResolver(Context context, Uri imageUri) {
        String[] filePathColumn = new String[]{"_data"};
        if (context == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
            String str = null;
            if (cursor != null) {
                // The result of moveToFirst is not checked; on an empty cursor getString throws
                // CursorIndexOutOfBoundsException, which is caught below.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                if (cursor.getColumnCount() > columnIndex) {
                    str = cursor.getString(columnIndex);
                }
            }
            return str;
        } catch (NullPointerException | IllegalArgumentException | CursorIndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String getRealPath(Context context, Uri contentUri) {
        String path = null;
        String[] proj;
        Cursor cursor;
        int column_index;
        if (Build.VERSION.SDK_INT < 11) {
            proj = new String[]{"_data"};
            if (context != null) {
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                if (cursor != null) {
                    column_index = cursor.getColumnIndexOrThrow("_data");
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
                    cursor.close();
                }
            }
        } else if (Build.VERSION.SDK_INT <= 18) {
            return getPathFromLoader(context, contentUri);
        } else {
            // Any exception in this lookup is swallowed and leaves path null for the fallback.
            // That covers a Uri that is not a document Uri, or an id with no ':' so that
            // wholeID[1] is out of range. Example: document id "image:42" queries external images
            // with _id = 42.
            try {
                // the media id follows the first ':' of the document id
                String[] wholeID = DocumentsContract.getDocumentId(contentUri).split(":");
                String id = wholeID[1];
                proj = new String[]{"_data"};
                if (context != null) {
                    cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "_id=?", new String[]{id}, null);
                    if (cursor != null) {
                        // getColumnIndex returns -1 rather than throwing when the column is
                        // absent.
                        column_index = cursor.getColumnIndex(proj[0]);
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(column_index);
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
            }
            // not a media document: query the uri itself
            if (path == null) {
                path = getPathFromResolver(context, contentUri);
                // The fallback result is also stored in ProfileAdapter.pendingAvatarPath, even when it
                // is null.
                ProfileAdapter.pendingAvatarPath = path;
            }
        }
        return path;
    }
}
