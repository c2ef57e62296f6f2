/*
 * Exercises the shared-folder round trip. A relative source path is taken from the app's local
 * folder and an absolute one is used as given; either is copied under the shared root returned by
 * getPath. Pulling copies a file back into the local folder and fails for a missing source.
 * Removing a folder deletes it together with its content.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnetro.AgendaHost;

import org.junit.Test;

import java.io.File;

public class SharedFolderWrapperTest extends AgendaHost {
    @Test
    public void filesArePushedPulledAndRemoved() {
        write(local("notes/a.txt"), "local");
        assertTrue(SharedFolderWrapper.pushFile("notes/a.txt", "shared/a.txt"));
        // The shared name is appended straight to getPath, so that root ends with a separator.
        assertEquals("local", read(SharedFolderWrapper.getPath() + "shared/a.txt"));

        // An absolute path in the cache directory shows that pushFile also accepts sources outside
        // the local folder.
        String given = new File(app.getCacheDir(), "b.txt").getAbsolutePath();
        write(given, "given");
        assertTrue(SharedFolderWrapper.pushFile(given, "shared/b.txt"));
        assertTrue(SharedFolderWrapper.pullFile("shared/b.txt", "back/b.txt"));
        assertEquals("given", read(local("back/b.txt")));
        assertFalse(SharedFolderWrapper.pullFile("shared/none.txt", "back/none.txt"));

        SharedFolderWrapper.removeFile("shared");
        assertFalse(new File(SharedFolderWrapper.getPath() + "shared").exists());
    }
}
