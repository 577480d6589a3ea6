/*
 * Interface with no methods for the object a TimelineBase receives through setHandler.
 */
package app.timeline;

public interface TimelineHandler {
}
