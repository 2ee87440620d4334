/*
 * A single callback through which a web view reports its page events, named by an integer type
 * with data that depends on the type.
 */
package unnamed;

import com.drarobex.main.View.CustomWebView;

/**
 * Hears a page's events: 0 error, 1 started (url), 2 resource, 3 finished (url), 4 title,
 * 6 loaded without error (url), 7 progress.
 */
public interface WebViewEventListener {
    void onEvent(CustomWebView view, int type, Object data);
}
