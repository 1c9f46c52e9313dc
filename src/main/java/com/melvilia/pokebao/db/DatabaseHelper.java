/*
 * Creates and rebuilds the app's SQLite database. Schema statements are read from a raw resource
 * and run one by one. Two triggers then keep the lessor and lessee detail tables in step with the
 * car lock table. Both upgrade and downgrade drop all five tables and rebuild them, so stored rows
 * are lost on any version change.
 */
package com.melvilia.pokebao.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DB_NAME = "pokebao.db";
    /**
     * Changing this number makes the framework call onUpgrade or onDowngrade, and both wipe all
     * data.
     */
    private static final int DB_VERSION = 4;

    protected static final String TBL_CARLOCK = "carlock_tbl";
    protected static final String TBL_CARLOCK_LESSEE = "carlock_lessee_tbl";
    protected static final String TBL_CARLOCK_LESSOR = "carlock_lessor_tbl";
    protected static final String TBL_USERINFO = "user_info";
    protected static final String TBL_ORDERLIST = "order_tbl";

    private static final String TRIGGER_CARLOCK_UPDATE = "carlock_state_update";
    private static final String TRIGGER_CARLOCK_DELETE = "carlock_delete";

    // stat 3: rented out (lessor row kept), stat 1: reserved (lessee row kept)
    private static final String CREAT_UPDATE_TRIGGER = 
        "CREATE TRIGGER " + TRIGGER_CARLOCK_UPDATE + " AFTER UPDATE OF stat ON " + TBL_CARLOCK + " BEGIN "
	+ "DELETE FROM " + TBL_CARLOCK_LESSOR + " WHERE ref_id = old._id AND 3 != NEW.stat; "
	+ "DELETE FROM " + TBL_CARLOCK_LESSEE + " WHERE ref_id = old._id AND 1 != NEW.stat;"
	+ "END;"; 
    /**
     * Removes the detail rows that reference a deleted car lock row, so neither detail table keeps
     * rows pointing at a missing lock.
     */
    private static final String CREAT_DELETE_TRIGGER = "CREATE TRIGGER " + TRIGGER_CARLOCK_DELETE + " AFTER DELETE ON " + TBL_CARLOCK + " BEGIN "
        + "DELETE FROM " + TBL_CARLOCK_LESSOR + " WHERE " + TBL_CARLOCK_LESSOR + ".ref_id = old._id; "
        + "DELETE FROM " + TBL_CARLOCK_LESSEE + " WHERE " + TBL_CARLOCK_LESSEE + ".ref_id = old._id; "
        + "END;";

    private Context context;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initTables(db);
    }

    private void deleteTables(SQLiteDatabase db) {
        // Dropping carlock_tbl also drops its two triggers, which lets initTables create them
        // again without a name clash.
        db.execSQL("DROP TABLE IF EXISTS \""+ TBL_CARLOCK + "\"");
        db.execSQL("DROP TABLE IF EXISTS \""+ TBL_CARLOCK_LESSOR + "\"");
        db.execSQL("DROP TABLE IF EXISTS \""+ TBL_CARLOCK_LESSEE + "\"");
        db.execSQL("DROP TABLE IF EXISTS \""+ TBL_USERINFO + "\"");
        db.execSQL("DROP TABLE IF EXISTS \""+ TBL_ORDERLIST + "\"");
    }

    private void initTables(SQLiteDatabase db) {
        InputStream is = null;
        String initSql = null;

        try {
            is = context.getResources().openRawResource(R.raw.database_init);
            initSql = IOUtils.toString(is);
	    // Splitting on every semicolon means the raw script must not contain semicolons inside
	    // literals or trigger bodies; empty fragments, such as the text after the last semicolon,
	    // are skipped.
	    String[] sqlStatements = initSql.split(";");
	    for (String sqlStatement : sqlStatements) {
		if (!TextUtils.isEmpty(sqlStatement)) {
		    db.execSQL(sqlStatement);
		}
	    }
        } catch (IOException e) {
            Log.e(TAG, "Error loading init SQL from raw:" + e.getMessage(), e);
        } catch (SQLException e) {
            // A failing statement stops the remaining ones, but the error is only logged, so
            // execution still continues to the trigger creation below.
            Log.e(TAG, "Error executing init SQL:" + e.getMessage() + "/Sql: " + initSql, e);
        } finally {
            IOUtils.closeQuietly(is);
        }

        // Triggers come after the script because they refer to carlock_tbl and both detail tables,
        // which the script must already have created.
        db.execSQL(CREAT_UPDATE_TRIGGER);
        db.execSQL(CREAT_DELETE_TRIGGER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates everything whatever the old and new version numbers are.
        deleteTables(db);
        initTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        deleteTables(db);
        initTables(db);
    }
}
