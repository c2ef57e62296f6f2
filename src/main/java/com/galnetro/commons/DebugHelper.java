/*
 * Launches the debug export and import activities by explicit class name and reports import
 * results, either to native callbacks or as a toast. Both activities call addProgressBar when they
 * are created. The import activity reports back through onImportSuccess and onImportFailure.
 */
package com.galnetro.commons;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fennex.modules.NativeUtility;

public class DebugHelper {
    private static final String TAG = "DebugHelper";

    /**
     * Intent extra key read by DebugExportActivity; its boolean value decides whether media files
     * are zipped.
     */
    public static final String EXTRA_MEDIA = "ADD_MEDIA";

    /**
     * Replaces the activity's whole content with a centred 100 by 100 pixel indeterminate spinner
     * over a translucent black background with alpha 0xAA.
     */
    protected static void addProgressBar(Activity activity) {
        RelativeLayout layout = new RelativeLayout(activity);
        ProgressBar circle = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        circle.setIndeterminate(true);
        circle.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(100, 100);
        layout.setBackgroundColor(0xAA000000);
        circleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(circle, circleParams);
        activity.setContentView(layout);
    }

    /**
     * Starts DebugExportActivity in the given package in a new task. Returns false when nothing
     * resolves, or when the activity disappears between resolving and starting. The package must
     * contain the class name hard-coded here.
     */
    public static boolean exportDebugZip(String packageName, boolean addMedia) {
        Intent i = new Intent();
        i.setClassName(packageName, "com.galnetro.commons.DebugExportActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(EXTRA_MEDIA, addMedia);

        if (i.resolveActivity(NativeUtility.getMainActivity().getPackageManager()) != null) {
            try {
                NativeUtility.getMainActivity().startActivity(i);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Same flow as exportDebugZip, but for the import activity and without the media extra.
     */
    public static boolean importDebugZip(String packageName) {
        Intent i = new Intent();
        i.setClassName(packageName, "com.galnetro.commons.DebugImportActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (i.resolveActivity(NativeUtility.getMainActivity().getPackageManager()) != null) {
            try {
                NativeUtility.getMainActivity().startActivity(i);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * When the main activity exists, the result goes to the native callback; otherwise a long
     * toast is posted to the UI thread, because the import activity calls this from its worker
     * thread.
     */
    public static void onImportSuccess(Activity caller) {
        if (NativeUtility.getMainActivity() != null) {
            notifyImportSuccess();
        }
        else {
            caller.runOnUiThread(() -> Toast.makeText(caller, "L'import a bien été effectué.", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Same routing as onImportSuccess, with reason appended to the toast text.
     */
    public static void onImportFailure(Activity caller, String reason) {
        if (NativeUtility.getMainActivity() != null) {
            notifyImportFailure(reason);
        }
        else {
            caller.runOnUiThread(() -> Toast.makeText(caller, "Un problème est survenu lors de l'import : " + reason, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Declared native, so the implementation comes from native code registered for this class;
     * callers check the main activity before using these.
     */
    public native static void notifyImportSuccess();
    public native static void notifyImportFailure(String reason);
}
