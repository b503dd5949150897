/*
 * Holder for the entity and organisation ids and names carried in a push message's extras. It has
 * no setters, so the values come from outside this class and are null until then.
 */
package com.evbedor.anfang.jpush;

/**
 * 推送消息附加字段(cn.jpush.android.EXTRA)
 */
public class extras {
    private String entity_id;
    private String entity_name;
    private String org_id;
    private String org_name;

    public String getEntity_id() {
        return entity_id;
    }

    public String getEntity_name() {
        return entity_name;
    }

    public String getOrg_id() {
        return org_id;
    }

    public String getOrg_name() {
        return org_name;
    }
}
