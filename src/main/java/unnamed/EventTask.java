/*
 * Holds a request, event name, origin and realtime flag so that a later call to run passes all
 * four, unchanged and in order, to O on the result of the service's a.J().
 */
package unnamed;

import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

public final class EventTask implements Runnable {
    public final EventParams request;
    public final String eventName;
    public final String eventOrigin;
    public final boolean realtime;
    public final AppMeasurementDynamiteService service;

    public EventTask(AppMeasurementDynamiteService service,
            EventParams request, String eventName, String eventOrigin,
            boolean realtime) {
        this.request = request;
        this.eventName = eventName;
        this.eventOrigin = eventOrigin;
        this.realtime = realtime;
        this.service = service;
    }

    @Override
    public final void run() {
        // service.a is read when run executes, not when the task is built.
        service.a.J().O(this.request, eventName, eventOrigin, realtime);
    }
}
