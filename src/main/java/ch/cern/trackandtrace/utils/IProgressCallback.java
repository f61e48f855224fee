/*
 * Receives named progress steps, then one completion signal, from background work.
 */
package ch.cern.trackandtrace.utils;

public interface IProgressCallback {
    void setProgress(String progressPart);
    void setCompleted();
}
