/*
 * Carries one CustomWebView, set once in the constructor and never changed afterwards.
 */
package bridge;

import com.drarobex.main.View.CustomWebView;

/** The object a page's JavaScript reaches; it belongs to one web view. */
public class JsBridge {

    public final CustomWebView webView;

    public JsBridge(CustomWebView webView) {
        this.webView = webView;
    }
}
