/*
 * Defines and migrates the local SQLite schema: shop, beacon, action, mapping,
 * notification-history, event and news tables. Every caller shares one helper through getInstance,
 * and SQLiteOpenHelper decides which callback runs by comparing the stored version with
 * DB_VERSION. A new database gets onCreate, which replays every schema step from 1 to 6 in order.
 * An older database gets onUpgrade, which replays only the steps above its stored version. Each
 * step builds on the tables left by the steps before it, so the steps must always run in ascending
 * order.
 */
package jp.synevia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBのヘルパー関連を行うクラス
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
    /** Singleton instance */
    private static DatabaseOpenHelper instance = null;

    /** DBバージョン */
    private static final int DB_VERSION = 6;

    /** DB名 */
    private static final String DB_NAME = "masterdata";

    /** テーブル名:店舗マスタ */
    public static final String TABLE_NAME_SHOP = String.format("t_%s_t_td_shp_shop", "10004");
    /** テーブル名:ロケーションマスタ */
    public static final String TABLE_NAME_BEACON = String.format("t_%s_t_td_bcn_beacon", "10004");
    /** テーブル名:店舗アクションマスタ */
    public static final String TABLE_NAME_SHOP_ACTION = String.format("t_%s_t_td_shp_shop_action", "10004");
    /** テーブル名:ロケーションアクション */
    public static final String TABLE_NAME_BEACON_ACTION = String.format("t_%s_t_td_bcn_beacon_action", "10004");
    /** テーブル名:ロケーション・店舗マッピングマスタ */
    public static final String TABLE_NAME_BEACON_SHOP = String.format("t_%s_t_td_bcn_beacon_shop", "10004");
    /** テーブル名:ロケーション通知履歴 */
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS = String.format("t_%s_t_tt_bcn_beacon_notification_his",
            "10004");
    /** テーブル名:ロケーション通知実績（FIL用） */
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL = "t_beacon_notification_his_trans_fil";
    /** テーブル名:イベントマスタ **/
    public static final String TABLE_NAME_EVENT = String.format("t_%s_t_td_evt_event", "10004");
    /** テーブル名:ニュースマスタ */
    public static final String TABLE_NAME_NEWS = String.format("t_%s_t_td_nws_news", "10004");

    /**
     * Singletonインスタンスを取得する
     * @param context	コンテキスト
     * @return	DatabaseOpenHelperインスタンス
     */
    public static synchronized DatabaseOpenHelper getInstance(Context context) {
        // The instance is created lazily on first use, and the method is synchronized so
        // concurrent first calls cannot build two helpers. Any later context argument is ignored
        // because the first one is kept.
        if (instance == null) {
            instance = new DatabaseOpenHelper(context);
        }

        return instance;
    }

    /**
     * コンストラクタ
     * @param context
     *            コンテキスト
     */
    public DatabaseOpenHelper(Context context) {
        // A null cursor factory selects the default cursors. Raising DB_VERSION is what makes
        // SQLiteOpenHelper call onUpgrade on existing installs.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /*
    * (非 Javadoc)
    *
    * @see
    * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.
    * sqlite.SQLiteDatabase
    * )
    */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // All six steps share one transaction, so a failure in any statement leaves no partly
        // created schema behind.
        db.beginTransaction();
        try {
            // DB作成処理
            updateDbVersion1(db);
            // Creation replays the same migration steps as onUpgrade rather than a separate final
            // schema, so both paths always produce identical tables.
            updateDbVersion2(db);
            updateDbVersion3(db);
            updateDbVersion4(db);
            updateDbVersion5(db);
            updateDbVersion6(db);

            // If an execSQL call throws, this line is skipped, and endTransaction then rolls back
            // every statement in the block.
            db.setTransactionSuccessful();
        } finally {
            // Runs even on an exception, which is needed to release the transaction. Without
            // setTransactionSuccessful the work is discarded.
            db.endTransaction();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.
     * sqlite. SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ここでDBバージョンアップ処理を行う
        if (oldVersion < newVersion) {
            // The guard means a downgrade or an equal version runs nothing here. The migrations
            // run as one transaction, so a failed step keeps the old schema intact.
            db.beginTransaction();
            try {

                // DBバージョンアップ処理
                if (oldVersion < 2) {
                    // Step 1 is never replayed here, because SQLiteOpenHelper only calls onUpgrade
                    // when a database already exists, so the base tables are assumed present.
                    // Example: a stored version of 3 skips steps 2 and 3 and runs 4, 5 and 6 in
                    // that order.
                    updateDbVersion2(db);
                }
                if (oldVersion < 3) {
                    updateDbVersion3(db);
                }
                if (oldVersion < 4) {
                    updateDbVersion4(db);
                }
                if (oldVersion < 5) {
                    updateDbVersion5(db);
                }
                // Each step alters or creates tables, and running it twice would fail on a
                // duplicate column or an existing table. The strict oldVersion checks ensure each
                // step runs at most once per database.
                if (oldVersion < 6) {
                    updateDbVersion6(db);
                }
                // The installed version is recorded only after this method returns without an
                // exception, so a failed upgrade is retried on the next open.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * バージョン1のDBを作成する。
     *
     * @param db
     *            DBオブジェクト
     */
    private void updateDbVersion1(SQLiteDatabase db) {
        // 店舗マスタ
        StringBuilder createSql = new StringBuilder();
        // The table name is put into the SQL with String.format, so it comes only from the class
        // constants and never from outside input.
        createSql.append(String.format("create table %s (", TABLE_NAME_SHOP));
        createSql.append("shop_id integer unique not null,");
        createSql.append("latitude text,");               // 緯度
        createSql.append("longitude text,");              // 経度
        createSql.append("update_datetime text not null,");
        createSql.append("delete_datetime text,");
        // SQLite has no real boolean type, so this column is stored as an integer. Rows inserted
        // without it start as 0.
        createSql.append("delete_flg boolean not null default 0");
        createSql.append(");");
        db.execSQL(createSql.toString());

        // ロケーションマスタ
        createSql = new StringBuilder();
        createSql.append(String.format("create table %s (", TABLE_NAME_BEACON));
        createSql.append("beacon_id integer unique not null,");
        createSql.append("proximity_uuid text not null,");
        createSql.append("major_val integer not null,");
        createSql.append("minor_val integer not null,");
        createSql.append("update_datetime text not null,");
        createSql.append("delete_datetime text,");
        createSql.append("delete_flg boolean not null default 0");
        createSql.append(");");
        db.execSQL(createSql.toString());

        // 店舗アクションマスタ
        createSql = new StringBuilder();
        createSql.append(String.format("create table %s (", TABLE_NAME_SHOP_ACTION));
        createSql.append("shop_action_id integer unique not null,");
        createSql.append("shop_id integer not null,");
        createSql.append("control_id integer not null,");
        createSql.append("action_id integer not null,");
        createSql.append("control_val integer default 0,");
        createSql.append("update_datetime text not null,");
        createSql.append("delete_datetime text,");
        createSql.append("delete_flg boolean not null default 0");
        createSql.append(");");
        db.execSQL(createSql.toString());

        // ロケーションアクションマスタ
        createSql = new StringBuilder();
        createSql.append(String.format("create table %s (", TABLE_NAME_BEACON_ACTION));
        createSql.append("beacon_action_id integer unique not null,");
        createSql.append("beacon_id integer not null,");
        createSql.append("control_id integer not null,");
        createSql.append("action_id integer not null,");
        createSql.append("control_val integer default 0,");
        createSql.append("update_datetime text not null,");
        createSql.append("delete_datetime text,");
        createSql.append("delete_flg boolean not null default 0");
        createSql.append(");");
        db.execSQL(createSql.toString());

        // ロケーション・店舗マッピングマスタ
        createSql = new StringBuilder();
        createSql.append(String.format("create table %s (", TABLE_NAME_BEACON_SHOP));
        createSql.append("beacon_shop_id integer unique not null,");
        createSql.append("beacon_id integer not null,");
        createSql.append("shop_id integer not null,");
        createSql.append("update_datetime text not null,");
        createSql.append("delete_datetime text,");
        createSql.append("delete_flg boolean not null default 0");
        createSql.append(");");
        db.execSQL(createSql.toString());

        // ロケーション通知履歴
        createSql = new StringBuilder();
        createSql.append(String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS));
        // Unlike the master tables, the history id and the beacon and shop ids may be null here;
        // only member_id and delete_flg are required.
        createSql.append("beacon_notification_id integer unique,");
        createSql.append("beacon_id integer,");
        createSql.append("shop_id integer,");
        createSql.append("member_id integer not null,");
        createSql.append("notification_datetime text,");
        createSql.append("delete_datetime text,");
        createSql.append("delete_flg boolean not null default 0");
        createSql.append(");");
        db.execSQL(createSql.toString());

        // ロケーション通知実績テーブル
        createSql = new StringBuilder();
        // This table has no unique key, so identical rows can be inserted more than once.
        createSql.append(String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
        createSql.append("beacon_id integer,");
        createSql.append("shop_id integer,");
        createSql.append("member_id integer not null,");
        createSql.append("update_datetime text not null");
        createSql.append(");");
        db.execSQL(createSql.toString());
    }

    /**
     * バージョン2のDBを作成する。<br/>
     * ロケーション通知履歴・通知実績にコントロール、アクションカラムを追加する
     *
     * @param db
     *            DBオブジェクト
     */
    private void updateDbVersion2(SQLiteDatabase db) {
        // SQLite rejects adding a NOT NULL column without a non-null default. The defaults of 1
        // and 0 therefore also fill the new columns of every existing row.
        db.execSQL(String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS)
                + " add control_id integer not null default 1");
        db.execSQL(String.format("alter table %s add action_id integer not null default 0",
                TABLE_NAME_BEACON_NOTIFICATION_HIS));
        // The same two columns with the same defaults are added to the second table, keeping the
        // two notification tables aligned for reads that use either one.
        db.execSQL(String.format("alter table %s add control_id integer not null default 1",
                TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
        db.execSQL(String.format("alter table %s add action_id integer not null default 0",
                TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
    }

    /**
     * バージョン3のDBを作成する。<br/>
     * 以下のテーブルを作成する。<br/>
     * - イベントマスタ<br/>
     * - ニュースマスタ<br/>
     *
     * @param db
     *            DBオブジェクト
     */
    private void updateDbVersion3(SQLiteDatabase db) {
        StringBuilder createSql = new StringBuilder();

        // イベントマスタ
        createSql.append(String.format("create table %s (", TABLE_NAME_EVENT));
        // These columns carry no NOT NULL constraint, so rows may lack ids or dates. The unique
        // constraint still rejects a repeated non-null id.
        createSql.append("event_id integer unique,");     // イベント情報ID
        createSql.append("period_start text,");           // 有効期間開始日
        createSql.append("period_end text");              // 有効期間終了日
        createSql.append(");");
        db.execSQL(createSql.toString());

        // ニュースマスタ
        createSql = new StringBuilder();
        createSql.append(String.format("create table %s (", TABLE_NAME_NEWS));
        createSql.append("news_id integer unique,");      // ニュース情報ID
        createSql.append("period_start text,");           // 有効期間開始日
        createSql.append("period_end text");              // 有効期間終了日
        createSql.append(");");
        db.execSQL(createSql.toString());
    }

    /**
     * バージョン4のDBを作成する。<br/>
     * 以下のテーブルにカラムを追加する。<br/>
     * - イベントマスタのマイページ非表示フラグを追加<br/>
     *
     * @param db
     *            DBオブジェクト
     */
    private void updateDbVersion4(SQLiteDatabase db) {
        StringBuilder alterSql = new StringBuilder();
        alterSql.append(String.format("alter table %s", TABLE_NAME_EVENT));
        // The default of 0 fills this flag for events stored before version 4, and it satisfies
        // the SQLite rule for adding a NOT NULL column.
        alterSql.append(" add mypage_non_disp_flg integer not null default 0");  // マイページ非表示フラグ
        db.execSQL(alterSql.toString());
    }

    /**
     * バージョン5のDBを作成する。<br/>
     * 以下のテーブルにカラムを追加する。<br/>
     * - 店舗マスタにbrand_idsカラムを追加する。<br/>
     *
     * @param db
     *            DBオブジェクト
     */
    private void updateDbVersion5(SQLiteDatabase db) {
        StringBuilder alterSql = new StringBuilder();
        alterSql.append(String.format("alter table %s", TABLE_NAME_SHOP));
        // The new column is nullable and has no default, so existing shop rows read it as null
        // until they are rewritten.
        alterSql.append(" add brand_ids text");
        db.execSQL(alterSql.toString());
    }

    /**
     * バージョン6のDBを作成する。<br/>
     * 以下のテーブルにカラムを追加する。<br/>
     * - ロケーションアクションマスタにpurchase_item_cdカラムを追加する。<br/>
     *
     * @param db
     *            DBオブジェクト
     */
    private void updateDbVersion6(SQLiteDatabase db) {
        StringBuilder alterSql = new StringBuilder();
        alterSql.append(String.format("alter table %s", TABLE_NAME_BEACON_ACTION));
        // Like step 5, the column is nullable, so beacon action rows stored before version 6 hold
        // null in it.
        alterSql.append(" add purchase_item_cd text");
        db.execSQL(alterSql.toString());
    }
}
