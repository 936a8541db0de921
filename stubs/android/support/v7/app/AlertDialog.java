// Stand-in for the support library's AlertDialog and its Builder, as the app calls them: a(listener) is the
// positive button, b(listener) the negative, the public params field a holds the context (a) and title (f).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Params {
        public Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        CharSequence positiveText;
        DialogInterface.OnClickListener positive;
        CharSequence negativeText;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnCancelListener cancel;
    }

    public static class Builder {
        public final Params a = new Params();

        public Builder(Context context) {
            a.a = context;
        }

        public Builder a(CharSequence title) {
            a.f = title;
            return this;
        }

        public Builder b(CharSequence message) {
            a.message = message;
            return this;
        }

        public Builder a(View view) {
            a.view = view;
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            return a(a.a.getText(android.R.string.ok), listener);
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            return b(a.a.getText(android.R.string.cancel), listener);
        }

        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            a.positiveText = text;
            a.positive = listener;
            return this;
        }

        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            a.negativeText = text;
            a.negative = listener;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positive != null) {
                dialog.setButton(BUTTON_POSITIVE, a.positiveText, a.positive);
            }
            if (a.negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.negativeText, a.negative);
            }
            dialog.setOnCancelListener(a.cancel);
            return dialog;
        }
    }
}
