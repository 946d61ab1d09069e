/*
 * Each setter appends one new view to a vertical LinearLayout and returns the dialog for chaining.
 * The order on screen is therefore the order of the calls, and calling a setter twice adds a
 * second view rather than replacing the first.
 */
package com.welnevel.videodownloader.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog built in order: icon, message, image and buttons; a button closes it after its
 * listener.
 */
public class CustomDialog extends Dialog {
    private final LinearLayout content;

    public CustomDialog(Context context) {
        super(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        setContentView(content);
    }

    public CustomDialog setIcon(int resId) {
        // The icon is simply another image view at the current position: calling setIcon after
        // setMessage puts the icon below the text.
        return setImage(resId);
    }

    public CustomDialog setImage(int resId) {
        ImageView image = new ImageView(getContext());
        image.setImageResource(resId);
        content.addView(image);
        return this;
    }

    public CustomDialog setMessage(String message) {
        TextView text = new TextView(getContext());
        text.setText(message);
        content.addView(text);
        return this;
    }

    /**
     * The which value reaches the listener unchanged, so a caller can pass a DialogInterface
     * constant such as BUTTON_POSITIVE to tell buttons apart.
     */
    public CustomDialog setButton(final int which, int textId, final DialogInterface.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The listener runs before dismiss, so it can still use the dialog and its views.
                listener.onClick(CustomDialog.this, which);
                dismiss();
            }
        });
        content.addView(button);
        return this;
    }
}
