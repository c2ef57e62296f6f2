/*
 * Keeps shared account and app state in step between sibling apps through a content provider
 * exposed by a chosen master package. Reads go through pullAll, which queries the master's
 * provider, checks the data version on both sides and passes the returned columns to
 * handleModifications. Writes build ContentValues and go through pushData, which adds the version
 * and calls update on the target provider. The static flags isPulling and preventPushes are shared
 * by every entry point: pushes are skipped while a pull runs, and the pushes that check
 * preventPushes stop after a version mismatch until the next pull clears it. The public pull and
 * push methods first ask shouldCallProvider, so nothing is sent when this app is itself the master
 * or the master is not installed.
 */
package com.galnetro.commons.dataSharing;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.DeviceUtility;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.ResidentInfoWrapper;
import com.galnetro.commons.StorePurchase;
import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.api.credentials.IDInformation;
import com.fennex.modules.NativeUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GenericDataClient {

    private static final String TAG = "GenericDataClient";
    /**
     * Set for the whole of pullAllFrom; while it is true, pullAll and every push method return at
     * once, so no push runs while pulled data is being applied.
     */
    private static boolean isPulling = false;
    /**
     * Candidates for master selection when neither of the earlier checks in getMasterPackage
     * applies, and the targets of updateNonMasterProviders; their order only settles ties, because
     * selection compares install times.
     */
    private static final String[] distributedApps = {
            "com.galnetro.voice",
            "com.galnetro.timein",
            "com.galnetro.socialhandy",
            "com.galnetro.sequences",
            "com.galnetro.puzzle",
            "com.galnetro.logiral",
            "com.galnetro.ifeel",
            "com.galnetro.categories",
            "com.galnetro.autimo",
            "com.galnetro.agenda",
            "com.galnetro.seahorse",
            "com.galnetro.worklauncher",
    };
    /**
     * Set when pullAllFrom finds a version mismatch and cleared at the start of the next pull;
     * while it is set, pushDeviceID, pushRefreshToken, pushCarerInfos, pushStorePurchase and
     * pushResidentId do nothing.
     */
    private static boolean preventPushes = false;
    /**
     * Reads the master's data into local state; does nothing during another pull or when
     * shouldCallProvider is false.
     */
    public static void pullAll(Context context) {
        if (isPulling || !shouldCallProvider(context)) {
            return;
        }
        pullAllFrom(context, getMasterPackage(context));
    }

    /**
     * The timestamp is sent as its decimal string because the receiver parses every value from
     * text; a null timestamp throws NullPointerException once the guards pass.
     */
    public static void pushDeviceID(Context context, String deviceId, Long timestamp) {
        if (isPulling || preventPushes || !shouldCallProvider(context)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("deviceID", deviceId);
        values.put("deviceID_timestamp", timestamp.toString());
        pushData(context, getMasterPackage(context), values);
    }
    /**
     * Returns false when a guard skips the push or pushData fails, and true otherwise, including
     * when the provider reports a different count of updated values.
     */
    public static boolean pushRefreshToken(Context context, String refreshToken, Long refreshTokenTimestamp, String association_type) {
        if (isPulling || preventPushes || !shouldCallProvider(context)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("refreshToken", refreshToken);
        values.put("refreshToken_timestamp", refreshTokenTimestamp.toString());
        values.put("association_type", association_type);
        return pushData(context, getMasterPackage(context), values);
    }

    /**
     * The force-push flag is set exactly when pushRefreshToken returns false, so a skipped push
     * (during a pull, after a version mismatch, or with no reachable master) also leaves a retry
     * pending.
     */
    public static void forcePushLoginInfo(Context context){
        Credentials.setNeedTokenForcePush(context, !GenericDataClient.pushRefreshToken(context, Credentials.getRefreshToken(context), Credentials.getRefreshTokenTimestamp(context), Credentials.getAssociationType(context)));
    }

    /**
     * Ids and the flag are sent as strings, and the receiver parses them back;
     * carerInfos.timestamp must be non-null because toString is called on it.
     */
    public static void pushCarerInfos(Context context, CarerWrapper.CarerInfos carerInfos) {
        if (isPulling || preventPushes || !shouldCallProvider(context)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("isCarer", String.valueOf(carerInfos.isCarer));
        values.put("selectedCarer", String.valueOf(carerInfos.carerId));
        values.put("rememberedCarer", String.valueOf(carerInfos.rememberedCarerId));
        values.put("rememberedCarer_timestamp", carerInfos.timestamp.toString());
        pushData(context, getMasterPackage(context), values);
    }

    /**
     * Sends only the package name, which the receiver applies through
     * StorePurchase.setPurchasingPackage.
     */
    public static void pushStorePurchase(Context context, String packageName) {
        if (isPulling || preventPushes || !shouldCallProvider(context)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("purchasingPackage", packageName);
        pushData(context, getMasterPackage(context), values);
    }

    /**
     * This push checks isPulling and shouldCallProvider but not preventPushes, so it still runs
     * after a version mismatch.
     */
    public static void pushReinforcer(Context context, String data, boolean shouldSyncReinforcer, long timestamp){
        if (isPulling || !shouldCallProvider(context)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ShouldSyncReinforcer", String.valueOf(shouldSyncReinforcer));
        values.put("Reinforcer", data);
        values.put("ReinforcerTimestamp", String.valueOf(timestamp));
        pushData(context, getMasterPackage(context), values);
    }

    /**
     * The id goes out as its decimal string and the receiver reads it back with Integer.parseInt.
     */
    public static void pushResidentId(Context context, int residentId){
        if (isPulling || preventPushes || !shouldCallProvider(context)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ResidentID", String.valueOf(residentId));
        pushData(context, getMasterPackage(context), values);
    }

    // Blocking call
    private static void pushAll(Context context, String packageName) {
        // Gathers every shared field from local state into one update for the given package,
        // without the isPulling, preventPushes and shouldCallProvider checks used by the
        // single-field pushes.
        IDInformation information = null;
        try {
            information = Credentials.getUniqueDeviceIDInfos(context);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // An IllegalAccessException is only printed, so that case also ends here as an
        // AssertionError.
        if (information == null) {
            throw new AssertionError("GenericDataClient: null deviceID returned by Credentials::loadUniqueID");
        }
        CarerWrapper.CarerInfos carerInfos = CarerWrapper.getCarerInfos(context);

        ContentValues values = new ContentValues();
        values.put("deviceID", information.id);
        values.put("deviceID_timestamp", information.createdDate.toString());
        values.put("refreshToken", Credentials.getRefreshToken(context));
        values.put("refreshToken_timestamp", String.valueOf(Credentials.getRefreshTokenTimestamp(context)));
        values.put("association_type", Credentials.getAssociationType(context));
        values.put("isCarer", String.valueOf(carerInfos.isCarer));
        values.put("selectedCarer", String.valueOf(carerInfos.carerId));
        values.put("rememberedCarer", String.valueOf(carerInfos.rememberedCarerId));
        values.put("rememberedCarer_timestamp", carerInfos.timestamp.toString());
        values.put("purchasingPackage", StorePurchase.getPurchasingPackage());
        values.put("ShouldSyncReinforcer", String.valueOf(ReinforcerHelper.shouldSync()));
        values.put("Reinforcer", ReinforcerHelper.getData());
        values.put("ReinforcerTimestamp", String.valueOf(ReinforcerHelper.getTimestamp()));
        values.put("ResidentID", String.valueOf(ResidentInfoWrapper.getResidentID(context)));

        pushData(context, packageName, values);
    }

    /**
     * All four conditions must hold: public storage is off, a main activity exists, this app is
     * not the master, and the master is installed.
     */
    private static boolean shouldCallProvider(Context context) {
        return !DeviceUtility.shouldUsePublicStorage() && NativeUtility.getMainActivity() != null &&
               !getMasterPackage(context).equals(NativeUtility.getPackageIdentifier()) && NativeUtility.isPackageInstalled(context, getMasterPackage(context));
    }

    /**
     * Picks the master in a fixed order: the package checked first below, then the recorded
     * purchasing package, each only if installed, then the earliest-installed app from
     * distributedApps, then this app itself.
     */
    static String getMasterPackage(Context context) {
        // Autitablock takes precedence as master when installed
        if (NativeUtility.isPackageInstalled(context, "com.galnetro.autitablock")) {
            return "com.galnetro.autitablock";
        }
        String purchasingPackage = StorePurchase.getPurchasingPackage();
        if (purchasingPackage != null && NativeUtility.isPackageInstalled(context, purchasingPackage)) {
            return purchasingPackage;
        }
        // Use the app installed first
        PackageManager pm = context.getPackageManager();
        // The empty string means none found yet, and the timestamp starts at Long.MAX_VALUE so any
        // installed app's install time replaces it.
        String masterPackage = "";
        long masterTimestamp = Long.MAX_VALUE;
        for (String app : distributedApps) {
            try {
                PackageInfo info = pm.getPackageInfo(app, 0);
                // The strict comparison lets ties keep the app listed first; for example, installs
                // at 1000 and 500 pick the one at 500.
                if (info.firstInstallTime < masterTimestamp) {
                    masterTimestamp = info.firstInstallTime;
                    masterPackage = app;
                }
            } catch (PackageManager.NameNotFoundException ignored) { }
        }
        if (!masterPackage.isEmpty()) {
            return masterPackage;
        }

        // When isDebug reports true, finding no installed app is a fatal error instead of a
        // fallback.
        if (GalnetroActivity.isDebug(context)) {
            throw new AssertionError("No master package found in GenericDataClient");
        }
        // Fallback to this package
        return context.getPackageName();
    }

    /**
     * Clears preventPushes up front, so a pull that finds matching versions lets pushes run again.
     * Each early return resets isPulling itself, and the reset at the end covers the normal path
     * and errors caught by the outer try.
     */
    private static void pullAllFrom(Context context, String packageName) {
        isPulling = true;
        preventPushes = false;
        try {
            // The authority is the package name plus ".commons.data", the same as the provider's
            // getProviderPath.
            Uri uri = Uri.parse("content://" + packageName + ".commons.data/");
            Map<String,String> informationMap = new HashMap<>();
            // Asks for every supported column; the provider drops unknown ones and answers with
            // one row.
            try (Cursor result = context.getContentResolver().query(uri, DataColumns.SUPPORTED_COLUMNS.toArray(new String[0]), null, null, null)) {
                if (result == null || !result.moveToFirst()) {
                    isPulling = false;
                    return;
                }
                for (int i = 0; i < result.getColumnCount(); ++i) {
                    // Only the log line masks the refresh token; the map gets the real value.
                    String received = "refreshToken".equals(result.getColumnName(i)) ? "<hidden>" : result.getString(i);
                    Log.w(TAG, "Received " + result.getColumnName(i) + ": " + received);
                    informationMap.put(result.getColumnName(i), result.getString(i));
                }
            } catch (IllegalStateException e) {
                // The provider reports a missing storage permission with this exact message; the
                // app then opens the master through its packageName + "://" scheme and applies
                // nothing.
                if (Objects.equals(e.getMessage(), "Need Storage permission")) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageName + "://")));
                    isPulling = false;
                    return;
                }
                Log.e(TAG, "Could not get result from " + packageName + ", error: " + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "Could not get result from " + packageName + ", error: " + e.toString());
            }

            if (informationMap.isEmpty()) {
                isPulling = false;
                return;
            }

            // A newer client facing an older master marks the provider as outdated, and an older
            // client marks itself outdated; either case blocks pushes and skips applying data. For
            // example, client 3 against master 2 notifies provider outdated, and client 2 against
            // provider 3 notifies client outdated. Without a version key, data is applied
            // unchecked.
            if (informationMap.containsKey("version")) {
                // A version that is not a number throws here, and the outer catch logs it and
                // resets isPulling.
                int version = Integer.parseInt(informationMap.get("version"));
                if (DataColumns.CURRENT_VERSION > version && getMasterPackage(context).equals(packageName)) {
                    isPulling = false;
                    preventPushes = true;
                    Log.e(TAG, "Invalid version, client version: " + DataColumns.CURRENT_VERSION + ", provider version: " + version);
                    // The notice is posted to the main looper after 100 ms and then run on the
                    // main activity's GL thread, where the native callbacks are invoked.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        NativeUtility.getMainActivity().runOnGLThread(
                                () -> GenericDataClient.notifyProviderOutdated(packageName, NativeUtility.getApplicationName(packageName))
                        );
                    }, 100);
                    return;
                } else if (DataColumns.CURRENT_VERSION < version) {
                    isPulling = false;
                    preventPushes = true;
                    Log.e(TAG, "Invalid version, client version: " + DataColumns.CURRENT_VERSION + ", provider version: " + version);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        NativeUtility.getMainActivity().runOnGLThread(GenericDataClient::notifyClientOutdated);
                    }, 100);
                    return;
                }
            }

            handleModifications(context, informationMap);
        } catch (Exception e) {
            Log.e(TAG,"Error during update: " + e.toString());
        }

        isPulling = false;
    }

    /**
     * After 1 ms on the main looper this pulls from the master, then sends this app's full state
     * with pushAll to each other installed listed app, skipping the master and this app.
     */
    private static void updateNonMasterProviders() {
        Context context = NativeUtility.getMainActivity();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.i(TAG, "Starting updateNonMasterProviders...");
            pullAll(context);
            Log.i(TAG, "updateNonMasterProviders: updated from master");

            String masterPackage = getMasterPackage(context);
            Map<String, Long> packageToTime = new HashMap<>();

            PackageManager pm = context.getPackageManager();
            for (String packageName : distributedApps) {
                if (packageName.equals(masterPackage) || packageName.equals(context.getPackageName())) {
                    continue;
                }
                try {
                    PackageInfo info = pm.getPackageInfo(packageName, 0);
                    packageToTime.put(packageName, info.firstInstallTime);
                } catch (PackageManager.NameNotFoundException ignored) { }
            }

            String[] packages = packageToTime.keySet().toArray(new String[0]);
            // Sorts by firstInstallTime, oldest first; installs at 300, 100 and 200 are pushed in
            // the order 100, 200, 300.
            Arrays.sort(packages, (package1, package2) -> packageToTime.get(package1).compareTo(packageToTime.get(package2)));

            for (String packageName : packages) {
                Log.i(TAG, "Updating non-master app " + packageName);
                pushAll(context, packageName);
            }
        }, 1);
    }

    /**
     * Applies each group of related columns only when all its keys are present, and returns how
     * many columns it consumed: device 2, carer 4, token 3, purchase 1, reinforcer 3, licence 2,
     * resident 1, at most 16. The provider adds one for the version, and pushData compares that
     * total with values.size().
     */
    public static int handleModifications(Context context, Map<String, String> informationMap) {
        int updated = 0;
        if (informationMap.containsKey("deviceID") && informationMap.containsKey("deviceID_timestamp")) {
            // Number parsing errors here and below are not caught, so they propagate to the
            // caller.
            Credentials.updateWithExternalIDInfos(informationMap.get("deviceID"), Long.valueOf(informationMap.get("deviceID_timestamp")));
            updated += 2;
        }

        if (informationMap.containsKey("isCarer") && informationMap.containsKey("rememberedCarer_timestamp") && informationMap.containsKey("rememberedCarer") && informationMap.containsKey("selectedCarer")) {
            CarerWrapper.CarerInfos carerInfos = new CarerWrapper.CarerInfos();
            carerInfos.isCarer = Boolean.parseBoolean(informationMap.get("isCarer"));
            carerInfos.carerId = Integer.parseInt(informationMap.get("selectedCarer"));
            carerInfos.rememberedCarerId = Integer.parseInt(informationMap.get("rememberedCarer"));
            carerInfos.timestamp = Long.valueOf(informationMap.get("rememberedCarer_timestamp"));
            CarerWrapper.setCarerInfos(context, carerInfos);
            updated += 4;
        }

        if (informationMap.containsKey("refreshToken")
                && informationMap.containsKey("refreshToken_timestamp") && informationMap.containsKey("association_type")) {
            // A key that is present but null throws NullPointerException here.
            Credentials.setRefreshToken(
                    context,
                    Objects.requireNonNull(informationMap.get("refreshToken")),
                    Long.parseLong(informationMap.get("refreshToken_timestamp")),
                    Objects.requireNonNull(informationMap.get("association_type"))
            );
            updated += 3;
        }

        if (informationMap.containsKey("purchasingPackage")) {
            StorePurchase.setPurchasingPackage(informationMap.get("purchasingPackage"));
            updated ++;
        }

        if(informationMap.containsKey("Reinforcer") && informationMap.containsKey("ReinforcerTimestamp") && informationMap.containsKey("ShouldSyncReinforcer")){
            ReinforcerHelper.update(
                    context,
                    Boolean.parseBoolean(informationMap.get("ShouldSyncReinforcer")),
                    Objects.requireNonNull(informationMap.get("Reinforcer")),
                    Long.parseLong(informationMap.get("ReinforcerTimestamp"))
            );
            updated += 3;
        }

        if(informationMap.containsKey("licenceEndDate") && informationMap.containsKey("isB2B")){
            // The licence columns are only counted toward the total; nothing is stored.
            updated += 2;
        }

        if(informationMap.containsKey("ResidentID")){
            ResidentInfoWrapper.updateResidentID(context, Integer.parseInt(informationMap.get("ResidentID")));
            updated ++;
        }

        return updated;
    }

    /**
     * Adds "version" to the caller's values, so values.size() includes it. For example,
     * pushDeviceID sends 3 values and a current provider answers 1 + 2 = 3. The method returns
     * true on success and on a count mismatch. It returns false on any exception, also when the
     * permission screen was opened.
     */
    private static boolean pushData(Context context, String packageName, ContentValues values) {
        values.put("version", String.valueOf(DataColumns.CURRENT_VERSION));
        Uri uri = Uri.parse("content://" + packageName + ".commons.data/");
        // Values are logged only for the master, with the refresh token masked.
        if (packageName.equals(getMasterPackage(context))) {
            Log.i(TAG, "Updating data:");
            for (Map.Entry<String, Object> item : values.valueSet()) {
                String value = "refreshToken".equals(item.getKey()) ? "<hidden>" : values.getAsString(item.getKey());
                Log.i(TAG,"  " + item.getKey() + ": " + value);
            }
        }
        try {
            // The provider ignores the selection and applies every supported value it receives.
            int updated = context.getContentResolver().update(uri, values, null, new String[]{});
            if (updated != values.size()) {
                Log.e(TAG, "Provided " + values.size() + " values to update, but only "+ updated +" values were updated.");
            } else {
                Log.i(TAG, "Update successful");
            }
        } catch (IllegalStateException e) {
            // Any other IllegalStateException, such as a version rejection, is logged and returns
            // false.
            if (!Objects.equals(e.getMessage(), "Need Storage permission")) {
                Log.e(TAG, "Could not update data to " + packageName + ", error: " + e.toString());
                return false;
            }
            // Opens the target app through its packageName + "://" scheme, as pullAllFrom does.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageName + "://")));
            // The data was not written.
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Could not update data to " + packageName + ", error: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Implemented in native code and called on the GL thread after a version mismatch.
     */
    private static native void notifyClientOutdated();
    private static native void notifyProviderOutdated(String packageName, String applicationName);
}
