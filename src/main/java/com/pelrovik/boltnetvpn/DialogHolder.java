/*
 * Builds an AlertDialog around an inflated custom layout, and fills that layout's container with
 * titled rows parsed from a JSON array. createBuilder makes a DialogHolder and its inner Builder
 * together, so the Builder can write the dialog it creates back into that holder. Calls must run
 * in order: add buttons on the Builder, then call setJsonContent or setJsonContentCancelable,
 * which creates the dialog and returns the holder, then call showWithButtonColors. The holder's
 * dialog is null until the JSON step runs.
 */
package com.pelrovik.boltnetvpn;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;

public class DialogHolder {
    /**
     * Null until setJsonContent or setJsonContentCancelable runs, and showWithButtonColors
     * dereferences it.
     */
    public AlertDialog dialog;
    public Builder builder;

    /**
     * Builder is an inner class, so it is created through the new holder instance and keeps a
     * reference back to it. The caller reaches the holder later through the value that
     * setJsonContent returns.
     */
    public static Builder createBuilder(Context context) {
        DialogHolder holder = new DialogHolder();
        holder.builder = holder.new Builder(context);
        return holder.builder;
    }

    public void showWithButtonColors() {
        // show() comes first because AlertDialog sets up its buttons only once the dialog is
        // created, and getButton can return null before that.
        dialog.show();
        final Button[] buttons = new Button[]{
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)};
        for (Button button : buttons) {
            // Each of the three buttons gets the same primary color, looked up through the
            // Builder's context on every pass.
            button.setTextColor(builder.context.getResources().getColor(ColorIds.colorPrimary));
        }
    }

    public class Builder {
        public final Context context;
        public AlertDialog.Builder alertBuilder;
        public ImageView iconView;
        public TextView titleView;
        public LinearLayout containerView;

        public Builder(Context context) {
            this.context = context;
            this.alertBuilder = new AlertDialog.Builder(context);
            // Inflated with no parent because the view becomes the dialog's content. The three
            // child views are cached so later calls can fill them.
            final View dialogView = LayoutInflater.from(context).inflate(LayoutIds.dialogLayout, null);
            this.alertBuilder.setView(dialogView);
            this.iconView = dialogView.findViewById(ViewIds.iconView);
            this.titleView = dialogView.findViewById(ViewIds.titleView);
            this.containerView = dialogView.findViewById(ViewIds.containerView);
        }

        public DialogHolder setJsonContent(String jsonContent) {
            // Shortcut for a dialog that neither Back nor a touch outside it can dismiss.
            return setJsonContentCancelable(jsonContent, false);
        }

        public DialogHolder setJsonContentCancelable(String jsonContent, boolean cancelable) {
            // create() copies the AlertDialog.Builder settings at this moment, so buttons added
            // afterwards never reach this dialog. The rows added below still appear because the
            // dialog holds the same inflated view that containerView belongs to.
            DialogHolder.this.dialog = this.alertBuilder.create();
            DialogHolder.this.dialog.setCancelable(cancelable);
            DialogHolder.this.dialog.setCanceledOnTouchOutside(cancelable);
            try {
                // Each item is [title, [detail, detail, ...]]
                JSONArray items = new JSONArray(jsonContent);
                for (int i = 0; i < items.length(); i++) {
                    final JSONArray item = items.getJSONArray(i);
                    // Inflated against containerView to get its layout params but not attached,
                    // because addView attaches the row once it is filled.
                    final View view = LayoutInflater.from(this.context).inflate(LayoutIds.itemLayout, this.containerView, false);
                    final TextView itemTitleView = view.findViewById(ViewIds.itemTitleView);
                    // ORs in the underline flag so the title keeps its other paint flags.
                    itemTitleView.setPaintFlags(itemTitleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    final TextView itemDetailView = view.findViewById(ViewIds.itemDetailView);
                    itemTitleView.setText(item.getString(0));
                    final JSONArray details = item.getJSONArray(1);
                    final StringBuilder stringBuilder = new StringBuilder();
                    // Each detail gets a leading dash, with a blank line between details, so
                    // ["a","b"] gives the text "-a\n\n-b".
                    for (int j = 0; j < details.length(); j++) {
                        stringBuilder.append("-").append(details.getString(j));
                        if (j + 1 != details.length()) {
                            stringBuilder.append("\n\n");
                        }
                    }
                    // An empty details array leaves the detail view at whatever visibility the
                    // item layout gives it.
                    if (!stringBuilder.toString().equals("")) {
                        itemDetailView.setText(stringBuilder.toString());
                        itemDetailView.setVisibility(View.VISIBLE);
                    }
                    this.containerView.addView(view);
                }
            } catch (Exception e) {
                // Any parse or lookup failure is only logged. Rows added before it stay, later
                // rows are skipped, and the holder is still returned with its dialog created.
                Log.d("Error", "Exception", e);
            }
            return DialogHolder.this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public Builder setFirstButton(String text, DialogInterface.OnClickListener listener) {
            // Adds the positive button. It must be called before setJsonContent, because the
            // dialog is created from the builder there.
            this.alertBuilder.setPositiveButton(text, listener);
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public Builder setSecondButton(String text, DialogInterface.OnClickListener listener) {
            // Adds the negative button; the same ordering rule as setFirstButton applies.
            this.alertBuilder.setNegativeButton(text, listener);
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public Builder setTitle(String title) {
            // Writes straight into the inflated title view, so unlike the buttons it still takes
            // effect after the dialog is created.
            titleView.setText(title);
            return this;
        }
    }
}
