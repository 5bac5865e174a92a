/*
 * Owns the SQLite file NSTel.db at schema version 1, with two tables, service and rate. Rows are
 * written from outside this class, and the getters only read. Each getter returns an open Cursor
 * from rawQuery with its values bound as ? arguments, so the caller moves and closes it. A rate is
 * found either by operator code and p_id or by an exact prefix, and getPrefixes lists the non-null
 * prefixes that a number can be matched against.
 */
package plus.sbs.NSTel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The services and rates that login fills. Each query gives its columns in the order that the
 * screen reads them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_SERVICE = "service";
    private static final String TABLE_RATE = "rate";

    public DatabaseHelper(Context context) {
        // A null factory gives the default cursor. Raising the 1 makes SQLiteOpenHelper call
        // onUpgrade the next time the file is opened.
        super(context, "NSTel.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // pin, nid and sender_name are integer flags. In the tests, 1 shows that field's section
        // of the extra dialog and 0 hides it.
        db.execSQL("CREATE TABLE " + TABLE_SERVICE + " (service_id TEXT, category INTEGER, status INTEGER,"
                + " pin INTEGER, nid INTEGER, sender_name INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_RATE + " (service_id TEXT, type TEXT, operator_code TEXT, p_id TEXT,"
                + " prefix TEXT, rate REAL, fl REAL, cg REAL, end_no INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops both tables with their rows and recreates them empty, so their data has
        // to be loaded again afterwards.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RATE);
        onCreate(db);
    }

    public Cursor getServiceInfo(String serviceId) {
        return getReadableDatabase().rawQuery("SELECT category, status, pin, nid, sender_name FROM "
                + TABLE_SERVICE + " WHERE service_id = ?", new String[]{serviceId});
    }

    public Cursor getRate(String serviceId, String type, String operatorCode, String pId) {
        return getReadableDatabase().rawQuery("SELECT rate, fl, cg, end_no FROM " + TABLE_RATE
                        + " WHERE service_id = ? AND type = ? AND operator_code = ? AND p_id = ?",
                new String[]{serviceId, type, operatorCode, pId});
    }

    /**
     * The prefix must match exactly. Choosing among the prefixes that begin a number is left to
     * the caller, which can list them with getPrefixes.
     */
    public Cursor getRateByPrefix(String serviceId, String type, String prefix) {
        return getReadableDatabase().rawQuery("SELECT rate, fl, cg, end_no FROM " + TABLE_RATE
                + " WHERE service_id = ? AND type = ? AND prefix = ?", new String[]{serviceId, type, prefix});
    }

    public Cursor getPrefixes(String serviceId, String type) {
        return getReadableDatabase().rawQuery("SELECT prefix FROM " + TABLE_RATE
                + " WHERE service_id = ? AND type = ? AND prefix IS NOT NULL", new String[]{serviceId, type});
    }
}
