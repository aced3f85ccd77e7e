/*
 * Factory returning a non-null HttpExecutor from each build call.
 */
package net.jalvovia;

import androidx.annotation.NonNull;

public interface HttpExecutorBuilder {
    @NonNull
    HttpExecutor build();
}
