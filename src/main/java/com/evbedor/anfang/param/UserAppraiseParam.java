/*
 * Mutable bean holding one appraisal submission: two string identifiers, seven integer scores and
 * free-text feedback, each set and read through its own getter and setter.
 */
package com.evbedor.anfang.param;

public class UserAppraiseParam {
    private String thirdId;
    private String orderNo;
    /**
     * The seven scores are primitive ints, so a score that was never set reads as 0 rather than as
     * absent.
     */
    private int appraise1;
    private int appraise2;
    private int appraise3;
    private int appraise4;
    private int appraise5;
    private int appraise6;
    private int appraise7;
    /**
     * Stays null until set, since no default is assigned.
     */
    private String feedback;

    public String getThirdId() {
        return thirdId;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public int getAppraise1() {
        return appraise1;
    }

    public void setAppraise1(int appraise1) {
        this.appraise1 = appraise1;
    }

    public int getAppraise2() {
        return appraise2;
    }

    public void setAppraise2(int appraise2) {
        this.appraise2 = appraise2;
    }

    public int getAppraise3() {
        return appraise3;
    }

    public void setAppraise3(int appraise3) {
        this.appraise3 = appraise3;
    }

    public int getAppraise4() {
        return appraise4;
    }

    public void setAppraise4(int appraise4) {
        this.appraise4 = appraise4;
    }

    public int getAppraise5() {
        return appraise5;
    }

    public void setAppraise5(int appraise5) {
        this.appraise5 = appraise5;
    }

    public int getAppraise6() {
        return appraise6;
    }

    public void setAppraise6(int appraise6) {
        this.appraise6 = appraise6;
    }

    public int getAppraise7() {
        return appraise7;
    }

    public void setAppraise7(int appraise7) {
        this.appraise7 = appraise7;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }
}
