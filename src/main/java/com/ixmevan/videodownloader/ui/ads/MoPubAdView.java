/*
 * A MoPubView that caps its measured height and forces software rendering on every ad content
 * view. maxHeight is set once, in init, and onMeasure reads it on every layout pass.
 */
package com.ixmevan.videodownloader.ui.ads;

import acr.browser.lightning.avd.utils.Dimens;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.mopub.mobileads.MoPubView;

public class MoPubAdView extends MoPubView {
    private int maxHeight;

    public MoPubAdView(Context context) {
        super(context, null);
        init();
    }

    public MoPubAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A fixed dp constant converted to pixels for the current display.
        maxHeight = (int) Dimens.convertDpToPixel(2.1311653E09F, getContext());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setAdContentView(View view) {
        // Software layering is applied before the content is passed to MoPubView.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        super.setAdContentView(view);
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        // Only an AT_MOST limit larger than maxHeight is replaced, with an AT_MOST limit of
        // maxHeight. EXACTLY and UNSPECIFIED specs, and smaller limits, are passed on unchanged.
        final int heightMode = MeasureSpec.getMode(heightSpec);
        final int heightSize = MeasureSpec.getSize(heightSpec);
        if (heightMode == MeasureSpec.AT_MOST && heightSize > maxHeight) {
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maxHeight, heightMode));
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
