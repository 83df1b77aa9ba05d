/*
 * Abstract FrameLayout for ad templates. Each subclass hands out its bottom content, six-elements
 * view, volume and skip-countdown buttons and hand-guide button. setScreenOrientation only stores
 * the value, in a protected field that subclasses read.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.view.HandGuideBtn;

/**
 * The view of an ad template; each concrete template supplies its parts and follows the screen
 * orientation.
 */
public abstract class BaseAdView extends FrameLayout {
    /**
     * Holds whatever int the caller passed; nothing here checks it against Configuration's
     * ORIENTATION_ values.
     */
    protected int screenOrientation;

    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScreenOrientation(int orientation) {
        screenOrientation = orientation;
    }

    public abstract View getBottomContentView();

    public abstract View getSixElementsView();

    public abstract View getVolumeBtnView();

    public abstract View getSkipCountDownView();

    public abstract HandGuideBtn getHandGuideView();
}
