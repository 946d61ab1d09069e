/*
 * An image button that shows a popup when a "mbfg.intent.action.DOWNLOAD_COMPLETE" broadcast
 * arrives while it is attached to a window. The popup text comes from the intent's EXTRA_TEXT.
 * Click listeners set from outside are only stored, while the constructor installs a TouchListener
 * as the real handler.
 */
package com.welnevel.videodownloader.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.myboyfriendisageek.videocatcher.demo.R;

import java.lang.ref.WeakReference;

public class SavedDownloadImageButton extends ImageButton {
    /**
     * Listeners set from outside are held by listener, so they live as long as the view, and are
     * read through listenerRef. The view's real click listener is the TouchListener installed in
     * the constructor.
     */
    WeakReference<View.OnClickListener> listenerRef;
    View.OnClickListener listener;
    PopupHolder popup;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The text is set before show, so the popup opens with the new message.
            popup.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
            popup.show();
        }
    };

    public SavedDownloadImageButton(Context context) {
        this(context, null);
    }

    public SavedDownloadImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setImageResource(R.drawable.ic_action_show_downloads);
        setBackgroundResource(R.drawable.bg_selectable);

        popup = new PopupHolder(context);

        // Calling super bypasses the override below, so TouchListener stays the view's actual
        // click listener.
        super.setOnClickListener(new TouchListener(this));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The receiver is registered on attach and removed on detach, and the two must stay
        // paired: unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getContext().registerReceiver(receiver, new IntentFilter("mbfg.intent.action.DOWNLOAD_COMPLETE"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getContext().unregisterReceiver(receiver);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Installs nothing on the view itself; the listener is only kept in the two fields.
        this.listener = listener;
        listenerRef = new WeakReference<View.OnClickListener>(listener);
    }

    public PopupBalloon getPopup() {
        return popup;
    }
}
