/*
 * Base content provider that refuses every operation by default and gives subclasses helpers: URI
 * and caller checks, a page limit parsed from the URI query, and a JSON file test. A subclass
 * supplies its authority through getProviderPath() and overrides only the operations it permits,
 * calling safetyChecks() first, as AppStatProvider does.
 */
package com.galnetro.commons.dataSharing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.DeviceUtility;
import com.fennex.modules.DevicePermissions;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GalnetroProvider extends ContentProvider
{
    private static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Upper bound on a requested limit, enforced by getLimit() only in debug builds.
     */
    static final int LOCK_FILES_LIMIT = 200;

    protected abstract String getProviderPath();

    protected int getDefaultLimit()
    {
        return GalnetroProvider.DEFAULT_PAGE_SIZE;
    }

    /**
     * Parses the limit query parameter: ?limit=50 gives 50, and an absent limit or ?limit=0 gives
     * 20. A non-numeric value throws NumberFormatException from Integer.parseInt.
     */
    protected int getLimit(@NonNull Uri uri)
    {
        Map<String, String> query = splitQuery(uri);
        int limit = 0;

        if (query.containsKey("limit"))
        {
            limit = Integer.parseInt(query.get("limit"));
        }

        if (limit == 0)
            limit = getDefaultLimit();

        if (GalnetroActivity.isDebug() && limit > GalnetroProvider.LOCK_FILES_LIMIT)
            throw new AssertionError("Limit is too high");

        return limit;
    }

    @NonNull
    protected static Map<String, String> splitQuery(@NonNull Uri url)
    {
        // LinkedHashMap keeps the parameters in URI order; a repeated key keeps its last value.
        Map<String, String> query_pairs = new LinkedHashMap<>();

        String query = url.getQuery();

        if (query != null && !query.isEmpty())
        {
            String[] pairs = query.split("&");

            for (String pair : pairs)
            {
                int idx = pair.indexOf("=");
                query_pairs.put(pair.substring(0, idx), pair.substring(idx + 1));
                Log.i("GalnetroProvider", "added pair: " + pair.substring(0, idx) + " = " + pair.substring(idx + 1));
            }
        }

        return query_pairs;
    }

    protected void safetyChecks(@NonNull Uri uri)
    {
        // 0 is the storage permission
        if (DeviceUtility.canUsePublicStorage() && !DevicePermissions.hasPermission(getContext(), 0))
            throw new IllegalStateException("Need Storage permission");

        // The trailing slash makes the match exact, so a longer authority that begins with the
        // same text is rejected.
        if (!uri.toString().startsWith("content://" + getProviderPath() + "/"))
            throw new IllegalArgumentException("URI not recognized");

        String callingPackage = getCallingPackage();
        // A null calling package passes; otherwise the caller's package name must start with the
        // prefix checked here.
        if (callingPackage != null && !callingPackage.startsWith("com.galnetro"))
            throw new IllegalArgumentException("Calling package not recognized");
    }

    public static boolean isJsonFile(@NonNull File file)
    {
        // True for a non-directory whose absolute path ends in json and has a dot after its first
        // character, for example /data/x.json.
        return !file.isDirectory() && (file.getAbsolutePath().lastIndexOf('.') > 0)
                && file.getAbsolutePath().endsWith("json");
    }

    @Override
    public boolean onCreate()
    {
        // No setup is done here, so subclasses resolve their context on each call.
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri)
    {
        return "vnd.android.cursor.item/vnd." + getProviderPath();
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder)
    {
        // Default refusals: AppStatProvider overrides query and delete, while insert and update
        // stay refused.
        throw new SecurityException("Query is not allowed");
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues)
    {
        throw new SecurityException("Insert is not allowed");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        throw new SecurityException("Update is not allowed");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        throw new SecurityException("Delete is not allowed");
    }
}
