package com.melvetor.bg.launcher;

import org.robolectric.annotation.Config;

/** A launcher session of the app started as another of its processes (see {@link OtherProcessApplication}). */
@Config(application = OtherProcessApplication.class)
public class OtherProcessSession extends LauncherSession {
}
