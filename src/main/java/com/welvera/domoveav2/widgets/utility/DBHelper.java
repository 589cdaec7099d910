/*
 * SQLite access for the widget database. Its one table keeps a title, a JSON text and a serial,
 * and the serial must be present and unique. onCreate builds the table, and onUpgrade drops it,
 * discarding every stored row, before rebuilding it. getAllJson reads all rows in serial order and
 * parses each json_data into a JSONObject. A row whose text cannot be parsed is skipped, so the
 * result can be shorter than the table.
 */
package com.welvera.domoveav2.widgets.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {
        public static final String CONTACTS_COLUMN_JSON_DATA = "json_data";
        public static final String DATABASE_NAME = "domovea.db";
        public static final String CONTACTS_TABLE_NAME = "tbl_widgets";


        public DBHelper(Context context){
            // Schema version 1. Raising it runs onUpgrade, which deletes the table and its data.
            super(context, DATABASE_NAME ,null,1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // A second insert with an existing serial fails the UNIQUE constraint. title and
            // json_data have no constraints and may be null.
            db.execSQL(
                    "CREATE TABLE  IF NOT EXISTS " + CONTACTS_TABLE_NAME +
                            " (id INTEGER PRIMARY KEY AUTOINCREMENT, title text,json_data text,serial TEXT NOT NULL UNIQUE)"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME);
            onCreate(db);
        }

         public JSONArray getAllJson()
        {
            JSONArray jsonArr = new JSONArray();



            SQLiteDatabase db = this.getReadableDatabase();

            // serial is TEXT, so rows sort by string comparison: "10" comes before "9".
            Cursor cursor=db.rawQuery("select * from " +CONTACTS_TABLE_NAME + " ORDER by serial ASC", null);
            cursor.moveToFirst();
            // On an empty table the cursor is already after the last row, so the loop never runs
            // and an empty array is returned.
            while(cursor.isAfterLast()==false){
                try {

                    String jsonData=cursor.getString(cursor.getColumnIndex(
                            CONTACTS_COLUMN_JSON_DATA));
                    // Any exception from this row, such as unparseable or null text, is caught,
                    // and the loop moves on to the next row.
                    jsonArr.put(new JSONObject(jsonData));

                }catch (Exception e){
                    e.printStackTrace();
                }

                cursor.moveToNext();
            }
            cursor.close();
            return jsonArr;
        }

}
