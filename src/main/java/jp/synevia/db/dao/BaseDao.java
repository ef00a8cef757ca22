/*
 * Shared query and conversion code for the table DAOs. Subclasses supply the table name, whether
 * the table has a delete_flg column, and toEntity. find and findFirst build the query, filter out
 * logically deleted rows when asked, and map each cursor row to an entity. The static getters read
 * columns by name, and dates are kept as text in DATE_FORMAT in both directions.
 */
package jp.synevia.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAOの共通処理
 *
 * @param <T> エンティティ
 */
public abstract class BaseDao<T> {
    /** 日時の保存形式 */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected SQLiteDatabase mDb;

    protected String mTable;

    /** テーブルにdelete_flgがあるか */
    private boolean mHasDeleteFlg;

    /** 論理削除済み（delete_flg=1）の行を検索から除くか */
    private boolean mSoftDelete = true;

    protected BaseDao(SQLiteDatabase db, String table, boolean hasDeleteFlg) {
        mDb = db;
        mTable = table;
        mHasDeleteFlg = hasDeleteFlg;
    }

    public void setSoftDelete(boolean softDelete) {
        mSoftDelete = softDelete;
    }

    /**
     * カーソルの現在行をエンティティにする
     */
    protected abstract T toEntity(Cursor cursor);

    protected List<T> find(String selection, String[] selectionArgs, String orderBy, String limit) {
        if (mHasDeleteFlg && mSoftDelete) {
            // The parentheses keep an OR in the caller's selection from escaping the filter:
            // "shop_id = ?" becomes "(shop_id = ?) and delete_flg = 0".
            selection = (selection == null) ? "delete_flg = 0" : "(" + selection + ") and delete_flg = 0";
        }
        List<T> list = new ArrayList<T>();
        Cursor cursor = mDb.query(mTable, null, selection, selectionArgs, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(toEntity(cursor));
            }
        } finally {
            // The cursor is closed even when toEntity throws.
            cursor.close();
        }
        return list;
    }

    protected T findFirst(String selection, String[] selectionArgs, String orderBy) {
        // The limit of "1" returns at most one row; no match gives null.
        List<T> list = find(selection, selectionArgs, orderBy, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 1行登録する（同じIDの行があれば置き換える）
     */
    public void replace(ContentValues values) {
        // On a primary key or unique conflict, SQLite deletes the old row and inserts this one.
        mDb.insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    protected void insert(ContentValues values) {
        mDb.insert(mTable, null, values);
    }

    protected static int getInt(Cursor cursor, String column) {
        // Throws IllegalArgumentException when the column is absent; a NULL value reads as 0.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    protected static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // Unlike getInt, this keeps NULL as null.
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    protected static boolean getBoolean(Cursor cursor, String column) {
        return getInt(cursor, column) != 0;
    }

    protected static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    protected static Double getDouble(Cursor cursor, String column) {
        String value = getString(cursor, column);
        // Null or empty text gives null; non-numeric text throws NumberFormatException.
        return (value == null || value.isEmpty()) ? null : Double.valueOf(value);
    }

    protected static Date getDate(Cursor cursor, String column) {
        String value = getString(cursor, column);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
            // uses the device's default time zone, as format does, so values round-trip.
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            // Text that cannot be parsed is treated the same as a missing date.
            return null;
        }
    }

    protected static String format(Date date) {
        return (date == null) ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
