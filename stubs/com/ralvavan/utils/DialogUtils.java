// Stand-in for the maker's dialog helpers: plain android.app.AlertDialog builders.
package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    public interface SimpleQuestionListener {
        void dialogCancelled(Object data);

        void dialogResponse(boolean proceed, Object data);
    }

    /** A question with a positive and an optional negative button; the answer goes to listener with data. */
    public static void showSimpleQuestionDial(Context context, int icon, String title, String message, String positive,
            String negative, final SimpleQuestionListener listener, final Object data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(icon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.dialogResponse(true, data);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.dialogCancelled(data);
                        }
                    }
                });
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.dialogResponse(false, data);
                    }
                }
            });
        }
        builder.show();
    }

    /** A message with an OK button; icon -1 means no icon, okListener may be null. */
    public static void showSimpleDialog(Context context, int icon, String title, String message,
            DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener);
        if (icon != -1) {
            builder.setIcon(icon);
        }
        builder.show();
    }
}
