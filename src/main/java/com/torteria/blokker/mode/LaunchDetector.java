/*
 * Runnable foreground-app check with hooks for cycle end, whitelist reload and compatibility
 * restore.
 */
package com.torteria.blokker.mode;

public interface LaunchDetector extends Runnable {
    void onCycleEnd();
    void reloadWhitelist();
    void restoreCompatibility();
}
