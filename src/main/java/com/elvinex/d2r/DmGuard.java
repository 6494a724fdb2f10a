package com.elvinex.d2r;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Placeholder until the crash guard lands. */
public class DmGuard extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
