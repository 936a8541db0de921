// Stand-in for the support library's AlertDialog and its Builder, as the app calls them: setPositiveButton and
// setNegativeButton with a listener alone label the button OK and Cancel.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positive;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancel;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(android.R.string.ok), listener);
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(android.R.string.cancel), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positive = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negative = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancel = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            // A button is added only when it has a listener, so a label with a null listener gives
            // no button here, while the support library's builder still shows that button, which
            // just dismisses the dialog.
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negative);
            }
            dialog.setOnCancelListener(cancel);
            return dialog;
        }
    }
}
