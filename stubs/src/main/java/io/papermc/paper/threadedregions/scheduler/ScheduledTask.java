package io.papermc.paper.threadedregions.scheduler;

/** Stand-in for the Paper (Folia) scheduler API (not served by any registry here): only what this plug-in uses. */
public interface ScheduledTask {
    void cancel();

    boolean isCancelled();
}
