/*
 * SQLite helper over the file anfang.db at schema version 1, built on ORMLite. On the first open,
 * Android calls onCreate, which creates both entity tables. A failure is rethrown unchecked, so
 * opening the database fails and SQLiteOpenHelper's transaction around onCreate is not committed.
 */
package com.evbedor.anfang.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evbedor.anfang.data.WarningInfo;
import com.evbedor.anfang.data.WarningSaveInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 本地数据库: 报警缓存(WarningInfo)和用户保存的报警(WarningSaveInfo)
 */
public class DatabaseAnFang extends OrmLiteSqliteOpenHelper {

    public DatabaseAnFang(Context context) {
        super(context, "anfang.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, WarningInfo.class);
            TableUtils.createTable(connectionSource, WarningSaveInfo.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
