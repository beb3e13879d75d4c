package jp.co.melsalor.salonapps.view;

import android.app.AlertDialog;
import android.content.Context;

/** A message with one button; a null listener just closes the dialog. */
public class OkDialog {

    public interface OnClickListener {
        void onClick();
    }

    private final AlertDialog.Builder mBuilder;

    public OkDialog(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    public OkDialog setTitleVisibility(boolean visible) {
        Context context = mBuilder.getContext();
        mBuilder.setTitle(visible ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : null);
        return this;
    }

    public OkDialog setContent(String content) {
        mBuilder.setMessage(content);
        return this;
    }

    public OkDialog setButton(String text, final OnClickListener listener) {
        mBuilder.setPositiveButton(text, listener == null ? null : (dialog, which) -> listener.onClick());
        return this;
    }

    public void show() {
        mBuilder.show();
    }
}
