/* Stand-in for the New Relic agent (instrumentation, not served here): passes straight through to the instrumented call. */
package com.newrelic.agent.android.background;

public class ApplicationStateMonitor {
    private static final ApplicationStateMonitor instance = new ApplicationStateMonitor();
    private int started;

    public static ApplicationStateMonitor getInstance() {
        return instance;
    }

    public void activityStarted() {
        started++;
    }

    public void activityStopped() {
        started--;
    }
}
