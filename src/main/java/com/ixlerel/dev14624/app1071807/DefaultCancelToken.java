/*
 * A one-way flag: it is volatile, so a worker polling isCancelled() sees a cancel() made on
 * another thread, and nothing resets it.
 */
package com.ixlerel.dev14624.app1071807;

public class DefaultCancelToken implements CancelToken {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
