// Stand-in for the Paper (Folia) scheduler API, which no registry here serves: only what this plug-in uses.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();

    boolean isCancelled();
}
