/*
 * Cancellation is cooperative: the worker must poll isCancelled() between steps and stop by
 * itself.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * Asks a running load or save to stop: cancelled from one thread, polled by the worker doing the job.
 */
public interface CancelToken {

    void cancel();

    boolean isCancelled();
}
