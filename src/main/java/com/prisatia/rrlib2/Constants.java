package com.prisatia.rrlib2;

/**
 * The app's settings: the merchant it serves, the addresses of the loyalty server, its web site and
 * its images, and the names under which member data is kept in the preferences. The addresses point
 * at the stand-in server on this machine (stubs/).
 */
public class Constants {

    public enum StringConstant {
        MERCHANT_ID("30100"),
        MERCHANT_ACCESSCODE("RRTEST-ACCESS"),
        MERCHANT_APPDESIGNTYPE("S"),
        MERCHANT_URL3("http://localhost:8642/rrservice.asmx"),
        MERCHANT_URL_INXML3("http://localhost:8642/rrws"),
        MERCHANT_URL_WEB3("http://localhost:8642/mweb"),
        MERCHANT_URL_IMAGES3("http://localhost:8642/rrimages/"),
        DEFAULT_FEEDBACKEMAIL("feedback@mail.example"),
        DEFAULT_GIFTCARDACTIVE("N"),
        DEFAULT_GOOGLEANALYTICS_PAGENAME(""),
        MYINFORMATION("MYINFORMATION"),
        MYINFORMATION_Loggedin("Loggedin"),
        MYINFORMATION_MIXAPP("MIXAPP"),
        MYINFORMATION_MIXWEB("MIXWEB"),
        appdevice_pushid("appdevice_pushid"),
        appmember_okgeo("okgeo"),
        appmember_okpush("okpush");

        private String value;

        StringConstant(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
