/*
 * Common reply fields: a numeric code, a message text and the string ERRORCODE. The class has
 * getters only, so instances are filled from outside.
 */
package com.evbedor.anfang.result;

public class BaseReponseResult {
    private int code;//返回码,200为成功
    private String msg;//提示信息
    private String ERRORCODE;//错误号,"0"为成功

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getERRORCODE() {
        return ERRORCODE;
    }
}
