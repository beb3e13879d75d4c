/*
 * Subclasses use one progress dialog per fragment instance, and the user cannot cancel it. The
 * dialog is created on the first show and reused after that, so the fragment must be attached at
 * that first call. A dismiss before any show does nothing.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;

public class BaseFragment extends Fragment {

    private ProgressDialog mProgressDialog;

    protected void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
