package com.welbera.standin;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.lang.management.ManagementFactory;

/**
 * Stand-in for the host's process id: on a device Process.myPid() is the app's own process, whose
 * /proc/<pid>/cmdline names the app. Under Robolectric it is this JVM's real pid.
 */
@Implements(Process.class)
public class ShadowHostProcess extends ShadowProcess {

    @Implementation
    protected static int myPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // This needs the JVM name in the form pid@host and throws otherwise. Android's myPid never
        // throws.
        return Integer.parseInt(name.substring(0, name.indexOf('@')));
    }
}
