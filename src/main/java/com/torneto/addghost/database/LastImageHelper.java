/*
 * Opens a local SQLite database with one table, last_images, holding an integer key, two text path
 * columns and an integer date; any change of version drops and recreates that table.
 */
package com.torneto.addghost.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LastImageHelper extends SQLiteOpenHelper{
	

	private static final String DATABASENAME = "LastImage.db";
	private static final int DATABASEVERSION = 1;
	

	public LastImageHelper( Context context) {
        super(context, DATABASENAME, null, DATABASEVERSION);
    }


	@Override
	public void onCreate(SQLiteDatabase db) {
        final String CREATEQUERY = "CREATE TABLE last_images (" + 
								"_id INTEGER PRIMARY KEY," + 
								"paththb TEXT," + 
								"pathfile TEXT," + 
								"date INT" +
								" )";
        
        db.execSQL(CREATEQUERY);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        final String DELETEQUERY = "DROP TABLE IF EXISTS last_images";
        db.execSQL(DELETEQUERY);
        onCreate(db);
		
	}

	/**
	 * SQLiteOpenHelper's default downgrade throws, so delegating to onUpgrade resets the table
	 * instead, discarding its rows whether the version goes up or down.
	 */
	@Override
	public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion){
	    onUpgrade( db, oldVersion, newVersion);
	}
	

}
