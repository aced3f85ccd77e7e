package xmg.mobilebase.threadpool;

/**
 * Scenarios ThreadMonitor keeps task traces for, one ScenarioTracker each.
 */
public enum TrackScenerio {
    Scenerio_Startup,
    Scenerio_Power,
    Scenerio_Global,
    Scenerio_Concurrency
}
