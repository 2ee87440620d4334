/*
 * Keeps at most one dialog in a static field: show dismisses any earlier one before building the
 * next, while dismiss posts the teardown to the UI thread. show works on the dialog directly, with
 * no thread hop.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.feilun.main.R;

/** The one loading dialog of the app: a spinner and a message. It may be dismissed from any thread. */
public class LoadingDialog {

    private static Dialog dialog;

    public static void show(Context context, CharSequence message, DialogInterface.OnCancelListener onCancel) {
        dismissNow();
        dialog = new Dialog(context, R.style.dialog_default);
        dialog.setContentView(R.layout.loading_dialog_layout);
        ((TextView) dialog.findViewById(R.id.loading_dialog_text)).setText(message);
        // Without a cancel listener the back key cannot cancel the dialog; a touch outside never
        // does.
        dialog.setCancelable(onCancel != null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(onCancel);
        dialog.show();
    }

    public static void dismiss() {
        AppContext.runOnUiThread(LoadingDialog::dismissNow);
    }

    private static void dismissNow() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                Logger.log(e);
            }
        }
        // Cleared even when the dialog was not showing, so no stale dialog is kept.
        dialog = null;
    }
}
