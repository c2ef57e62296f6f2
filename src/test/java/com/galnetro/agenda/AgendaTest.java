/*
 * Checks what launching Agenda leaves behind: the activity registered as the app instance and as
 * the engine's main activity, is_debug.txt written as "false", debug off and no forced token push.
 */
package com.galnetro.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.fennex.modules.NativeUtility;
import com.galnetro.AgendaHost;
import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.api.credentials.Credentials;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AgendaTest extends AgendaHost {
    @Test
    public void launchRecordsTheDebugFlagAndResumesWithoutMaster() {
        assertSame(app, Agenda.getInstance());
        assertSame(app, NativeUtility.getMainActivity());
        assertEquals("false", read(local("is_debug.txt")));
        assertFalse(GalnetroActivity.isDebug());
        assertFalse(Credentials.needForceTokenPush(app));

        // A later create rewrites whatever the flag file held.
        write(local("is_debug.txt"), "true");
        // A second activity is built here, separate from the one launch made, so its create runs
        // against the file just written.
        Robolectric.buildActivity(Agenda.class).setup();
        assertFalse(GalnetroActivity.isDebug(app));
    }
}
