package com.galnetro.agenda;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.api.credentials.CredentialsWrappers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start (not a test): gives the device an ANDROID_ID, launches Agenda through
 * create, start and resume as Android does, and prints what came of it.
 * Run with `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAgenda {
    @Test
    public void start() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-0001");
        Agenda agenda = Robolectric.buildActivity(Agenda.class).create().start().resume().get();

        System.out.println("Started: " + agenda.getComponentName().flattenToShortString() + " (instance " + (Agenda.getInstance() == agenda) + ")");
        System.out.println("Debug flag read back from is_debug.txt: " + GalnetroActivity.isDebug());
        System.out.println("Unique device ID: " + CredentialsWrappers.getUniqueDeviceID());
        StringBuilder others = new StringBuilder();
        for (PackageInfo info : agenda.getPackageManager().getInstalledPackages(0)) {
            if (info.packageName.startsWith("com.galnetro") && !info.packageName.equals(agenda.getPackageName())) others.append(info.packageName).append(' ');
        }
        System.out.println("Other Galnetro apps to pull shared data from: " + (others.length() == 0 ? "none, so the resume's pull had nothing to apply" : others));
    }
}
