/*
 * Serves the shared app state to sibling apps and accepts it from them through a one-row content
 * provider whose authority is this package name plus ".commons.data". query filters the requested
 * projection to DataColumns.SUPPORTED_COLUMNS and fills one row from local state. update filters
 * incoming values the same way, checks the sender's version and hands the rest to
 * GenericDataClient.handleModifications. Both first set the local file path and run safetyChecks
 * from the parent class before touching data, and insert and delete are refused with
 * SecurityException.
 */
package com.galnetro.commons.dataSharing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.ResidentInfoWrapper;
import com.galnetro.commons.StorePurchase;
import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.api.credentials.IDInformation;
import com.fennex.modules.FileUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GenericDataProvider extends GalnetroProvider {
    private static final String TAG = "GenericDataProvider";

    /**
     * Keeps the requested columns in their order and drops and logs unknown ones; an empty
     * projection yields an empty array, and a null one throws NullPointerException in the loop.
     */
    protected String[] supportedColumns (String[] columns) {
        List<String> supported = new ArrayList<>();
        for (String column : columns) {
            if (DataColumns.SUPPORTED_COLUMNS.contains(column)) {
                supported.add(column);
            } else {
                Log.w(TAG, "Unsupported column in project: " + column);
            }
        }
        return supported.toArray(new String[0]);
    }

    /**
     * Builds the values in the same order as columns, so item i belongs to cursor column i; each
     * call reads current values from the helpers.
     */
    protected List<String> getInformationsForCursor (String[] columns) {
        IDInformation information = null;
        try {
            information = Credentials.getUniqueDeviceIDInfos(getContext());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (information == null) {
            // An IllegalAccessException is only printed above, so it also ends here.
            throw new AssertionError("GenericDataProvider: null deviceID returned by Credentials::loadUniqueID");
        }
        List<String> informations = new ArrayList<>();
        CarerWrapper.CarerInfos carerInfos = CarerWrapper.getCarerInfos(getContext());
        for (String column : columns) {
            switch (column){
                case "deviceID":
                    informations.add(information.id);
                    break;
                case "deviceID_timestamp":
                    informations.add(information.createdDate.toString());
                    break;
                case "refreshToken":
                    informations.add(Credentials.getRefreshToken(getContext()));
                    break;
                case "refreshToken_timestamp":
                    informations.add(String.valueOf(Credentials.getRefreshTokenTimestamp(getContext())));
                    break;
                case "association_type":
                    informations.add(Credentials.getAssociationType(getContext()));
                    break;
                case "isCarer":
                    informations.add(String.valueOf(carerInfos.isCarer));
                    break;
                case "rememberedCarer":
                    informations.add(String.valueOf(carerInfos.rememberedCarerId));
                    break;
                case "selectedCarer":
                    informations.add(String.valueOf(carerInfos.carerId));
                    break;
                case "rememberedCarer_timestamp":
                    informations.add(String.valueOf(carerInfos.timestamp));
                    break;
                case "purchasingPackage":
                    informations.add(StorePurchase.getPurchasingPackage());
                    break;
                case "Reinforcer":
                    informations.add(ReinforcerHelper.getData());
                    break;
                case "ReinforcerTimestamp":
                    informations.add(String.valueOf(ReinforcerHelper.getTimestamp()));
                    break;
                case "ShouldSyncReinforcer":
                    informations.add(String.valueOf(ReinforcerHelper.shouldSync()));
                    break;
                case "ResidentID":
                    informations.add(String.valueOf(ResidentInfoWrapper.getResidentID(getContext())));
                    break;
                case "version":
                    informations.add(String.valueOf(DataColumns.CURRENT_VERSION));
                    break;
                case "licenceEndDate":
                // Answered with empty strings, because the client only counts these columns.
                case "isB2B":
                    informations.add("");
                    break;
                default:
                    // The column filter runs first, so this branch only runs for a supported
                    // column that has no case here.
                    Log.e(TAG, "Unsupported column: " + column + " which was not properly filtered in supported columns (in query)");
                    informations.add("");
                    break;
            }
        }
        return informations;
    }

    /**
     * Ignores selection, its arguments and sortOrder, and returns exactly one row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i(TAG,"Query called on " + uri.toString());
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));
        safetyChecks(uri);
        String[] supportedColumns = supportedColumns(projection);
        MatrixCursor returnCursor = new MatrixCursor(supportedColumns);
        returnCursor.addRow(getInformationsForCursor(supportedColumns));
        return returnCursor;
    }

    @Override
    protected String getProviderPath() {
        // Must match the authority the client builds, which is the package name plus
        // ".commons.data".
        return Objects.requireNonNull(getContext()).getPackageName() + ".commons.data";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("Insert is not allowed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SecurityException("Delete is not allowed");
    }

    /**
     * Returns 1 for an accepted version key plus the count from handleModifications, or just that
     * count when no version was sent; unsupported keys are logged and skipped.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));
        safetyChecks(uri);
        if (values == null) {
            throw new IllegalArgumentException("No data provided");
        }
        Map<String,String> informationMap = new HashMap<>();
        for (Map.Entry<String, Object> item : values.valueSet()) {
            if (!DataColumns.SUPPORTED_COLUMNS.contains(item.getKey())) {
                Log.e(TAG, "Unsupported column: " + item.getKey() + " which was not properly filtered in supported columns (in update), supported: " + DataColumns.SUPPORTED_COLUMNS.toString());
                continue;
            }
            informationMap.put(item.getKey(), values.getAsString(item.getKey()));
        }
        int version = 0;
        if (informationMap.containsKey("version")) {
            version = Integer.parseInt(informationMap.get("version"));
            // Rejects any sender older than this provider, and a newer sender only when this app
            // is the master. With provider 3, version 2 throws the outdated-client message, and
            // version 4 throws the outdated-provider message only on the master; elsewhere it is
            // accepted.
            if (version < DataColumns.CURRENT_VERSION || (version > DataColumns.CURRENT_VERSION &&
                    GenericDataClient.getMasterPackage(getContext()).equals(getContext().getPackageName()))) {
                String message = "";
                if (version > DataColumns.CURRENT_VERSION) {
                    message = DataColumns.OUTDATED_PROVIDER_MESSAGE;
                } else {
                    message = DataColumns.OUTDATED_CLIENT_MESSAGE;
                }
                throw new IllegalArgumentException(String.format("%s Client version: %d, provider version: %d", message, version, DataColumns.CURRENT_VERSION));
            }
            // Counts the accepted version key as one updated value toward the total the client
            // checks.
            version = 1;
        }
        return version + GenericDataClient.handleModifications(getContext(), informationMap);
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here; each call sets its own file path in query and update.
        return true;
    }
}
