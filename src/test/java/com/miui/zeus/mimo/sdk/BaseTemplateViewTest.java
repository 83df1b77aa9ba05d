/*
 * Robolectric test of how a template lays itself out for each screen orientation. A small template
 * places its views in a RelativeLayout, and one instance is set to portrait and then to landscape.
 * After each call the test reads back banner width and background, row gravity and margins, and
 * button top margins.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseTemplateViewTest {

    /** Banner in a RelativeLayout, six elements in a LinearLayout in it, buttons beside them. */
    static class Template extends BaseTemplateView {
        /**
         * Kept as fields so the asserts reach each view directly, without finding it in the
         * hierarchy.
         */
        final View banner;
        final View sixElements;
        final LinearLayout row;
        final View volume;
        final View skip;

        Template(Context context) {
            super(context);
            RelativeLayout root = new RelativeLayout(context);
            banner = new View(context);
            row = new LinearLayout(context);
            sixElements = new View(context);
            volume = new View(context);
            skip = new View(context);
            // The row must be a LinearLayout inside the RelativeLayout, because the asserts read
            // its gravity and cast its params to RelativeLayout.LayoutParams.
            row.addView(sixElements);
            root.addView(banner);
            root.addView(row);
            root.addView(volume);
            root.addView(skip);
            addView(root);
        }

        @Override
        public View getBottomContentView() {
            return banner;
        }

        @Override
        public View getSixElementsView() {
            return sixElements;
        }

        @Override
        public View getVolumeBtnView() {
            return volume;
        }

        @Override
        public View getSkipCountDownView() {
            return skip;
        }
    }

    @Test
    public void setScreenOrientationLaysOutPortraitThenLandscape() {
        Context context = RuntimeEnvironment.getApplication();
        // ResourceUtils finds drawables through AppContextProvider, so it must be set before any
        // background id is compared.
        AppContextProvider.setContext(context);
        Template template = new Template(context);

        template.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        // Example width: on a 320px-wide screen at density 1, dp2px rounds 14.5 to 15, giving 320
        // - 2 * 15 = 290.
        assertLayout(template, PackageUtils.getScreenWidth(context) - 2 * PackageUtils.dp2px(context, 14.5f),
                "mimo_template_bottom_bannner_bg_v3", Gravity.LEFT, 14.5f, 29.8f);

        // Same instance, so this also checks that the second call replaces each portrait value:
        // width, background, gravity and margins all differ.
        template.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        assertLayout(template, PackageUtils.dp2px(context, 436.4f),
                "mimo_template_bottom_bannner_bg_v1", Gravity.CENTER_HORIZONTAL, 21.8f, 21.8f);
    }

    private static void assertLayout(Template template, int bannerWidth, String background, int rowGravity,
            float rowMarginDp, float buttonTopMarginDp) {
        Context context = template.getContext();
        assertEquals(bannerWidth, template.banner.getLayoutParams().width);
        // Robolectric's shadow reports the resource id a drawable was loaded from, so backgrounds
        // are compared by id, not by drawable.
        assertEquals(ResourceUtils.getDrawableId(background),
                shadowOf(template.banner.getBackground()).getCreatedFromResId());
        // Only the horizontal bits are compared, so any vertical gravity the template sets does
        // not matter.
        assertEquals(rowGravity, template.row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams) template.row.getLayoutParams();
        assertEquals(PackageUtils.dp2px(context, rowMarginDp), rowParams.leftMargin);
        assertEquals(PackageUtils.dp2px(context, rowMarginDp), rowParams.rightMargin);
        for (View button : new View[] {template.volume, template.skip}) {
            assertEquals(PackageUtils.dp2px(context, buttonTopMarginDp),
                    ((RelativeLayout.LayoutParams) button.getLayoutParams()).topMargin);
        }
    }
}
