package com.elvinex.d2r.stub;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the phone's asset listing. Robolectric lists a file nested in an APK folder by its
 * path ("plain/theme.tsv") where the phone lists the folder ("plain"); this lists it as the phone
 * does. Registered in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class Assets extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        for (String n : ShadowArscAssetManager14.nativeList(ptr, path)) out.add(n.split("/")[0]);
        return out.toArray(new String[0]);
    }
}
