package com.prisatia.rrlib2;

/**
 * The logged-in member's state. The merchant's name comes from Merchant and outlives a reset.
 */
public class CorpMemberInfo {
    private static final CorpMemberInfo ourInstance = new CorpMemberInfo();

    public boolean isLoggedIn = false;
    public String corpMemAPPMIX = "";
    public String corpMemWEBMIX = "";
    public String MERCHANT_ID = "";
    public String MERCHANT_NAME = "";

    public static CorpMemberInfo getInstance() {
        return ourInstance;
    }

    private CorpMemberInfo() {
        reset();
    }

    public void reset() {
        isLoggedIn = false;
        corpMemAPPMIX = "";
        corpMemWEBMIX = "";
        MERCHANT_ID = "";
        MERCHANT_NAME = Merchant.getInstance().merchantName;
    }
}
