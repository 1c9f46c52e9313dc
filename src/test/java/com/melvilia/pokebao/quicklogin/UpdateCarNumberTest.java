package com.melvilia.pokebao.quicklogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.DefaultSharePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCarNumberTest {

    private final PokebaoServer server = PokebaoServer.start();
    private PokebaoServer.User user;

    @Before
    public void logIn() {
        user = server.newUser(null, 0);
        DefaultSharePreference prefs = DefaultSharePreference.getInstance(RuntimeEnvironment.getApplication());
        prefs.updateUserInfo(user.mobile, user.token);
        prefs.resetCarInfo();
    }

    private Activity enter(String plate) {
        Activity activity = Robolectric.buildActivity(UpdateCarNumber.class).setup().get();
        ((EditText) activity.findViewById(R.id.update_car_info)).setText(plate);
        activity.findViewById(R.id.update_carinfo_enter).performClick();
        return activity;
    }

    @Test
    public void plateOutsideThePatternIsRefused() {
        Activity activity = enter("A888888");
        assertEquals(activity.getString(R.string.carnumber_error), ShadowToast.getTextOfLatestToast());
        assertNull(user.carNumber);
    }
}
