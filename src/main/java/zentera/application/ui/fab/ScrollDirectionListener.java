/*
 * Two callbacks for reporting which way a scroll moved, one for upward and one for downward.
 */
package zentera.application.ui.fab;

public interface ScrollDirectionListener {
    void onScrollUp();

    void onScrollDown();
}
