package com.dianping.avatar.tracker;

/**
 * Stand-in for the host application's request tracker, which no registry serves: it holds the
 * current thread's TrackerContext, none by default. Only tests set one.
 */
public class ExecutionContextHolder {

    private static final ThreadLocal<TrackerContext> context = new ThreadLocal<TrackerContext>();

    public static TrackerContext getTrackerContext() {
        return context.get();
    }

    public static void setTrackerContext(TrackerContext trackerContext) {
        context.set(trackerContext);
    }
}
