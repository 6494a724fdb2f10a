package com.elvinex.d2r.stub;

import android.system.ErrnoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.util.Objects;

/**
 * Stand-in for the process environment that android.system.Os reaches through libcore's Linux
 * natives, which are empty under Robolectric: getenv, setenv and unsetenv go to libc
 * (stubs/env/env.c, loaded as libdmenv), so the engine stand-in sees what the app set.
 * Registered in robolectric.properties; the rest of ShadowLinux is kept. A null name or value
 * throws NullPointerException, as libcore does.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class Env extends ShadowLinux {
    static {
        System.loadLibrary("dmenv");
    }

    @Implementation
    protected String getenv(String name) {
        return get(Objects.requireNonNull(name));
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) throws ErrnoException {
        int errno = set(Objects.requireNonNull(name), Objects.requireNonNull(value), overwrite);
        if (errno != 0) throw new ErrnoException("setenv", errno);
    }

    @Implementation
    protected void unsetenv(String name) throws ErrnoException {
        int errno = unset(Objects.requireNonNull(name));
        if (errno != 0) throw new ErrnoException("unsetenv", errno);
    }

    private static native String get(String name);

    private static native int set(String name, String value, boolean overwrite);

    private static native int unset(String name);
}
