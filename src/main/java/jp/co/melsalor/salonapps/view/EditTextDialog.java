/*
 * Wraps AlertDialog.Builder with a single EditText as the dialog's view. Each setter returns this
 * so calls can be chained. Both buttons read the field's text at the moment of the tap and pass
 * the field itself as an Object.
 */
package jp.co.melsalor.salonapps.view;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/** A titled message with a text field; the positive listener gets the field and its text, a null listener just closes. */
public class EditTextDialog {

    public interface OnClickListener {
        void onClick(Object editText, String input);
    }

    private final AlertDialog.Builder mBuilder;
    private final EditText mEditText;

    public EditTextDialog(Context context) {
        mBuilder = new AlertDialog.Builder(context);
        mEditText = new EditText(context);
        mBuilder.setView(mEditText);
    }

    public EditTextDialog setTitle(String title) {
        mBuilder.setTitle(title);
        return this;
    }

    public EditTextDialog setContent(String content) {
        mBuilder.setMessage(content);
        return this;
    }

    public EditTextDialog setInputType(int inputType) {
        // Takes android.text.InputType flags, which are applied to the field right away.
        mEditText.setInputType(inputType);
        return this;
    }

    public EditTextDialog setPositiveButton(String text, final OnClickListener listener) {
        // A null listener still shows the button, and a tap on it just closes the dialog.
        // Otherwise the lambda ignores dialog and which and reads the current text.
        mBuilder.setPositiveButton(text, listener == null ? null
                : (dialog, which) -> listener.onClick(mEditText, mEditText.getText().toString()));
        return this;
    }

    public EditTextDialog setNegativeButton(String text, final OnClickListener listener) {
        // The negative button also passes the typed text, so a caller can read the input when the
        // user cancels.
        mBuilder.setNegativeButton(text, listener == null ? null
                : (dialog, which) -> listener.onClick(mEditText, mEditText.getText().toString()));
        return this;
    }

    public void show() {
        // Each call builds a new AlertDialog from the builder and shows it.
        mBuilder.show();
    }
}
