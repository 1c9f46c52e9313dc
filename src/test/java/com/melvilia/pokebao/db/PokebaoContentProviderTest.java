package com.melvilia.pokebao.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.melvilia.pokebao.utils.DefaultSharePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;
import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class PokebaoContentProviderTest {

    private final PokebaoServer server = PokebaoServer.start();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void phone() {
        Host.phone();
    }

    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void everyTableTheContractsNameIsWrittenAndReadBack() {
        Uri[] uris = {PokebaoContracts.CarLocksInfo.CONTENT_URI, PokebaoContracts.LessorInfo.CONTENT_URI,
                PokebaoContracts.LesseeInfo.CONTENT_URI, PokebaoContracts.UserInfo.CONTENT_URI,
                PokebaoContracts.OrderListInfo.CONTENT_URI};
        String[][] projections = {PokebaoContracts.CarLocksInfo.PROJECTIONS, PokebaoContracts.LessorInfo.PROJECTIONS,
                PokebaoContracts.LesseeInfo.PROJECTIONS, PokebaoContracts.UserInfo.PROJECTIONS,
                PokebaoContracts.OrderListInfo.PROJECTIONS};
        for (int t = 0; t < uris.length; t++) {
            ContentValues values = new ContentValues();
            for (String column : projections[t]) {
                if (!column.equals("_id")) {
                    values.put(column, "7");
                }
            }
            resolver.insert(uris[t], values);
            Cursor cursor = resolver.query(uris[t], projections[t], null, null, null);
            assertTrue(uris[t] + " is empty", cursor.moveToLast());
            assertEquals("7", cursor.getString(projections[t].length - 1));
            cursor.close();
        }
        resolver.call(PokebaoContracts.CONTENT_URI, "reset_database", null, null);
        for (Uri uri : uris) {
            assertEquals(0, count(resolver.query(uri, null, null, null, null)));
        }
    }

    @Test
    public void userInfoIsSyncedFromTheUserCentre() {
        PokebaoServer.User user = server.newUser("云A00041", 88.5);
        DefaultSharePreference.getInstance(RuntimeEnvironment.getApplication()).updateUserInfo(user.mobile, user.token);
        resolver.call(PokebaoContracts.CONTENT_URI, "refresh_userinfo", null, null);
        Host.waitFor(() -> count(resolver.query(PokebaoContracts.UserInfo.CONTENT_URI, null, "phone=?",
                new String[]{user.mobile}, null)) == 1);
        Cursor cursor = resolver.query(PokebaoContracts.UserInfo.CONTENT_URI, new String[]{"carnum", "remains"},
                null, null, null);
        cursor.moveToFirst();
        assertEquals("云A00041", cursor.getString(0));
        assertEquals(88.5, cursor.getDouble(1), 0.001);
        cursor.close();
    }
}
