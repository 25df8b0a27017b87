/*
 * Keeps a local SQLite cache whose tables are made on demand and named by the action strings
 * declared below. The only way data goes in is saveTable: it builds or widens a table from the
 * keys of the first row, then upserts every row, matching rows by an "id" column copied from a key
 * column. queryJson reads a table back, narrowing it with filters taken from an input map, and
 * returns the rows as a JSON string. Every method first calls openDatabase, so the one shared
 * handle is reopened after close().
 */
package velnovia.gharasimobile.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * The database file name is the brand name from ApiUtil with "db" added; the constructor opens
     * it at schema version 1 with no cursor factory.
     */
    private static String dbName = ApiUtil.brandName + "db";
    /**
     * One handle shared by all methods; it may be null or closed, so reach it only after
     * openDatabase.
     */
    private SQLiteDatabase database;
    private Context context;

    public DbHelper(Context ctx) {
        super(ctx, dbName, null, 1);
        context = ctx;
        // Opening here means getWritableDatabase runs once the object is made, so a failure to
        // open shows up in the constructor.
        openDatabase();
    }

    /**
     * Asks the helper for a new writable handle only when there is none or the cached one was
     * closed, for example after close().
     */
    private void openDatabase() {

        if (database == null || !database.isOpen()) {
            database = this.getWritableDatabase();
        }
    }

    private boolean hasColumn(String tableName, String columnToCheck) {

        openDatabase();
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {

                String name = cursor.getString(cursor.getColumnIndex("name"));

                if (columnToCheck.equalsIgnoreCase(name)) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Rows are matched by the "id" value, not by any other key: a row whose id is already stored
     * is updated in place, and any other row is inserted. Always returns true.
     */
    private boolean upsertRows(String masterName, ArrayList<HashMap<String, String>> masterData) {

        // An empty batch never clears anything, so old rows stay in place; saveTable never passes
        // an empty batch in any case.
        if (masterData.size() > 0) {
            // these tables are replaced as a whole by new data
            if (masterName.equals(adsAction) || masterName.equals(groupsAction) || masterName.equals(mobileAction) || masterName.equals(mtnAction) || masterName.equals(whyAction) || masterName.equals(mtnOffersAction) || masterName.equals(sabaAction) || masterName.equals(tarifTypeAction) || masterName.equals(networksAction) || masterName.equals(currencyAction) || masterName.equals(adslWlinerAction) || masterName.equals(transfersAction) || masterName.equals("getsabaoffers") || masterName.equals(mobileOffersAction) || masterName.equals(bankServicesAction) || masterName.equals(bankUnitsAction)) {

                clearTable(masterName);

            }

            // The ops table is cleared only when the public opsClearEnabled flag is set, so by
            // default new ops rows are merged with the old ones.
            if (opsClearEnabled && masterName.equals(opsAction)) {

                clearTable(opsAction);

            }

        }

        openDatabase();

        for (int index = 0; index < masterData.size(); index++) {

            HashMap<String, String> row = masterData.get(index);

            Set<Map.Entry<String, String>> set = row.entrySet();
            Iterator<Map.Entry<String, String>> it = set.iterator();
            ContentValues cv = new ContentValues();

            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();

                String ckey = entry.getKey();
                String cvalue = entry.getValue();

                cv.put(ckey, cvalue);

                // key columns also fill the shared id column
                if (ckey.equals("customer_id") || ckey.equals("operation_id") || ckey.equals("opitem_id") || ckey.equals("daily_id") || ckey.equals("notes_id") || ckey.equals("mtn_id") || ckey.equals("saba_id") || ckey.equals("why_id") || ckey.equals("mobile_id") || ckey.equals("tarif_id") || (ckey.equals("op_id") && !row.containsKey("operation_id")) || ckey.equals("ad_id") || (ckey.equals("client_id") && !masterName.equals(networksAction))) {

                    // For example, the row {operation_id:"7", name:"x"} is stored with id "7" too.
                    // If a row has more than one of these keys, the id comes from whichever one
                    // the HashMap gives last.
                    cv.put("id", cvalue);

                }

            }

            // A row with no key column is looked up as id "0", so it is inserted unless a row with
            // id 0 is already stored.
            String mid = "0";

            if (cv.containsKey("id")) {

                mid = cv.get("id").toString();
                Log.w("mid:", mid);

            }

            if (rowExists(mid, masterName)) {

                database.update(masterName, cv, "id=?", new String[]{mid});

            } else {

                database.insert(masterName, null, cv);

            }

        }

        return true;

    }

    /**
     * The schema comes from the keys of one row. If the table exists, each missing key is added as
     * a TEXT column; otherwise a new table is built in which key columns are INTEGER unique and
     * other columns are TEXT. For example, the keys {mtn_id, mtn_unit} give mtn_id INTEGER unique,
     * id INTEGER unique and mtn_unit TEXT, in HashMap order.
     */
    private boolean createOrAlterTable(String masterName, HashMap<String, String> masterColumns) {

        if (tableExists(masterName)) {

            Set<Map.Entry<String, String>> set = masterColumns.entrySet();
            Iterator<Map.Entry<String, String>> it = set.iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();

                String ckey = entry.getKey();

                if (!hasColumn(masterName, ckey)) {

                    addColumn(masterName, ckey);

                }

            }

        } else {
            // for creating masterName

            openDatabase();

            Set<Map.Entry<String, String>> set = masterColumns.entrySet();
            Iterator<Map.Entry<String, String>> it = set.iterator();
            ArrayList<String> columns = new ArrayList<String>();

            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();

                String ckey = entry.getKey();

                // This list matches the one in upsertRows, plus "id" itself, so each column that
                // upsertRows copies into id is created as an integer.
                if (ckey.equals("id") || ckey.equals("customer_id") || ckey.equals("operation_id") || ckey.equals("opitem_id") || ckey.equals("daily_id") || ckey.equals("notes_id") || ckey.equals("mtn_id") || ckey.equals("saba_id") || ckey.equals("why_id") || ckey.equals("mobile_id") || ckey.equals("tarif_id") || (ckey.equals("op_id") && !masterColumns.containsKey("operation_id")) || ckey.equals("ad_id") || (ckey.equals("client_id") && !masterName.equals(networksAction))) {

                    columns.add(ckey + " INTEGER unique ");

                } else {

                    columns.add(ckey + " TEXT ");

                }

                // Unlike the check above, this one leaves out "id": a key column also brings its
                // own id column, which is what upsertRows writes and rowExists reads.
                if (ckey.equals("customer_id") || ckey.equals("operation_id") || ckey.equals("opitem_id") || ckey.equals("daily_id") || ckey.equals("notes_id") || ckey.equals("mtn_id") || ckey.equals("saba_id") || ckey.equals("why_id") || ckey.equals("mobile_id") || ckey.equals("tarif_id") || (ckey.equals("op_id") && !masterColumns.containsKey("operation_id")) || ckey.equals("ad_id") || (ckey.equals("client_id") && !masterName.equals(networksAction))) {

                    columns.add("id" + " INTEGER unique ");

                }

                // a "toto" key adds an autoincrement id column
                if (ckey.equals("toto")) {
                    columns.add(" id INTEGER PRIMARY KEY AUTOINCREMENT ");

                }

            }

            // "if not exists" keeps a second create of the same table from failing.
            String tbCreator = "create table if not exists " + masterName + "(" + TextUtils.join(",", columns) + ")";
            database.execSQL(tbCreator);

        }

        return true;

    }

    /**
     * Added columns are always TEXT, whatever the values. A SQLiteException, for example from a
     * duplicate column, gives false, and createOrAlterTable does not check the result.
     */
    private boolean addColumn(String tableName, String columnName) {

        openDatabase();
        String alterTable = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " TEXT";
        boolean flag = false;

        try {
            database.execSQL(alterTable);
            flag = true;
        } catch (SQLiteException e) {

        }
        return flag;

    }

    /**
     * An input map with "isformsearch" returns the stored text from readText as it is. Otherwise
     * the filters build WHERE clauses joined by "and". Each placeholder is added at the same time
     * as its argument, because rawQuery binds arguments by position; any new filter has to keep
     * the two lists in step.
     */
    public String queryJson(String masterName, HashMap<String, String> inputs) {

        if (inputs == null)
            inputs = new HashMap<String, String>();
        String jString = "";

        if (inputs.containsKey("isformsearch")) {

            jString = readText(masterName);

        } else {

            String mid = "";
            if (inputs.containsKey("id")) {
                mid = inputs.get("id");
            }

            String lastid = "";
            if (inputs.containsKey("lastid")) {
                lastid = inputs.get("lastid");
            }

            if (!tableExists(masterName)) {

                // A table that was never saved gives an error JSON rather than an empty list.
                jString = errorJson("يجب الاتصال بالانترنت");

            } else {

                openDatabase();

                ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

                String selectQuery = "select * from " + masterName;

                ArrayList<String> whereSt = new ArrayList<String>();

                ArrayList<String> arParam = new ArrayList<String>();

                // The flags are checked in order, so when several are present isnotedata wins over
                // isdailydata, and isdailydata wins over isopsdata.
                String idparent = "id";

                if (inputs.containsKey("isopsdata")) {

                    idparent = "opitem_id";

                }

                if (inputs.containsKey("isdailydata")) {

                    idparent = "daily_id";

                }

                if (inputs.containsKey("isnotedata")) {

                    idparent = "notes_id";

                }

                // Empty strings and "0" count as no filter, for both id and lastid.
                if (mid != null && !mid.equals("") && !mid.equals("0")) {

                    arParam.add(mid);
                    whereSt.add("  " + idparent + "=? ");
                }

                if (lastid != null && !lastid.equals("") && !lastid.equals("0")) {

                    arParam.add(lastid);
                    // "lastid" pages backward. Together with the "order by id desc limit 30"
                    // below, passing the smallest id already shown returns the next 30 older rows.
                    whereSt.add(" " + idparent + "<? ");
                }

                if (inputs.containsKey("cityid")) {

                    if (!inputs.get("cityid").equals("") && !inputs.get("cityid").equals("0")) {
                        arParam.add(inputs.get("cityid"));
                        whereSt.add(" city_id=?");
                    }

                }

                if (inputs.containsKey("wifinetwork")) {

                    if (!inputs.get("wifinetwork").equals("") && !inputs.get("wifinetwork").equals("0")) {
                        arParam.add(inputs.get("wifinetwork"));
                        whereSt.add(" network_id=?");
                    }

                }

                if (inputs.containsKey("action") && inputs.get("action").equals("getbankunits")) {

                    if (!inputs.get("service_id").equals("") && !inputs.get("service_id").equals("0")) {
                        arParam.add(inputs.get("service_id"));
                        whereSt.add(" service_id=?");
                    }

                }

                ArrayList<String> orSt = new ArrayList<String>();

                // Each non-empty part of the comma list becomes one operation_id test, and the
                // tests are grouped in brackets and joined with "or". For example, "3,,5" gives (
                // operation_id=? or operation_id=?) with the values 3 and 5.
                if (inputs.containsKey("ids") && !inputs.get("ids").equals("") && inputs.containsKey("isservices")) {

                    String arrServ[] = inputs.get("ids").split(",");
                    for (String item : arrServ) {
                        if (item != null && !item.equals("")) {
                            arParam.add(item);
                            orSt.add(" operation_id=?");
                        }
                    }

                }

                if (orSt.size() > 0) {

                    String subOr = TextUtils.join(" or ", orSt);
                    whereSt.add(" ( " + subOr + ")");

                }

                if (inputs.containsKey("isopsdata") && inputs.containsKey("isactive") && !inputs.get("isactive").equals("") && (inputs.get("isactive").equals("1") || inputs.get("isactive").equals("2"))) {

                    arParam.add(inputs.get("isactive"));
                    // Only "1" and "2" are accepted, and they are compared with opitem_date_done
                    // as they stand.
                    whereSt.add(" opitem_date_done=? ");

                }

                if (inputs.containsKey("isopsdata") && inputs.containsKey("isseen") && !inputs.get("isseen").equals("") && (inputs.get("isseen").equals("1") || inputs.get("isseen").equals("2"))) {

                    arParam.add(inputs.get("isseen"));
                    whereSt.add(" opitem_isSeen=? ");

                }

                if (inputs.containsKey("isopsdata") && inputs.containsKey("operation_id") && !inputs.get("operation_id").equals("") && !inputs.get("operation_id").equals("no")) {

                    arParam.add(inputs.get("operation_id"));
                    whereSt.add(" opitem_operation_id=? ");

                }

                if (inputs.containsKey("isopsdata") && inputs.containsKey("typeoperation") && !inputs.get("typeoperation").equals("") && (inputs.get("typeoperation").equals("1") || inputs.get("typeoperation").equals("2"))) {

                    arParam.add(inputs.get("typeoperation"));
                    whereSt.add(" opitem_typeoperation=? ");

                }

                if (inputs.containsKey("isopsdata") && inputs.containsKey("datefrom") && !inputs.get("datefrom").equals("")) {

                    arParam.add(inputs.get("datefrom"));
                    // SQLite's date() turns the stored value into YYYY-MM-DD text, so datefrom and
                    // dateto must use that form for the text comparison to order dates correctly.
                    whereSt.add(" date(opitem_date_done)>=? ");

                }

                if (inputs.containsKey("isopsdata") && inputs.containsKey("dateto") && !inputs.get("dateto").equals("")) {

                    arParam.add(inputs.get("dateto"));
                    whereSt.add(" date(opitem_date_done)<=? ");

                }

                if (inputs.containsKey("isreport") && inputs.containsKey("datefrom") && !inputs.get("datefrom").equals("")) {

                    arParam.add(inputs.get("datefrom"));
                    whereSt.add(" date(date)>=? ");

                }

                if (inputs.containsKey("isreport") && inputs.containsKey("dateto") && !inputs.get("dateto").equals("")) {

                    arParam.add(inputs.get("dateto"));
                    whereSt.add(" date(date)<=? ");

                }

                if (inputs.containsKey("txtmobile") && !inputs.get("txtmobile").equals("")) {

                    // Putting % around the value gives a substring match, so "093" matches that
                    // run of digits anywhere in opitem_tel.
                    arParam.add("%" + inputs.get("txtmobile") + "%");
                    whereSt.add(" opitem_tel like ? ");

                }

                String[] arPar = null;

                if (arParam.size() > 0) {

                    arPar = ApiUtil.toStringArray(arParam);

                }

                if (whereSt.size() > 0) {

                    String whereString = TextUtils.join(" and ", whereSt);

                    selectQuery += " where " + whereString;

                }

                // The ops, daily and note lists return at most the 30 newest rows by id.
                if (inputs.containsKey("isopsdata") || inputs.containsKey("isdailydata") || inputs.containsKey("isnotedata")) {

                    selectQuery += " order by id desc limit 30 ";
                }

                if (masterName.equals(mtnAction)) {

                    // Columns are TEXT, so "* 1" sorts by number: "9" then "10", not "10" then
                    // "9".
                    selectQuery += " order by mtn_unit * 1 asc  ";

                }

                if (masterName.equals(sabaAction)) {

                    selectQuery += " order by saba_unit * 1 asc  ";

                }

                if (masterName.equals(mobileAction)) {

                    selectQuery += " order by mobile_unit * 1 asc  ";

                }

                if (masterName.equals(whyAction)) {

                    selectQuery += " order by why_unit * 1 asc  ";

                }

                if (inputs.containsKey("columnname")) {

                    // "columnname" replaces the whole query with a plain select from the table it
                    // names. The bound arguments are dropped as well, since that query has no
                    // placeholders.
                    selectQuery = " select * from " + inputs.get("columnname");
                    arPar = null;

                }

                Cursor c = database.rawQuery(selectQuery, arPar);

                String noteHeader = "";
                JSONArray jArray = new JSONArray();

                if (c.moveToFirst()) {

                    do {
                        JSONObject rowJson = new JSONObject();

                        HashMap<String, String> map = new HashMap<String, String>();

                        // Every column is read as a string, whatever type it has in SQLite.
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            String key = c.getColumnName(i);

                            map.put(key, c.getString(c.getColumnIndex(c.getColumnName(i))));

                            try {

                                rowJson.put(key, c.getString(c.getColumnIndex(c.getColumnName(i))));

                            } catch (Exception innere) {

                            }
                        }
                        jArray.put(rowJson);
                        result.add(map);
                    } while (c.moveToNext());

                }

                c.close();

                // On success the shape is {"success":"success","error":"","data":[...]}, and
                // "data" is [] when no row matches. errorJson uses a different shape, so callers
                // can tell the two apart by their keys.
                HashMap<String, Object> finalJson = new HashMap<String, Object>();

                finalJson.put("success", "success");

                finalJson.put("error", "");

                if (!noteHeader.equals("")) {

                    finalJson.put("headers", noteHeader);

                }

                finalJson.put("data", jArray);

                try {
                    JSONObject jobj = new JSONObject(finalJson);
                    jString = jobj.toString();
                } catch (Exception e) {
                    // If the map cannot be turned into JSON, an error JSON is returned in place of
                    // the data.
                    jString = errorJson("خطأ اثناء معالجة البيانات! تاكد من الاتصال بالانترنت");
                }

            }

        }
        return jString;
    }

    /**
     * Deletes every row but keeps the table and its columns, so the next saveTable reuses the
     * schema.
     */
    public void clearTable(String masterName) {
        openDatabase();
        database.execSQL(" delete from  " + masterName);
    }

    /**
     * Does nothing for null or empty data. Only the first row's keys shape the table, so a key
     * that appears only in later rows gets no column.
     */
    public void saveTable(String masterName, ArrayList<HashMap<String, String>> masterData) {

        if (masterData != null && masterData.size() > 0) {

            createOrAlterTable(masterName, masterData.get(0));
            upsertRows(masterName, masterData);

        }
    }

    /**
     * True when at least one row has this id. upsertRows uses it to choose between update and
     * insert.
     */
    public boolean rowExists(String rowId, String masterName) {

        openDatabase();
        String searchQuery = "Select id from " + masterName + " where id=?";
        Cursor cursor = database.rawQuery(searchQuery, new String[]{rowId});

        if (cursor != null) {

            if (cursor.getCount() <= 0) {

                cursor.close();
                return false;

            }

            cursor.close();
        }

        return true;

    }

    /**
     * Looks the name up in sqlite_master as a bound argument and needs no table of its own, so it
     * works before anything has been saved.
     */
    public boolean tableExists(String masterName) {

        openDatabase();
        String searchQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

        Cursor cursor = database.rawQuery(searchQuery, new String[]{masterName});

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }

            cursor.close();
        }

        return false;
    }


    /**
     * JSONObject.quote adds the quotes and escapes the message, so any text gives valid JSON with
     * resultCode "1".
     */
    public String errorJson(String message) {

        return "{\"resultCode\":\"1\", \"resultDesc\":" + JSONObject.quote(message) + "}";

    }

    /**
     * Closes only the cached handle. Any later call goes through openDatabase and opens a new one.
     */
    @Override
    public void close() {

        if (database != null && database.isOpen()) {
            database.close();
        }

    }

    /**
     * Left empty because createOrAlterTable makes each table the first time its data is saved.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * This just calls the empty onCreate, so a version change leaves the stored tables as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        onCreate(db);

    }

    /**
     * Each action string is also the name of its table: upsertRows and queryJson compare
     * masterName with these fields.
     */
    public String groupsAction = "getgroups";
    public String opsAction = "getops";
    public String tarifTypeAction = "gettypetarif";
    public String mobileAction = "getmobile";
    public String sabaAction = "getsaba";
    public String placesAction = "getplaces";
    public String whyAction = "getwhy";
    public String mtnOffersAction = "getmtnoffers";
    public String mtnAction = "getmtn";
    public String operationsAction = "getoperations";
    public String percentAction = "getpercent";
    public String tableDataOpsAction = "tabledataops";
    public String opsMainAction = "getopsmain";
    public String dataDailyAction = "getdatadaily";
    public String dataNotesAction = "getdatanotes";
    public String reportDetailAction = "reportdetail";
    public String adsAction = "getads";
    public String contactsAction = "getcontacts";
    public String networksAction = "getnetworks";
    public String wifiUnitsAction = "getwifiunits";
    public String mobileOffersAction = "getmobileoffers";
    public String currencyAction = "getcurrency";
    public String transfersAction = "gettransfers";
    public String transportAction = "gettransport";
    public String cityAction = "getcity";
    public String adslAction = "getadsl";
    public String bankServicesAction = "getbanksrvs";
    public String bankUnitsAction = "getbankunits";
    public String adslWlinerAction = "getadslwliner";

    /**
     * Returns the "text" column of the first row, closing the cursor before the early return. If
     * there are no rows or no "text" column, it returns an error JSON.
     */
    public String readText(String tableName) {

        openDatabase();
        String selectQuery = "select * from " + tableName;

        Cursor c = database.rawQuery(selectQuery, null);
        String textJson = "";

        if (c.moveToFirst()) {

            do {
                for (int i = 0; i < c.getColumnCount(); i++) {

                    String key = c.getColumnName(i);

                    if (key.equals("text")) {

                        textJson = c.getString(c.getColumnIndex(c.getColumnName(i)));
                        c.close();
                        return textJson;
                    }

                }
            } while (c.moveToNext());

        }

        c.close();
        return errorJson("Error when proccessing data");
    }

    public long countRows(String tableName) {

        openDatabase();

        // DatabaseUtils.queryNumEntries runs a count over the whole table.
        return DatabaseUtils.queryNumEntries(database, tableName);

    }

    /**
     * Public switch, off by default. When it is set, upsertRows empties the ops table before
     * writing a non-empty batch.
     */
    public boolean opsClearEnabled = false;

}
