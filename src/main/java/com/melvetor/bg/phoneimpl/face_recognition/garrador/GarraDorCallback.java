/*
 * Lets GarraDorAnalyzer report prompt-state changes and the final list of result paths to its
 * host.
 */
package com.melvetor.bg.phoneimpl.face_recognition.garrador;

import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingType;

import java.util.ArrayList;

public interface GarraDorCallback {
    public void onStateChanged(int state, FaceAntiSpoofingType type);
    public void onDetectFinished(ArrayList<String> resultPaths);
}
