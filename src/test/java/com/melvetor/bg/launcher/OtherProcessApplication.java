package com.melvetor.bg.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.melvetor.bg.app.TmsApplication;

import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The manifest's application, started as another process of the app (launcher option --process): Robolectric runs
 * every app as its main process, so before the app attaches, this names the process as Android would
 * (package:process) wherever the app reads it: the activity thread and the running-process list.
 */
public class OtherProcessApplication extends TmsApplication {

    @Override
    protected void attachBaseContext(Context base) {
        String name = base.getPackageName() + ":" + System.getProperty("launcher.process");
        ShadowApplication.setProcessName(name);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                name, Process.myPid(), new String[]{base.getPackageName()});
        info.uid = Process.myUid();
        shadowOf((ActivityManager) base.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        super.attachBaseContext(base);
    }
}
