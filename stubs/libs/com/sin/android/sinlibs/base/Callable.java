// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): the callback that BaseActivity's
// safeCall/asynCall/safeDelayCall run.
package com.sin.android.sinlibs.base;

public interface Callable {
    void call(Object... args);
}
