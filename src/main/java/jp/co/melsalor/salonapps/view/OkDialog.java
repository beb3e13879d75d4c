package jp.co.melsalor.salonapps.view;

import android.content.Context;

/** A message with one button, shown as a YesNoDialog without its negative button; a null listener just closes it. */
public class OkDialog {

    public interface OnClickListener {
        void onClick();
    }

    private final YesNoDialog mDialog;

    public OkDialog(Context context) {
        mDialog = new YesNoDialog(context);
    }

    public OkDialog setTitleVisibility(boolean visible) {
        mDialog.setTitleVisibility(visible);
        return this;
    }

    public OkDialog setContent(String content) {
        mDialog.setContent(content);
        return this;
    }

    public OkDialog setButton(String text, final OnClickListener listener) {
        mDialog.setPositiveButton(text, listener == null ? null : listener::onClick);
        return this;
    }

    public void show() {
        mDialog.show();
    }
}
