/*
 * Stand-in for the EZDialog library (not served): its Builder makes and shows an
 * android.app.AlertDialog with a title, a message and one positive button.
 */
package spencerstudios.com.ezdialoglib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class EZDialog {

    private final AlertDialog dialog;

    private EZDialog(Builder builder) {
        final EZDialogListener listener = builder.positiveListener;
        String positive = builder.positiveText != null
                ? builder.positiveText : builder.context.getString(android.R.string.ok);
        dialog = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setMessage(builder.message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null)
                            listener.OnClick();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(builder.cancelableOnTouchOutside);
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private boolean cancelableOnTouchOutside = true;
        private EZDialogListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveBtnText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder OnPositiveClicked(EZDialogListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /** Makes the dialog and shows it. */
        public EZDialog build() {
            return new EZDialog(this);
        }
    }
}
