package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Logging sink with debug, warn, error and info levels; report sends a named event whose string
 * tags and numeric values may each be null.
 */
public interface ICameraXLog {
   void d(@NonNull String tag, @NonNull String message);

   void d(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable);

   void w(@NonNull String tag, @NonNull String message);

   void w(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable);

   void e(@NonNull String tag, @NonNull String message);

   void e(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable);

   void i(@NonNull String tag, @NonNull String message);

   void report(@NonNull String event, @Nullable Map<String, String> tags, @Nullable Map<String, Long> values);
}
