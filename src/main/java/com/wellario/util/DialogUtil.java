/*
 * Builds and shows a dialog that asks for one line of text and reports the outcome through a
 * listener with two callbacks. OK passes the field's text to onStringInput. OK dismisses rather
 * than cancels, so it does not also trigger onCancel. The Cancel button and any other cancel of
 * the dialog reach onCancel through the OnCancelListener.
 */
package com.wellario.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class DialogUtil {

    /**
     * The listener is called on the dialog's thread: onStringInput with the typed text after OK,
     * or onCancel after the dialog is cancelled.
     */
    public interface PromptListener {
        void onStringInput(String str);

        void onCancel();
    }

    /**
     * Asks for a line of text: a dialog with the title, the message if any, a text field holding
     * value, an OK button labelled okLabel and Cancel. OK hands the text to the listener.
     */
    public static void showPrompt(Context context, String title, String message, boolean cancelable,
            String value, String okLabel, final PromptListener listener) {
        // Single-line so Enter cannot add a newline to the value; the prefilled value is the
        // field's starting text.
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(value);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setCancelable(cancelable)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when OK is clicked, so the listener gets what the user
                        // typed, not the starting value.
                        listener.onStringInput(input.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss(), so the OnCancelListener below runs. This
                        // works even when cancelable is false, because that flag only stops
                        // back-key and outside cancels.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .create();
        dialog.show();
    }
}
