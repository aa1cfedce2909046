/*
 * Creates the users and applicationNames tables when the database is first built, and adds
 * applicationNames when upgrading a database from schema version 1.
 */
package app.database.schema;

import android.database.sqlite.SQLiteDatabase;

	/** 
	 * Class containing the database schema and schema upgrade scripts
	 * 
	 */
	public abstract class DatabaseSchema {
		
		public static void createSchema(SQLiteDatabase db)
		{
			db.execSQL("create table users(userId INTEGER PRIMARY KEY,userName text not null,p text,n text,ssoUser text,agUser text);");
			db.execSQL("create table applicationNames(appId text NOT NULL,languageCode text NOT NULL,value text NOT NULL);");
		}


		public static void upgradeSchema(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Only version 1 gets the new table; any other old version runs nothing, and
			// newVersion is never read.
			if (oldVersion == 1) {
				database.execSQL("create table applicationNames(appId text NOT NULL,languageCode text NOT NULL,value text NOT NULL);");
			}
		}

	}
