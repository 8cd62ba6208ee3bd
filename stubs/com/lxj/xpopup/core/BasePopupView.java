/*
 * Stand-in for XPopup's BasePopupView (XPopup is not on Maven Central): show() and dismiss()
 * over a platform Dialog.
 */
package com.lxj.xpopup.core;

import android.app.Dialog;

public class BasePopupView {

    private final Dialog dialog;

    public BasePopupView(Dialog dialog) {
        this.dialog = dialog;
    }

    public BasePopupView show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
