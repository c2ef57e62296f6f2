// Stand-in for the engine's base activity (com.fennex.modules, outside code that no registry serves).
// It keeps only what this app calls: it registers itself as the engine's main activity, sets the
// local path, loads the engine's native side (stubs/native/engine.c) and runs GL-thread work on
// the UI thread, since there is no GL thread here.
package com.fennex.modules;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public abstract class ActivityResultNotifier extends Activity {
    static {
        // The engine loads its library once per class loader; a copy per loader lets several
        // Robolectric sandboxes load it in one JVM.
        try {
            File copy = File.createTempFile("engine", ".so");
            copy.deleteOnExit();
            Files.copy(new File(System.getProperty("engine.lib")).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public abstract int getSmallIcon();

    public abstract Uri getUriFromFileName(String fileName);

    public abstract String[] getRawResourcesFiles();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeUtility.setMainActivity(this);
        FileUtility.setLocalPath(this);
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
