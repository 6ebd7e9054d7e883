/*
 * Builds an Android alert dialog whose body is a list of underlined headers, each followed by
 * dash-prefixed lines, all parsed from a JSON string. Callers start with newInstance, which
 * creates an InfoDialog and its inner InfoDialogBuilder. They chain setters on the builder, then
 * call build to create the AlertDialog and fill the body. The dialog is stored in the outer
 * object, which show and dismiss then use, so build must run before either of them.
 */
package com.pelrovik.boltnetvpn;

import android.annotation.SuppressLint;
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

public class InfoDialog {

    private InfoDialogBuilder infoBuilder;
    /**
     * Set only inside build, so show and dismiss need build to have run first.
     */
    private AlertDialog mDialog;

    public class InfoDialogBuilder {

        private final Context mContext;
        private AlertDialog.Builder mBuilder;

        private ImageView img_icon;
        private TextView txt_title;
        private LinearLayout view_holder;

        /**
         * Inflates the info_dialog layout once and installs it as the dialog's custom view. It
         * keeps the icon, title and holder views so the setters and build can fill them in later.
         */
        private InfoDialogBuilder(Context context) {
            mContext = context;
            mBuilder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // There is no parent view yet, so the layout is inflated with a null root.
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.info_dialog, null);
            mBuilder.setView(view);
            img_icon = view.findViewById(R.id.icon);
            txt_title = view.findViewById(R.id.title);
            view_holder = view.findViewById(R.id.view_holder);
        }

        public InfoDialogBuilder setIcon(int icon) {
            img_icon.setImageResource(icon);
            return this;
        }

        public InfoDialogBuilder setTitle(String title) {
            txt_title.setText(title);
            return this;
        }

        public InfoDialogBuilder setCancellable(boolean cancellable) {
            mBuilder.setCancelable(cancellable);
            return this;
        }

        public InfoDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(text, listener);
            return this;
        }

        public InfoDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(text, listener);
            return this;
        }

        public InfoDialogBuilder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setNeutralButton(text, listener);
            return this;
        }

        /**
         * Builds a dialog that can be dismissed neither by back press nor by an outside touch.
         */
        public InfoDialog build(String toolTips) {
            return build(toolTips, false);
        }

        /**
         * The cancellable argument is applied to the created dialog after setCancellable's value
         * went into the builder, so this argument decides both back-press and outside-touch
         * cancelling.
         */
        public InfoDialog build(String toolTips, boolean cancellable) {
            mDialog = mBuilder.create();
            mDialog.setCancelable(cancellable);
            mDialog.setCanceledOnTouchOutside(cancellable);
            try {
                // Expects an array of pairs, each a header and an array of lines, e.g.
                // [["Tips",["a","b"]]] gives the header "Tips" over the content "-a\n\n-b".
                JSONArray json = new JSONArray(toolTips);
                for (int i = 0; i < json.length(); i++) {
                    JSONArray item = json.getJSONArray(i);
                    View view = LayoutInflater.from(mContext).inflate(R.layout.info_dialog_item, view_holder, false);
                    TextView header = view.findViewById(R.id.header);
                    header.setPaintFlags(header.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    TextView content = view.findViewById(R.id.content);
                    header.setText(item.getString(0));
                    JSONArray lines = item.getJSONArray(1);
                    StringBuilder linesBuilder = new StringBuilder();
                    for (int j = 0; j < lines.length(); j++) {
                        linesBuilder.append("-").append(lines.getString(j));
                        // A blank line goes between entries but not after the last one, so there
                        // is no trailing gap.
                        if (j + 1 != lines.length()) {
                            linesBuilder.append("\n\n");
                        }
                    }
                    // With an empty line array, the content view keeps whatever visibility the
                    // item layout gives it.
                    if (!(linesBuilder.toString().equals(""))) {
                        content.setText(linesBuilder.toString());
                        content.setVisibility(View.VISIBLE);
                    }
                    view_holder.addView(view);
                }
            } catch (Exception ex) {
                // A malformed entry stops the loop, but items added before it stay in the holder
                // and the dialog is still returned.
                Log.d("Error", "Exception", ex);
            }



            return InfoDialog.this;
        }
    }

    /**
     * The builder is an inner class, so it is created through the new InfoDialog. Its build method
     * writes into that same instance's mDialog.
     */
    public static InfoDialogBuilder newInstance(Context context) {
        InfoDialog infoDialog = new InfoDialog();
        infoDialog.infoBuilder = infoDialog.new InfoDialogBuilder(context);
        return infoDialog.infoBuilder;
    }

    private InfoDialog() {
    }

    /**
     * The dialog's buttons are fetched only after show, once the dialog is on screen, and each is
     * tinted with the accent color.
     */
    public void show() {
        mDialog.show();
        Button positiveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button neutralButton = mDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        Button[] buttons = {neutralButton, positiveButton, negativeButton};
        for (Button button : buttons) {
            button.setTextColor(infoBuilder.mContext.getResources().getColor(R.color.colorAccent));
        }
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
