/*
 * Defines the SQLite tables that hold saved state keyed by appId and userId: widget values, widget
 * attributes, variables and the layout stack. createTables builds all four in a new database, and
 * upgradeTables builds the same four in databases old enough to lack them.
 */
package app.database.schema;

import android.database.sqlite.SQLiteDatabase;

public abstract class SchemaTables {
    /**
     * Every column is text, stackIndex included, and no table has a key or unique constraint. The
     * stores must therefore query before inserting, or clear before rewriting.
     */
    public static void createTables(SQLiteDatabase database) {
        database.execSQL("create table Widgets(appId text not null,userId text not null,layoutId text not null,widgetId text not null,value text);");
        database.execSQL("create table WidgetAttributes(appId text not null,userId text not null,layoutId text not null,widgetId text not null,attribute text not null,value text);");
        database.execSQL("create table Variables(appId text not null,userId text not null,variableId text not null,value text);");
        database.execSQL("create table Stack(appId text not null,userId text not null,stackIndex text not null,layoutId text not null);");
    }

    public static void upgradeTables(SQLiteDatabase database, int oldVersion, int newVersion) {
        // An upgrade from version 6 or older creates these tables. A later old version already has
        // them.
        if (oldVersion <= 6) {
            // Plain create table throws if the table already exists, so these statements depend on
            // the version guard above.
            database.execSQL("create table Widgets(appId text not null,userId text not null,layoutId text not null,widgetId text not null,value text);");
            database.execSQL("create table WidgetAttributes(appId text not null,userId text not null,layoutId text not null,widgetId text not null,attribute text not null,value text);");
            database.execSQL("create table Variables(appId text not null,userId text not null,variableId text not null,value text);");
            database.execSQL("create table Stack(appId text not null,userId text not null,stackIndex text not null,layoutId text not null);");
        }
    }
}
