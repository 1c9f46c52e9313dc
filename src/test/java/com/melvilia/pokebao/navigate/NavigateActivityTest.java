package com.melvilia.pokebao.navigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class NavigateActivityTest {

    private static final double[] HERE = {25.0486, 102.7082};
    private static final double[] CUIHU_LOT = {25.0496, 102.7082};

    @Before
    public void phone() {
        Host.phone();
    }

    /** Starts navigation as the app does and returns the guidance screen's text. */
    private String guideTo(double[] target, String title) {
        Intent intent = NavigateActivity.getNavigationIntent(HERE, target, title);
        Activity navigate = Robolectric.buildActivity(NavigateActivity.class, intent).setup().get();
        Host.waitFor(navigate::isFinishing);
        Intent guide = shadowOf(navigate).getNextStartedActivity();
        assertEquals(BNDemoGuideActivity.class.getName(), guide.getComponent().getClassName());
        Activity guideScreen = Robolectric.buildActivity(BNDemoGuideActivity.class, guide).setup().get();
        ViewGroup content = guideScreen.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void navigatesToTheNamedPlace() {
        assertEquals("停车场入口", guideTo(CUIHU_LOT, "停车场入口"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("key校验失败"));
    }

    @Test
    public void unnamedTargetIsNamedByReverseGeocode() {
        assertEquals("翠湖停车场", guideTo(CUIHU_LOT, null));
    }

    @Test
    public void intentWithoutCoordinatesIsRefused() {
        Intent intent = NavigateActivity.getNavigationIntent(HERE, null, "x");
        Activity navigate = Robolectric.buildActivity(NavigateActivity.class, intent).setup().get();
        assertTrue(navigate.isFinishing());
        assertEquals("获取坐标错误", ShadowToast.getTextOfLatestToast());
    }
}
