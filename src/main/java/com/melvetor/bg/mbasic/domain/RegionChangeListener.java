/*
 * Callback receiving the previous and new region after a region-change broadcast.
 */
package com.melvetor.bg.mbasic.domain;

public interface RegionChangeListener {
    void onRegionChanged(Region fromRegion, Region toRegion);
}
