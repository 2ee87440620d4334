/*
 * A dialog with a custom layout. The constructor inflates the layout, finds the title, message and
 * two button views, and wires each button to close the dialog and then call whatever listener is
 * set at click time. The setters only change text or colour or swap listeners, so they may be
 * called in any order before or after show.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.feilun.main.R;

/** A dialog with a title, a message and two buttons; each button closes it, then runs its listener. */
public class ConfirmDialog extends Dialog {

    /**
     * Public and final so callers can style the views directly beyond what the setters offer.
     */
    public final TextView titleView;
    public final TextView messageView;
    public final TextView positiveButton;
    public final TextView cancelButton;
    private View.OnClickListener positiveListener;
    private View.OnClickListener cancelListener;

    public ConfirmDialog(Context context) {
        super(context, R.style.dialog_default);
        setContentView(R.layout.confirm_dialog_layout);
        titleView = findViewById(R.id.confirm_dialog_title);
        messageView = findViewById(R.id.confirm_dialog_message);
        positiveButton = findViewById(R.id.confirm_dialog_positive);
        cancelButton = findViewById(R.id.confirm_dialog_cancel);
        // The dialog closes before the listener runs, so a listener that opens another dialog or
        // reads state does so with this one already gone.
        positiveButton.setOnClickListener(v -> {
            dismiss();
            // The listener is read at click time, so one set after construction still applies;
            // none set means the button only closes the dialog.
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
        });
        cancelButton.setOnClickListener(v -> {
            dismiss();
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
        });
    }

    public static ConfirmDialog create(Context context) {
        return new ConfirmDialog(context);
    }

    /**
     * Overridden to write into the layout's own title view rather than the window title.
     */
    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

    public void setMessageColor(int color) {
        messageView.setTextColor(color);
    }

    public void setPositiveText(String text) {
        positiveButton.setText(text);
    }

    public void setPositiveText(int textId) {
        positiveButton.setText(textId);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setCancelText(int textId) {
        cancelButton.setText(textId);
    }

    public void setOnPositiveButtonClickListener(View.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setOnCancelButtonClickListener(View.OnClickListener listener) {
        cancelListener = listener;
    }
}
