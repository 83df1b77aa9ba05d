/*
 * Re-lays out the shared parts of a template ad view when the screen orientation changes, after
 * the superclass has done its own handling. setScreenOrientation resizes and re-skins the bottom
 * content block, re-aligns and re-margins the parent row of the six-elements view, and sets the
 * top margin of the volume and skip/countdown views. Any getter that returns null is skipped, so a
 * subclass supplies only the views it has; getHandGuideView returns null here.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.miui.zeus.mimo.sdk.view.HandGuideBtn;

import java.util.Arrays;
import java.util.List;

public abstract class BaseTemplateView extends BaseAdView {

    public BaseTemplateView(Context context) {
        super(context);
    }

    public BaseTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setScreenOrientation(int orientation) {
        // The superclass runs first so its orientation handling is finished before these layout
        // params are adjusted.
        super.setScreenOrientation(orientation);
        View bottomContentView = getBottomContentView();
        if (bottomContentView != null) {
            // The cast assumes the parent is a RelativeLayout. If the view has no params yet,
            // MATCH_PARENT/WRAP_CONTENT params are created, and their width is then overwritten
            // below.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomContentView.getLayoutParams();
            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            Drawable bottomBannerBgDrawable;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                int screenWidth = PackageUtils.getScreenWidth(getContext());
                // Portrait leaves a 14.5dp inset on each side of the screen width. For example, on
                // a 1080px screen where dp2px returns 44, the width is 1080 - 88 = 992px.
                lp.width = screenWidth - PackageUtils.dp2px(getContext(), 14.5f) * 2;
                bottomBannerBgDrawable =
                        getResources().getDrawable(ResourceUtils.getDrawableId("mimo_template_bottom_bannner_bg_v3"));
            } else {
                // Landscape uses a fixed 436.4dp width that does not depend on the screen width,
                // and a different background drawable.
                lp.width = PackageUtils.dp2px(getContext(), 436.4f);
                bottomBannerBgDrawable =
                        getResources().getDrawable(ResourceUtils.getDrawableId("mimo_template_bottom_bannner_bg_v1"));
            }
            // The params are set back even when they were changed in place, so the view requests a
            // new layout.
            bottomContentView.setLayoutParams(lp);
            bottomContentView.setBackground(bottomBannerBgDrawable);
        }

        View containerView = getSixElementsView();
        if (containerView != null) {
            // Margins go on the parent LinearLayout, not on the view itself. That parent must be a
            // LinearLayout whose own params are RelativeLayout params, or the casts throw
            // ClassCastException.
            LinearLayout layout = (LinearLayout) containerView.getParent();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Portrait left-aligns the row with the same 14.5dp inset as the bottom block;
            // landscape centres it with 21.8dp margins.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layout.setGravity(Gravity.LEFT);
                lp.leftMargin = PackageUtils.dp2px(getContext(), 14.5f);
                lp.rightMargin = PackageUtils.dp2px(getContext(), 14.5f);
            } else {
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                lp.leftMargin = PackageUtils.dp2px(getContext(), 21.8f);
                lp.rightMargin = PackageUtils.dp2px(getContext(), 21.8f);
            }
            layout.setLayoutParams(lp);
        }

        // Arrays.asList keeps null entries, and the loop skips them, so either getter may return
        // null.
        List<View> bottomRightViews = Arrays.asList(getVolumeBtnView(), getSkipCountDownView());
        for (int index = 0; index < bottomRightViews.size(); index++) {
            View v = bottomRightViews.get(index);
            if (v != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                if (lp == null) {
                    lp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // Only topMargin changes; any alignment rules already on the params are kept.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    lp.topMargin = PackageUtils.dp2px(getContext(), 29.8f);
                } else {
                    lp.topMargin = PackageUtils.dp2px(getContext(), 21.8f);
                }
                v.setLayoutParams(lp);
            }
        }
    }

    /**
     * The base template has no hand guide view; a subclass overrides this to show one.
     */
    @Override
    public HandGuideBtn getHandGuideView() {
        return null;
    }
}
