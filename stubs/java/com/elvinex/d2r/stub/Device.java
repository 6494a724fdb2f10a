package com.elvinex.d2r.stub;

import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Process;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Path;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's part that Robolectric lacks: external storage with all-files access
 * granted (as the user does in Settings), and SurfaceViews whose holder gives a real Surface, so
 * that the system's surfaceChanged can be played with a size. Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class Device extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public Surface getSurface() {
            if (surface == null) surface = new Surface(new SurfaceTexture(0));
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Mounts external storage under {@code root} and grants this app all-files access. */
    public static File storage(Context context, File root) {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        grantAllFiles(context);
        return root;
    }

    /** What the user does in Settings > All files access. */
    public static void grantAllFiles(Context context) {
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
            context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** The system hands {@code view} a surface of this size. */
    public static void surface(SurfaceView view, int width, int height) {
        Device device = Shadow.extract(view);
        device.holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, width, height);
    }
}
