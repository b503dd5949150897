/*
 * Reads and writes WarningInfo rows through ORMLite. insertMessage finds stored alerts by
 * generatedId. getWarning and getSraechCount share one keyword scheme: two keywords return every
 * row, three map to a fixed sensor type value, and any other text becomes a substring match on
 * name. The count method runs the same queries as the list method and returns the size of the
 * result, so the two agree only while their branches match.
 */
package com.evbedor.anfang.db.dao;

import com.evbedor.anfang.data.WarningInfo;
import com.evbedor.anfang.db.DatabaseAnFang;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WarningInfoDao extends BaseDaoImpl<WarningInfo, Integer> {
    /**
     * Takes its connection from the helper's connection source; the second constructor accepts a
     * source and entity class directly.
     */
    public WarningInfoDao(DatabaseAnFang helper) throws SQLException {
		super(helper.getConnectionSource(), WarningInfo.class);
	}

    public WarningInfoDao(ConnectionSource connectionSource, Class<WarningInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    /**
     * 将已产生的预警信息,保存在本地数据库
     *
     */
    public void insertMessage(WarningInfo messageInfo) throws SQLException {
        // Looks for a stored row whose generatedId equals the incoming record's and keeps only the
        // first match.
        QueryBuilder<WarningInfo, Integer> queryBuilder = queryBuilder();
        Where<WarningInfo, Integer> where = queryBuilder.where();
        where.eq("generatedId", messageInfo.getGeneratedId());
        WarningInfo info = queryForFirst(queryBuilder.prepare());
        if (info != null) {
            // A matching row is overwritten with the new record's fields. Only an unmatched
            // record goes to createOrUpdate.
            update(messageInfo);
        } else {
            createOrUpdate(messageInfo);

        }
    }

    /**
     * Returns a new list copied from the query result; keyword must be non-null, since every
     * branch begins with keyword.equals.
     */
    public List<WarningInfo> getWarning(String keyword) throws SQLException {
        List<WarningInfo> list = new ArrayList<WarningInfo>();

        // Either of these two keywords skips filtering and returns every row in the table.
        if (keyword.equals("传感器类型") || keyword.equals("全部")) {
            List<WarningInfo> info = queryForAll();
            for (int i = 0; i < info.size(); i++) {
                list.add(info.get(i));
            }
        } else if (keyword.equals("剩余电流")) {
            QueryBuilder<WarningInfo, Integer> queryBuilder = queryBuilder();
            // With no % wildcard, the pattern only matches a type value that is exactly
            // ResidualCurrent, and the next two branches work the same way.
            queryBuilder.where().like("type", "ResidualCurrent");

            List<WarningInfo> info = query(queryBuilder.prepare());
            for (int i = 0; i < info.size(); i++) {
                list.add(info.get(i));
            }
        } else if (keyword.equals("电流")) {
            QueryBuilder<WarningInfo, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().like("type", "CableCurrent");

            List<WarningInfo> info = query(queryBuilder.prepare());
            for (int i = 0; i < info.size(); i++) {
                list.add(info.get(i));
            }
        } else if (keyword.equals("温度")) {
            QueryBuilder<WarningInfo, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().like("type", "CableTemperature");

            List<WarningInfo> info = query(queryBuilder.prepare());
            for (int i = 0; i < info.size(); i++) {
                list.add(info.get(i));
            }
        } else {
            // Any other keyword is wrapped as %keyword%, so a name containing it anywhere matches;
            // a % or _ typed inside keyword still acts as a wildcard.
            QueryBuilder<WarningInfo, Integer> queryBuilder = queryBuilder();
            Where<WarningInfo, Integer> where = queryBuilder.where();
            where.like("name", "%" + keyword + "%"); //模糊查询
            List<WarningInfo> info = query(queryBuilder.prepare());
            for (int i = 0; i < info.size(); i++) {
                list.add(info.get(i));
            }
        }

        return list;
    }

    /**
     * 按关键字获取告警消息的条数
     */
    public int getSraechCount(String keyword) throws SQLException {
        // The where clause is created before branching; the first branch never adds a condition to
        // it and counts all rows instead.
        QueryBuilder<WarningInfo, Integer> queryBuilder = queryBuilder();
        Where<WarningInfo, Integer> where = queryBuilder.where();
        int count;
        if (keyword.equals("传感器类型") || keyword.equals("全部")) {
            // Each branch counts by loading every matching row and taking the list size, not by
            // running a COUNT query.
            List<WarningInfo> info = queryForAll();
            count = info.size();
        } else if (keyword.equals("剩余电流")) {
            where.like("type", "ResidualCurrent");
            List<WarningInfo> info = query(queryBuilder.prepare());
            count = info.size();
        } else if (keyword.equals("电流")) {
            where.like("type", "CableCurrent");
            List<WarningInfo> info = query(queryBuilder.prepare());
            count = info.size();
        } else if (keyword.equals("温度")) {
            where.like("type", "CableTemperature");
            List<WarningInfo> info = query(queryBuilder.prepare());
            count = info.size();
        } else {
            where.like("name", "%" + keyword + "%"); //模糊查询
            List<WarningInfo> info = query(queryBuilder.prepare());
            count = info.size();
        }
        return count;
    }

}
