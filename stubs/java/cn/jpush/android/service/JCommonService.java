// Stand-in for the outside JPush library (cn.jpush.android), written from its callers in this app.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The push core's user service; the stand-in keeps no connection, so it binds nothing. */
public class JCommonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
