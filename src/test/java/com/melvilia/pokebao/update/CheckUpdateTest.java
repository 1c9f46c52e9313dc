package com.melvilia.pokebao.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvilia.pokebao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.host.Host;
import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {

    private final PokebaoServer server = PokebaoServer.start();

    @Before
    public void phone() {
        Host.phone();
    }

    @After
    public void noRelease() {
        server.latestBuild = 1;
    }

    @Test
    public void newerBuildIsDownloadedAndHandedToTheInstaller() throws Exception {
        server.latestBuild = 2;
        Activity activity = Robolectric.buildActivity(CheckUpdate.class).setup().get();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.checkupdate_confirm_download), shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.waitFor(activity::isFinishing);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(server.apk(2), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void withdrawnBuildIsNotHandedToTheInstaller() {
        server.latestBuild = 2;
        Activity activity = Robolectric.buildActivity(CheckUpdate.class).setup().get();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        server.latestBuild = 1; // withdrawn before the download starts
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameBuildIsLatest() {
        Activity activity = Robolectric.buildActivity(CheckUpdate.class).setup().get();
        Host.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.check_update_latest), ShadowToast.getTextOfLatestToast());
    }
}
