/*
 * Declares a provider of a non-null map from string keys to frames.
 */
package app.entry;

import androidx.annotation.NonNull;

import frame.Frame;

import java.util.Map;

public interface EntrySource {
    @NonNull
    Map<String, Frame> getEntries();
}
