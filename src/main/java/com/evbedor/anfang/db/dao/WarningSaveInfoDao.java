/*
 * Stores and queries WarningSaveInfo alert records. insertMessage finds existing records by
 * content fields rather than by id. getSaveInfo and confirmation address a single row by
 * generatedId. The list, count and delete methods filter on the login user name from
 * AnFangApplication.mUserInfo, so that object must be set before any of them run.
 */
package com.evbedor.anfang.db.dao;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.data.WarningSaveInfo;
import com.evbedor.anfang.db.DatabaseAnFang;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WarningSaveInfoDao extends BaseDaoImpl<WarningSaveInfo, Integer> {
    public WarningSaveInfoDao(DatabaseAnFang helper) throws SQLException {
        super(helper.getConnectionSource(), WarningSaveInfo.class);
    }

    public WarningSaveInfoDao(ConnectionSource connectionSource, Class<WarningSaveInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * 通过id查找出警情
     */
    public WarningSaveInfo getSaveInfo(int generatedId) throws SQLException {
        // Returns the first row with this generatedId, or null when none exists.
        QueryBuilder<WarningSaveInfo, Integer> queryBuilder = queryBuilder();
        Where<WarningSaveInfo, Integer> where = queryBuilder.where();
        where.eq("generatedId", generatedId);
        return queryForFirst(queryBuilder.prepare());
    }

    /**
     * 不做处理,设置状态为"正常"
     *
     */
    public void confirmation(int generatedId) throws SQLException {
        QueryBuilder<WarningSaveInfo, Integer> queryBuilder = queryBuilder();
        Where<WarningSaveInfo, Integer> where = queryBuilder.where();
        where.eq("generatedId", generatedId);
        // The record must already exist; its num is set to "-1" and its state to 正常, and then the
        // row is written back.
        WarningSaveInfo info = queryForFirst(queryBuilder.prepare());
        info.setNum("-1");
        info.setState("正常");
        update(info);

    }


    /**
     * 将已产生的预警信息,保存在本地数据库
     *
     */
    public void insertMessage(WarningSaveInfo messageInfo) throws SQLException {
        QueryBuilder<WarningSaveInfo, Integer> queryBuilder = queryBuilder();
        Where<WarningSaveInfo, Integer> where = queryBuilder.where();
        WarningSaveInfo info;
        // Type "0" records are identified by location name and entity name, so a new one replaces
        // the stored record for that pair. Other types must also match org name and time, so each
        // distinct time adds a new row.
        if (messageInfo.getType().equals("0"))
        {
            where.eq("locationname", messageInfo.getLocationname());
            where.and();
            where.eq("entityName", messageInfo.getEntityName());
            info = queryForFirst(queryBuilder.prepare());
        } else {
            where.eq("orgName", messageInfo.getOrgName());
            where.and();
            where.eq("entityName", messageInfo.getEntityName());
            where.and();
            where.eq("time", messageInfo.getTime());
            info = queryForFirst(queryBuilder.prepare());

        }
        if (info == null) {
            create(messageInfo);
        } else {
            // Copying the stored id onto the incoming record makes update overwrite that row
            // instead of adding a duplicate.
            messageInfo.setGeneratedId(info.getGeneratedId());
            update(messageInfo);
        }
    }

    public void updateWarningState() {
    }

    /**
     * 返回当前用户的预警信息,可按位置模糊查询,按倒序排列
     *
     *
     */
    public List<WarningSaveInfo> getWarning(String keyword) throws SQLException {
        QueryBuilder<WarningSaveInfo, Integer> queryBuilder = queryBuilder();
        Where<WarningSaveInfo, Integer> where = queryBuilder.where();
        //根据userName查询
        where.eq("username", AnFangApplication.mUserInfo.getLoginUserName());

        // A null or empty keyword leaves only the user filter, which returns all of that user's
        // records.
        if (keyword != null && !keyword.equals("")) {
            where.and();
            where.like("locationname", "%" + keyword + "%"); //模糊查询
        }
        List<WarningSaveInfo> info = query(queryBuilder.prepare());
        List<WarningSaveInfo> list = new ArrayList<WarningSaveInfo>();
        // Walking backwards reverses the order the query returns; the query itself sets no ORDER
        // BY.
        for (int i = info.size() - 1; i >= 0; i--) {
            list.add(info.get(i));
        }
        return list;
    }

    /**
     * 点击清空所有
     *
     *
     */
    public void clearWarning() throws SQLException {
        DeleteBuilder<WarningSaveInfo, Integer> deleteBuilder = deleteBuilder();
        Where<WarningSaveInfo, Integer> where = deleteBuilder.where();
        where.eq("username", AnFangApplication.mUserInfo.getLoginUserName());
        delete(deleteBuilder.prepare());
    }

    /**
     * 清除选定的预警信息
     *
     *
     */
    public void clearSelectWarning(String delStr) throws SQLException {
        // delStr must begin with one separator, which substring(1) drops. For example, ",3,7"
        // gives the ids 3 and 7. Each id must parse as an int, or parseInt throws.
        String[] ids = delStr.substring(1).split(",");
        for (int i = 0; i < ids.length; i++) {
            DeleteBuilder<WarningSaveInfo, Integer> deleteBuilder = deleteBuilder();
            Where<WarningSaveInfo, Integer> where = deleteBuilder.where();
            where.eq("username", AnFangApplication.mUserInfo.getLoginUserName());
            where.and();
            where.eq("generatedId", Integer.parseInt(ids[i]));
            delete(deleteBuilder.prepare());
        }

    }

    /**
     * 获取告警消息的条数
     *
     * @return 告警消息的条数
     * @throws SQLException
     */
    public int getCount() throws SQLException {
        QueryBuilder<WarningSaveInfo, Integer> queryBuilder = queryBuilder();
        Where<WarningSaveInfo, Integer> where = queryBuilder.where();
        where.eq("username", AnFangApplication.mUserInfo.getLoginUserName());
        // Counts by loading the user's rows and taking the list size.
        List<WarningSaveInfo> info = query(queryBuilder.prepare());
        return info.size();
    }

}
