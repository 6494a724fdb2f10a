package com.elvinex.d2r;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.elvinex.d2r.stub.Device;
import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class StartTest {
    @Test
    public void startsTheEngine() throws Exception {
        Engine.reset();
        File root = Files.createTempDirectory("sd").toFile();
        ActivityController<DmActivity> c = Robolectric.buildActivity(DmActivity.class);
        Device.storage(androidx(c), root);
        new File(root, "Download/" + DmActivity.DATA_DIR).mkdirs();
        c.setup();
        SurfaceView sv = find(c.get().getWindow().getDecorView());
        Device.surface(sv, 800, 400);
        System.out.println(Engine.log());
        assertTrue(Engine.log().contains("nativeStart"));
    }

    static android.content.Context androidx(ActivityController<DmActivity> c) {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    static SurfaceView find(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SurfaceView s = find(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }
}
