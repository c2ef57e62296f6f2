/*
 * Tests fill the static row and read the static received values. Because this state is static,
 * only one master at a time is observed, and install resets it together with
 * needStoragePermission. The permission flag makes both query and update throw, which
 * GenericDataTest uses to check how the client reacts.
 */
package com.galnetro.commons.dataSharing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part: another Galnetro app installed on the device, whose "<package>.commons.data"
 * provider answers one row of string columns and counts the values it is given, or asks for the
 * storage permission.
 */
public class MasterApp extends ContentProvider {
    /**
     * Insertion order is kept, so the cursor's column names and values line up.
     */
    static final Map<String, String> row = new LinkedHashMap<>();
    /**
     * The last values passed to update; null until one arrives.
     */
    static ContentValues received;
    static boolean needStoragePermission;

    /**
     * Registers the package with its install time in Robolectric's package manager and creates a
     * MasterApp provider under <package>.commons.data. It then clears the shared state, so tests
     * fill the row only after installing.
     */
    static void install(Context context, String packageName, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = packageName + ".commons.data";
        Robolectric.buildContentProvider(MasterApp.class).create(provider);
        row.clear();
        received = null;
        needStoragePermission = false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (needStoragePermission) throw new IllegalStateException("Need Storage permission");
        // One row with the map keys as columns; an empty map gives one row with no columns.
        MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
        cursor.addRow(row.values().toArray());
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (needStoragePermission) throw new IllegalStateException("Need Storage permission");
        received = values;
        // Reports one changed row per value given.
        return values.size();
    }

    @Override
    public boolean onCreate() { return true; }
    @Override
    public String getType(Uri uri) { return null; }
    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
