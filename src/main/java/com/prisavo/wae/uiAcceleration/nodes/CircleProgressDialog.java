package com.prisavo.wae.uiAcceleration.nodes;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

/**
 * The progress shown while a tva package downloads.
 */
public class CircleProgressDialog {
    private final ProgressDialog dialog;
    private View.OnKeyListener keyListener;

    public CircleProgressDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setOnKeyListener((d, keyCode, event) -> keyListener != null
                && keyListener.onKey(dialog.getWindow().getDecorView(), keyCode, event));
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public void setKeyListener(View.OnKeyListener listener) {
        keyListener = listener;
    }

    public void Show() {
        dialog.show();
    }

    public void Dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
