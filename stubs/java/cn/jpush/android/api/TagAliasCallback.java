// Stand-in for the outside JPush library (cn.jpush.android), written from its callers in this app.
package cn.jpush.android.api;

import java.util.Set;

/** Told the result of JPushInterface.setAlias; code 0 means success. */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
