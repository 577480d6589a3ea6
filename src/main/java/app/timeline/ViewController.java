/*
 * Class with no fields or methods that is passed to TimelineItemView.setViewController.
 */
package app.timeline;

public class ViewController {
}
