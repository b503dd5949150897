/*
 * Plain holder pairing an error-number string with a message string, each read and written
 * independently with no checks.
 */
package com.evbedor.anfang.result;

public class BaseResult {
    private String ERRORCODE;//错误号
    private String RESULT;//提示信息

    public String getERRORCODE() {
        return ERRORCODE;
    }

    public void setERRORCODE(String ERRORCODE) {
        this.ERRORCODE = ERRORCODE;
    }

    public String getRESULT() {
        return RESULT;
    }

    public void setRESULT(String RESULT) {
        this.RESULT = RESULT;
    }
}
