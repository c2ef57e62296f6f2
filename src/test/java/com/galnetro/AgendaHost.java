/*
 * Base class for the Robolectric tests: before each test it resets static state of app classes,
 * gives the device a fixed ANDROID_ID and builds Agenda through setup, leaving the activity in
 * controller and app. Subclasses then use its helpers to write and read files under the app's
 * files dir, fetch the latest broadcast, switch the reported SDK level, which is put back after
 * each test, and pump the main looper until work done on other threads shows its effect.
 */
package com.galnetro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.galnetro.agenda.Agenda;
import com.galnetro.commons.LauncherReminder;
import com.galnetro.commons.NotificationHandler;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.dataSharing.GenericDataClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Launches Agenda as Android does before each test. The app's static caches outlive a Robolectric
 * test (its class loader is kept), so they are reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgendaHost {
    /**
     * The ANDROID_ID given to the device before launch; tests that need a matching device, such as
     * the debug import, use it.
     */
    protected static final String DEVICE_ID = "device-1";
    protected ActivityController<Agenda> controller;
    protected Agenda app;
    /**
     * Captured when the test instance is built, before any test changes SDK_INT, so restoreSdk has
     * the runner's value to return to.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void launch() {
        // Each reset returns a static to a starting value before the activity is created, since
        // launch would otherwise see what the previous test left.
        ReflectionHelpers.setStaticField(Credentials.class, "uniqueDeviceID", null);
        ReflectionHelpers.setStaticField(GenericDataClient.class, "isPulling", false);
        ReflectionHelpers.setStaticField(GenericDataClient.class, "preventPushes", false);
        ReflectionHelpers.setStaticField(ReinforcerHelper.class, "timestamp", 0L);
        ReflectionHelpers.setStaticField(ReinforcerHelper.class, "jsonData", "{}");
        ReflectionHelpers.setStaticField(NotificationHandler.class, "_channelId", "");
        ReflectionHelpers.setStaticField(NotificationHandler.class, "toSave", null);
        // These caches are emptied in place through getStaticField rather than replaced.
        ReflectionHelpers.<Map<?, ?>>getStaticField(LauncherReminder.class, "fileCache").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();

        // Must come before setup, so the activity created there already sees this ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // setup drives the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(Agenda.class).setup();
        app = controller.get();
    }

    @After
    public void restoreSdk() {
        setSdk(sdk);
    }

    /** Public storage is only used below Android 10 / 11. */
    protected static void setSdk(int sdkInt) {
        // SDK_INT is a static final field; ReflectionHelpers overwrites it so code that branches
        // on the version takes the other path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    protected String local(String relative) {
        return app.getFilesDir().getAbsolutePath() + "/" + relative;
    }

    protected static void write(String path, String text) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The IOException becomes an AssertionError so the test fails without declaring a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    protected static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the most recent of all broadcasts the application has sent; at least one must have
        // been sent.
        return sent.get(sent.size() - 1);
    }

    /** Runs the main looper until the condition holds (work done on the app's own threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline; each round idles the main looper so posted callbacks run, then
        // sleeps 10 ms to give other threads time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
