/*
 * Stateless helpers used across the app: unit conversion, checks on the stored user-description
 * JSON, phone and email format checks, MD5 hex hashing, mapping server result codes to toasts and
 * session actions, and reading the app's version. The description checks and codeFlag read or
 * change the shared AnFangApplication.mUserInfo object.
 */
package com.evbedor.anfang.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.activity.LoginActivity;
import com.evbedor.anfang.data.UserDescription;

import java.security.MessageDigest;

public class CommonUtils {



    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static final int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values: at density
        // 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, so 21 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 判断是否是第一次登录
     * @param description
     * @return
     */
    public static final boolean isFirstLogin(String description) {
        // Defaults to true, so null or blank input, or a description without the flag, counts as a
        // first login; a malformed description is not caught here and its parse error reaches the
        // caller.
        boolean isFirstLogin = true;
        if (description != null && !"".equals(description.trim())) {

            Gson gson = new Gson();
            UserDescription userDescription = gson.fromJson(description,UserDescription.class);
            // Only an explicit false in the JSON turns the result to false; a missing flag leaves
            // it true.
            if (userDescription != null && userDescription.getIsFirstLogin() != null && !userDescription.getIsFirstLogin()) {
                isFirstLogin = false;
            }
        }
        return isFirstLogin;
    }

    /**
     * 判断是否已经接受EulaVersion
     * @param description
     * @return 尚未接受当前版本时返回true
     */
    public static final boolean isAcceptedEulaVersion(String description) {
        // The result means "not yet accepted": it starts true and is cleared only when the stored
        // version is non-zero and equals the current one, so stored 3 against current 3 gives
        // false, while stored 0 always gives true.
        boolean isAccptedEulaVersion = true;
        if (description != null && !"".equals(description.trim())) {

            Gson gson = new Gson();
            UserDescription userDescription = gson.fromJson(description,UserDescription.class);
            if (userDescription != null && userDescription.getAcceptedEulaVersion() != 0 && userDescription.getAcceptedEulaVersion() == AnFangApplication.mUserInfo.getEulaVersion()) {
                isAccptedEulaVersion = false;
            }
        }
        return isAccptedEulaVersion;
    }


    /**
     * 手机号验证
     *
     * @param  mobiles
     * @return 验证通过返回true
     */
    public static boolean isMobileNO(String mobiles) {
        if (TextUtils.isEmpty(mobiles)) {
            return false;
        } else {
            // matches() needs the whole string to fit: 11 digits starting with 1, with the next
            // two digits being 3, 5, 7 or 8 followed by any digit, or exactly 45 or 47, so
            // "13812345678" passes and "14612345678" fails.
            return mobiles.matches("^1([3578][0-9]|45|47)[0-9]{8}");
        }
    }

    /**
     * 检验邮箱格式
     *
     * @param email
     * @return 是邮箱格式返回true  否则返回false
     */
    public static boolean checkEmail(String email) {
        //将字符串 email 跟正则表达式相比较
        return email.matches("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
    }

    /**
     * 对字符串进行md5加密
     *
     * @param string
     * @return 加密后的字符串，异常时为null
     */
    public static final String MD5(String string) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};
        String rs = null;
        try {
            // getBytes() with no argument uses the platform's default charset, so non-ASCII input
            // hashes the same way only on devices with the same default.
            byte[] strTemp = string.getBytes();
            // 使用MD5创建MessageDigest对象
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte digestByte = md[i];
                // Each byte becomes two hex characters, high half then low half; the mask drops
                // the sign bits that shifting a negative byte brings in, so 0xA7 (-89) shifts to
                // -6, masks to 10 and gives "a", then "7".
                str[k++] = hexDigits[digestByte >> 4 & 0xf];
                str[k++] = hexDigits[digestByte & 0xf];
            }
            // The hex table is already lowercase, so the result is always 32 lowercase characters
            // for MD5's 16-byte digest.
            rs = new String(str).toLowerCase();
        } catch (Exception e) {
        }
        // Any exception, including one from a null input, is swallowed and leaves the result null.
        return rs;
    }

    /**
     * Returns true only for 200; every listed failure code shows a toast, and codes that are not
     * listed return false silently. isPwd is unboxed, so it must not be null when the code is 422.
     */
    public static Boolean codeFlag(int code, Context activity, Boolean isPwd) {
        Boolean boo = false;
        switch (code) {
            case 200:
                boo = true;
                break;
            case 403:
                Toast.makeText(activity, "节点未授权", Toast.LENGTH_SHORT).show();
                break;
            case 421:   //无此用户
                Toast.makeText(activity, "无此用户", Toast.LENGTH_SHORT).show();
                // An unknown user clears the stored user info as well as showing the message.
                AnFangApplication.mUserInfo.delUserInfo();
                break;
            case 422:   //密码不正确
                // isPwd picks between a login-password failure, which also clears stored user
                // info, and a wrong old password when changing it, which keeps it.
                if (isPwd) {
                    AnFangApplication.mUserInfo.delUserInfo();
                    Toast.makeText(activity, "密码不正确", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(activity, "原始密码不正确", Toast.LENGTH_SHORT).show();
                break;
            case 424:   //session不存在
                Toast.makeText(activity, "会话不存在", Toast.LENGTH_SHORT).show();
                // A missing session turns off remember and auto-login before opening the login
                // screen, so that screen starts without those settings enabled.
                AnFangApplication.mUserInfo.setRemember(false);
                AnFangApplication.mUserInfo.setAuto(false);
                activity.startActivity(new Intent(activity, LoginActivity.class));
                break;
            case 525:   //服务器繁忙
                Toast.makeText(activity, "服务器繁忙", Toast.LENGTH_SHORT).show();
                break;
            case 527:   //数据库查询失败
                Toast.makeText(activity, "数据库查询失败", Toast.LENGTH_SHORT).show();
                break;
            case 528:   //数据库无记录
                Toast.makeText(activity, "数据库无记录", Toast.LENGTH_SHORT).show();
                break;
            case 529:   //数据库记录重复
                Toast.makeText(activity, "数据库记录重复", Toast.LENGTH_SHORT).show();
                break;
            case 530:   //用户被锁定
                Toast.makeText(activity, "用户被锁定", Toast.LENGTH_SHORT).show();
                break;
            case 535:   //用户无权限
                Toast.makeText(activity, "用户无权限", Toast.LENGTH_SHORT).show();
                break;
        }
        return boo;
    }


    /**
     * 获取程序的版本号
     *
     * @param context
     * @return
     */
    public static int getVersionCode(Context context) {
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();// 获取包管理器
        try {
            // 通过包管理器获取指定包名的包信息
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 获取程序的版本名称
     *
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        String versionName;
        PackageManager pm = context.getPackageManager();// 获取包管理器
        try {
            // 通过包管理器获取指定包名的包信息
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty name is returned when the package lookup fails.
            versionName = "";
        }
        return versionName;
    }


}
