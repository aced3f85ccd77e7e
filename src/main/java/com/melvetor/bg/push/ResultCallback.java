/*
 * Generic one-method callback that delivers a single result of type T.
 */
package com.melvetor.bg.push;

public interface ResultCallback<T> {
    void onResult(T t);
}
