package com.miui.zeus.mimo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The hand-guide button that points the user at an ad's clickable area.
 */
public class HandGuideBtn extends ImageView {

    /**
     * Only the constructor used when inflating from XML is offered.
     */
    public HandGuideBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
