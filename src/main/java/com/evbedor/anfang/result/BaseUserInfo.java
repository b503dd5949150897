/*
 * Response type that adds a single UseWarningInfo value, RESULT, to whatever BaseReponseResult
 * already carries.
 */
package com.evbedor.anfang.result;

import com.evbedor.anfang.data.UseWarningInfo;

public class BaseUserInfo extends BaseReponseResult {
    private UseWarningInfo RESULT;

    public UseWarningInfo getRESULT() {
        return RESULT;
    }

    public void setRESULT(UseWarningInfo RESULT) {
        this.RESULT = RESULT;
    }
}
