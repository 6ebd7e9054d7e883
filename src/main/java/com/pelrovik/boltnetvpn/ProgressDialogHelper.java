/*
 * Wraps a non-cancelable AlertDialog whose custom view shows one message line. The constructor
 * builds the dialog, and callers then show it, change its text with setMessage and dismiss it.
 */
package com.pelrovik.boltnetvpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class ProgressDialogHelper {
    public final Context context;
    public AlertDialog dialog;
    public TextView messageView;

    public ProgressDialogHelper(Context context) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The context is cast to MainActivity, so any other kind of context throws
        // ClassCastException here.
        LayoutInflater inflater = ((MainActivity) context).getLayoutInflater();
        View dialogView = inflater.inflate(LayoutIds.progressLayout, null);
        this.messageView = dialogView.findViewById(ViewIds.progressMessageView);
        builder.setView(dialogView);

        this.dialog = builder.create();
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
    }

    public void dismiss() {
        this.dialog.dismiss();
    }

    public void setMessage(String message) {
        this.messageView.setText(message);
    }

    public void show() {
        // Skips show() while the dialog is already showing, so calling it again does nothing.
        if (!dialog.isShowing()) {
            this.dialog.show();
        }
    }
}
