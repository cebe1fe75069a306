/*
 * Stores weather data in a local SQLite database with three tables. currently holds one row per
 * saved location with its present conditions, and hourly and daily hold forecast rows that point
 * back to it through id_currently. One helper, built from the application context, is shared by
 * all callers through getInstance. Writers insert or update rows, with time fields multiplied by
 * 1000 before storage, and the batch methods write a whole forecast list in one transaction.
 * Readers get raw Cursors, which they must close. The tables have no SQL link between them, so
 * removing a location takes separate calls to deleteHourlyByCurrentId, deleteDailyByCurrentId and
 * deleteCurrently.
 */
package com.galranor.sclima.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galranor.sclima.model.ForecastItem;

import java.util.List;

public class WeatherDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "clima.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade discards
     * all stored data.
     */
    private static final int DATABASE_VERSION = 6;
    /**
     * Created lazily by getInstance, which is synchronized so that two threads can't each build a
     * helper.
     */
    private static WeatherDbHelper instance;

    private WeatherDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized WeatherDbHelper getInstance(Context context) {
        if (instance == null)
            instance = new WeatherDbHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns the new row's _id, or -1 if the insert fails, as SQLiteDatabase.insert does. time,
     * sunrise and sunset are stored multiplied by 1000: a time of 1,500,000,000 is stored as
     * 1,500,000,000,000. Callers therefore pass the unscaled value, and readers get the scaled
     * one.
     */
    public long insertCurrently(String weatherdata, String localization,
                                double latitude, double longitude, String icon,
                                double temperature, String sumary, String windspeed,
                                double windbearing, String humidity, double apparentTemperature,
                                String pressure, String precipintensity, String precipprobability,
                                long time, int estado, int first, String preciptype, long sunrise, long sunset, double cloudiness) {
        ContentValues values = new ContentValues();
        values.put("weatherdata", weatherdata);
        values.put("localization", localization);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("icon", icon);
        values.put("temperature", temperature);
        values.put("sumary", sumary);
        values.put("windspeed", windspeed);
        values.put("windbearing", windbearing);
        values.put("humidity", humidity);
        values.put("apparentTemperature", apparentTemperature);
        values.put("pressure", pressure);
        values.put("precipintensity", precipintensity);
        values.put("precipprobability", precipprobability);
        values.put("time", time*1000);
        values.put("estado", estado);
        values.put("first", first);
        values.put("preciptype", preciptype);
        values.put("sunrise", sunrise*1000);
        values.put("sunset", sunset*1000);
        values.put("cloudiness", cloudiness);
        return getWritableDatabase().insert(
                "currently", null, values);
    }

    public Cursor queryCurrently() {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select * from currently";

        return db.rawQuery(sql, null);
    }

    public Cursor queryCurrentlyExcept(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select * from currently where _id!=" + id;

        return db.rawQuery(sql, null);
    }

    /**
     * Returns every location except id and otherId. Both rows stay in the table.
     */
    public Cursor queryCurrentlyExcept(long id, long otherId) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select * from currently where _id!=? and _id!=?";

        // The ids are passed as bound arguments. Passing -1 as otherId excludes nothing, because
        // autoincrement ids start at 1; the adapter relies on this when it has only one row to
        // leave out.
        return db.rawQuery(sql, new String[]{String.valueOf(id), String.valueOf(otherId)});
    }

    /**
     * After both updates at most one location has estado 1: the given id if it exists, and
     * otherwise none. The two statements are not in a transaction, so a read between them sees
     * every row at 0.
     */
    public void selectCurrently(int id) {
        //Todos estados a 0
        SQLiteDatabase db = getWritableDatabase();
        String sql = "update currently set estado = 0";

        db.execSQL(sql);

        //Selecconado a 1
        sql = "update currently set estado = 1 where _id = " + id;

        db.execSQL(sql);

    }

    /**
     * Inserts one forecast day, scaling time, sunrise and sunset by 1000 as insertCurrently does.
     * The result of insert is not passed on, so the caller learns nothing about success.
     */
    public void insertDaily(long time, String icon, double temperaturemin, double temperaturemax, long idCurrently, int first, String sumary, String windSpeed,
                            String humidity, String pressureString, double cloudiness, long sunrise, long sunset) {

        ContentValues values = new ContentValues();
        values.put("time", time*1000);
        values.put("icon", icon);
        values.put("temperaturemin", temperaturemin);
        values.put("temperaturemax", temperaturemax);
        values.put("id_currently", idCurrently);
        values.put("first", first);
        values.put("sumary", sumary);
        values.put("windspeed", windSpeed);
        values.put("humidity", humidity);
        values.put("pressure", pressureString);
        values.put("cloudiness", cloudiness);
        values.put("sunrise", sunrise*1000);
        values.put("sunset", sunset*1000);

        getWritableDatabase().insert("daily", null, values);

    }

    /**
     * Uses the same scaling as insertDaily, applied to hora; the hourly table has no first column.
     */
    public void insertHourly(long hora, String icon, double temperature, long idCurrently, String sumary, String windSpeed,
                             String humidity, String pressureString, double cloudiness, long sunrise, long sunset) {

        ContentValues values = new ContentValues();
        values.put("hora", hora*1000);
        values.put("icon", icon);
        values.put("temperature", temperature);
        values.put("id_currently", idCurrently);
        values.put("sumary", sumary);
        values.put("windspeed", windSpeed);
        values.put("humidity", humidity);
        values.put("pressure", pressureString);
        values.put("cloudiness", cloudiness);
        values.put("sunrise", sunrise*1000);
        values.put("sunset", sunset*1000);

        getWritableDatabase().insert("hourly", null, values);

    }

    /**
     * Overwrites every column except _id and first, so a location's first flag survives updates.
     * The row is matched by id, and an unknown id changes nothing.
     */
    public void updateCurrently(long id, String weatherdata, String localization,
                                double latitude, double longitude, String icon,
                                double temperature, String sumary, String windspeed,
                                double windbearing, String humidity, double apparentTemperature,
                                String pressure, String precipintensity, String precipprobability,
                                long time, int estado, String preciptype, long sunrise, long sunset, double cloudiness) {
        ContentValues values = new ContentValues();
        values.put("weatherdata", weatherdata);
        values.put("localization", localization);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("icon", icon);
        values.put("temperature", temperature);
        values.put("sumary", sumary);
        values.put("windspeed", windspeed);
        values.put("windbearing", windbearing);
        values.put("humidity", humidity);
        values.put("apparentTemperature", apparentTemperature);
        values.put("pressure", pressure);
        values.put("precipintensity", precipintensity);
        values.put("precipprobability", precipprobability);
        values.put("time", time*1000);
        values.put("estado", estado);
        values.put("preciptype", preciptype);
        values.put("sunrise", sunrise*1000);
        values.put("sunset", sunset*1000);
        values.put("cloudiness", cloudiness);

        getWritableDatabase().update("currently", values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * All rows go in one transaction. If any insert throws, setTransactionSuccessful is skipped
     * and endTransaction rolls back the whole batch. An empty list commits nothing.
     */
    public void insertHourlyBatch(List<ForecastItem> data, long idCurrently) {
        SQLiteDatabase db = getWritableDatabase();

        DatabaseUtils.InsertHelper helper =  new DatabaseUtils.InsertHelper(db, "hourly");

        try {
            // Disk syncing and locking are relaxed only for the batch. The finally block restores
            // synchronous=NORMAL and locking even when an insert throws.
            db.execSQL("PRAGMA synchronous=OFF");
            db.setLockingEnabled(false);
            db.beginTransaction();

            for (int i = 0; i < data.size(); i++) {
                helper.prepareForInsert();
                // The 1000L operand makes the product a long even if the getter returns int, where
                // 1,500,000,000 × 1000 would overflow.
                helper.bind(helper.getColumnIndex("hora"), data.get(i).getTime()*1000L);
                helper.bind(helper.getColumnIndex("icon"), data.get(i).getIcon());
                helper.bind(helper.getColumnIndex("temperature"), data.get(i).getTemperature());
                helper.bind(helper.getColumnIndex("id_currently"), idCurrently);
                helper.bind(helper.getColumnIndex("sumary"), data.get(i).getSummary());
                helper.bind(helper.getColumnIndex("windspeed"), data.get(i).getWindSpeed());
                helper.bind(helper.getColumnIndex("humidity"), data.get(i).getHumidity());
                helper.bind(helper.getColumnIndex("pressure"), data.get(i).getPressure());
                helper.bind(helper.getColumnIndex("cloudiness"), data.get(i).getCloudiness());
                helper.bind(helper.getColumnIndex("sunrise"), data.get(i).getSunrise()*1000L);
                helper.bind(helper.getColumnIndex("sunset"), data.get(i).getSunset()*1000L);

                helper.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.setLockingEnabled(true);
            db.execSQL("PRAGMA synchronous=NORMAL");
            helper.close();
        }
    }

    public Cursor queryCurrentlyByEstado(int estado) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select * from currently where estado=" + estado;

        return db.rawQuery(sql, null);
    }

    public Cursor queryHourlyByCurrentId(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select * from hourly where id_currently=" + id;
        return db.rawQuery(sql, null);
    }

    /**
     * Writes a daily forecast list the same way insertHourlyBatch writes hourly rows, into the
     * daily table.
     */
    public void insertDailyBatch(List<ForecastItem> data, long idCurrently) {
        SQLiteDatabase db = getWritableDatabase();

        DatabaseUtils.InsertHelper helper =  new DatabaseUtils.InsertHelper(db, "daily");

        try {
            db.execSQL("PRAGMA synchronous=OFF");
            db.setLockingEnabled(false);
            db.beginTransaction();

            for (int i = 0; i < data.size(); i++) {
                helper.prepareForInsert();
                helper.bind(helper.getColumnIndex("time"), data.get(i).getTime()*1000L);
                helper.bind(helper.getColumnIndex("icon"), data.get(i).getIcon());
                // temperaturemin takes the item's getTemperature value and temperaturemax takes
                // its getTemperatureMax value.
                helper.bind(helper.getColumnIndex("temperaturemin"), data.get(i).getTemperature());
                helper.bind(helper.getColumnIndex("temperaturemax"), data.get(i).getTemperatureMax());
                helper.bind(helper.getColumnIndex("id_currently"), idCurrently);
                // Only the item at index 1, the second in the list, is flagged first, so a
                // one-item list has no flagged row.
                helper.bind(helper.getColumnIndex("first"), (i == 1 ? 1 : 0));
                helper.bind(helper.getColumnIndex("sumary"), data.get(i).getSummary());
                helper.bind(helper.getColumnIndex("windspeed"), data.get(i).getWindSpeed());
                helper.bind(helper.getColumnIndex("humidity"), data.get(i).getHumidity());
                helper.bind(helper.getColumnIndex("pressure"), data.get(i).getPressure());
                helper.bind(helper.getColumnIndex("cloudiness"), data.get(i).getCloudiness());
                helper.bind(helper.getColumnIndex("sunrise"), data.get(i).getSunrise()*1000L);
                helper.bind(helper.getColumnIndex("sunset"), data.get(i).getSunset()*1000L);

                helper.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.setLockingEnabled(true);
            db.execSQL("PRAGMA synchronous=NORMAL");
            helper.close();
        }
    }

    public Cursor queryDailyByCurrentId(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select * from daily where id_currently=" + id;

        return db.rawQuery(sql, null);
    }

    /**
     * Removes only the location row. Its hourly and daily rows stay unless they are first deleted
     * by id_currently, as the adapter does.
     */
    public void deleteCurrently(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("currently", "_id=" + id, null);
    }

    public void deleteHourlyByCurrentId(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("hourly", "id_currently=" + id, null);
    }

    public void deleteDailyByCurrentId(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("daily", "id_currently=" + id, null);
    }

    /**
     * Runs only when the database file is first created. Times are integer columns, while display
     * values such as windspeed, humidity and pressure are text.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE currently(" +
                "_id integer primary key autoincrement, " +
                "weatherdata text, " +
                "localization text, " +
                "latitude real, " +
                "longitude real, " +
                "icon text, " +
                "temperature real, " +
                "sumary text, " +
                "windspeed text, " +
                "windbearing real, " +
                "humidity text, " +
                "apparentTemperature real, " +
                "pressure text, " +
                "precipintensity text, " +
                "precipprobability text, " +
                "time integer, " +
                "estado integer, " +
                "first integer, " +
                "preciptype text, " +
                "sunrise integer, " +
                "sunset integer, " +
                "cloudiness real" + ")";
        db.execSQL(sql);

        // id_currently holds the _id of the owning currently row; no foreign key enforces this.
        sql = "CREATE TABLE hourly(" +
                "_id integer primary key autoincrement, " +
                "hora integer, " +
                "icon text, "  +
                "temperature real, "  +
                "id_currently integer, "  +
                "sumary text, " +
                "windspeed text, " +
                "humidity text, " +
                "pressure text, " +
                "cloudiness real, " +
                "sunrise integer, " +
                "sunset integer" + ")";
        db.execSQL(sql);

        sql = "CREATE TABLE daily(" +
                "_id integer primary key autoincrement, " +
                "time integer, " +
                "icon text, "  +
                "temperaturemin real, "  +
                "temperaturemax real, "  +
                "id_currently integer, "  +
                "first integer, "  +
                "sumary text, " +
                "windspeed text, " +
                "humidity text, " +
                "pressure text, " +
                "cloudiness real, " +
                "sunrise integer, " +
                "sunset integer" + ")";
        db.execSQL(sql);
    }

    /**
     * Every upgrade drops all three tables and recreates them empty, so stored locations and
     * forecasts are lost rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS currently");
        db.execSQL("DROP TABLE IF EXISTS hourly");
        db.execSQL("DROP TABLE IF EXISTS daily");
        onCreate(db);
    }
}
