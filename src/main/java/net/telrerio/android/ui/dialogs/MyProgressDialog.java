/*
 * Subclasses ProgressDialog so that each instance, including one made by the static show helper,
 * is set non-cancelable in its constructor. The helper then sets the title and message and shows
 * the dialog before returning it.
 */
package net.telrerio.android.ui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's busy indicator: a spinner that the user cannot cancel.
 */
public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }
}
