/*
 * Wraps AlertDialog.Builder for a message with positive and negative buttons, where each setter
 * returns this for chaining. OkDialog uses only the positive button. Either listener may be null,
 * and the button then just closes the dialog.
 */
package jp.co.melsalor.salonapps.view;

import android.app.AlertDialog;
import android.content.Context;

/** A message with a positive and a negative button; a null listener just closes the dialog. */
public class YesNoDialog {

    public interface OnClickListener {
        void onClick();
    }

    private final AlertDialog.Builder mBuilder;

    public YesNoDialog(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    public YesNoDialog setTitleVisibility(boolean visible) {
        Context context = mBuilder.getContext();
        // When visible is true, the title is the app's label as the package manager reports it.
        // When it is false, a null title leaves the dialog without a title.
        mBuilder.setTitle(visible ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : null);
        return this;
    }

    public YesNoDialog setContent(String content) {
        mBuilder.setMessage(content);
        return this;
    }

    public YesNoDialog setPositiveButton(String text, final OnClickListener listener) {
        // The lambda drops the dialog and which arguments, so listeners cannot tell which dialog
        // called them.
        mBuilder.setPositiveButton(text, listener == null ? null : (dialog, which) -> listener.onClick());
        return this;
    }

    public YesNoDialog setNegativeButton(String text, final OnClickListener listener) {
        mBuilder.setNegativeButton(text, listener == null ? null : (dialog, which) -> listener.onClick());
        return this;
    }

    public void show() {
        mBuilder.show();
    }
}
