package com.prisatia.rrlib2;

/**
 * The merchant this app belongs to, as Constants names it.
 */
public class CorpInfo {
    private static final CorpInfo ourInstance = new CorpInfo();

    public String MERCHANT_ID = Constants.StringConstant.MERCHANT_ID.value();
    public String MERCHANT_ACCESSCODE = Constants.StringConstant.MERCHANT_ACCESSCODE.value();
    public String PACKAGENAME = "com.prisatia.rrlib2";

    public static CorpInfo getInstance() {
        return ourInstance;
    }

    private CorpInfo() {
    }

    /**
     * The name of the preferences that keep the member's saved items, such as the last spin date.
     */
    public String CorpMemSavedItem() {
        return "RRMEMSAVED" + MERCHANT_ID;
    }
}
