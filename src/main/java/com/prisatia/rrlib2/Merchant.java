/*
 * Keeps one process-wide set of merchant settings, mostly "Y"/"N" strings, that start from
 * built-in defaults and are refreshed from a server reply. SetMerchantInfo parses the reply's
 * GetAPPIResult children into a map. Only when iResult is "1" does it overwrite each setting,
 * putting a fallback in place of any missing tag and copying the merchant name into
 * CorpMemberInfo. Any other reply leaves the settings untouched, and an exception leaves only
 * those assigned before it changed. The private constructor and the throwing clone keep a single
 * instance.
 */
package com.prisatia.rrlib2;

import com.prisatia.rrlib2.rrhelper.XMLParser;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Merchant {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static Merchant ourInstance = new Merchant();

    /**
     * Set true by a reply whose iResult is "1"; nothing in this class sets it back to false.
     */
    public boolean isFound = false;
    public String corpID = Constants.StringConstant.MERCHANT_ID.value();
    public String feedbackemail = Constants.StringConstant.DEFAULT_FEEDBACKEMAIL.value();
    public String giftCardActive = Constants.StringConstant.DEFAULT_GIFTCARDACTIVE.value();

    public String mobileEnrollment = "N";
    public String oeAllowed = "N";
    public String oeUsePhoneNumber = "N";
    public String phoneTran = "N";
    public String uses10Digits = "N";

    /**
     * These start values differ from the fallbacks SetMerchantInfo uses for a missing tag:
     * mobileEnrollmentType starts as "SHORT" but falls back to "FULL", enrollShowAN and
     * enrollRequireEmail start as "Y" but fall back to "N", and enrollDefaultCountry starts as "N"
     * but falls back to "USA".
     */
    public String mobileEnrollmentType = "SHORT";
    public String enrollShowAN = "Y";
    public String enrollRequireEmail = "Y";
    public String enrollDefaultCountry = "N";
    public String allowMemEdit = "N";
    public String giftCardNOAC = "N";

    public String fb_enrollvia = "N";
    public String fb_loginvia = "N";
    public String fb_enrollviaDESC = "";

    public String fb_Use = "N";

    public String usesGEO = "N";
    public String merchantName = "";
    public String merchantPName = "";

    public static Merchant getInstance() {
        return ourInstance;
    }

    private Merchant() {
    }

    public void SetMerchantInfo(String srvResult, String defLoc) {

        try {
            // Always the single instance, so the method updates the shared settings whichever
            // reference it is called through.
            Merchant tmpMerchant = Merchant.getInstance();

            // A plain HashMap, so a missing tag reads as null; that is why each field below checks
            // for null.
            HashMap<String, String> myFormData = new HashMap<String, String>();
            XMLParser parser = new XMLParser();

            Document doc = parser.getDomElement(srvResult);
            // Children of every GetAPPIResult element are collected by tag name, skipping
            // non-element nodes; a repeated tag keeps its last value.
            NodeList nl = doc.getElementsByTagName("GetAPPIResult");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // adding each child node to HashMap key => value
                NodeList children = e.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    if (!(children.item(j) instanceof Element)) continue;
                    Element child = (Element) children.item(j);
                    myFormData.put(child.getTagName(), parser.getValue(e, child.getTagName()));
                }
            }
            // Only "1" applies the reply; for example, an iResult of "0" or no iResult at all
            // leaves every field, including isFound, unchanged.
            if (myFormData.get("iResult") != null && myFormData.get("iResult").equals("1"))
            {
                tmpMerchant.isFound = true;
                tmpMerchant.merchantName = myFormData.get("merchantName");
                if (tmpMerchant.merchantName == null)
                {
                    tmpMerchant.merchantName = "";
                }
                // Copied after the null check, so CorpMemberInfo gets "" rather than null.
                CorpMemberInfo.getInstance().MERCHANT_NAME = tmpMerchant.merchantName;
                tmpMerchant.merchantPName = myFormData.get("merchantPName");
                if (tmpMerchant.merchantPName == null)
                {
                    tmpMerchant.merchantPName = "";
                }
                // A missing tag falls back to a fixed address here, not to the
                // DEFAULT_FEEDBACKEMAIL constant used at start.
                tmpMerchant.feedbackemail = myFormData.get("feedbackemail");
                if (tmpMerchant.feedbackemail == null)
                {
                    tmpMerchant.feedbackemail = "feedback@mail.example";
                }
                tmpMerchant.mobileEnrollmentType = myFormData.get("mobileEnrollmentType");
                if (tmpMerchant.mobileEnrollmentType == null)
                {
                    tmpMerchant.mobileEnrollmentType = "FULL";
                }
                tmpMerchant.mobileEnrollment = myFormData.get("mobileEnrollment");
                if (tmpMerchant.mobileEnrollment == null)
                {
                    tmpMerchant.mobileEnrollment = "N";
                }
                tmpMerchant.enrollDefaultCountry = myFormData.get("enrollDefaultCountry");
                if (tmpMerchant.enrollDefaultCountry == null)
                {
                    tmpMerchant.enrollDefaultCountry = "USA";
                }
                // Reply tag names do not always match field names: allowMemEdit reads
                // mobileAllowMemEdit, and giftCardNOAC below reads giftCardRequireNOAC.
                tmpMerchant.allowMemEdit = myFormData.get("mobileAllowMemEdit");
                if (tmpMerchant.allowMemEdit == null)
                {
                    tmpMerchant.allowMemEdit = "N";
                }
                tmpMerchant.enrollRequireEmail = myFormData.get("enrollRequireEmail");
                if (tmpMerchant.enrollRequireEmail == null)
                {
                    tmpMerchant.enrollRequireEmail = "N";
                }
                tmpMerchant.oeAllowed = myFormData.get("oeAllowed");
                if (tmpMerchant.oeAllowed == null)
                {
                    tmpMerchant.oeAllowed = "N";
                }
                tmpMerchant.oeUsePhoneNumber = myFormData.get("oeUsePhoneMumber");
                if (tmpMerchant.oeUsePhoneNumber == null)
                {
                    tmpMerchant.oeUsePhoneNumber = "N";
                }
                tmpMerchant.phoneTran = myFormData.get("phoneTran");
                if (tmpMerchant.phoneTran == null)
                {
                    tmpMerchant.phoneTran = "N";
                }
                tmpMerchant.uses10Digits = myFormData.get("uses10Digits");
                if (tmpMerchant.uses10Digits == null)
                {
                    tmpMerchant.uses10Digits = "N";
                }

                tmpMerchant.enrollShowAN = myFormData.get("enrollShowAN");
                if (tmpMerchant.enrollShowAN == null)
                {
                    tmpMerchant.enrollShowAN = "N";
                }

                tmpMerchant.giftCardActive = myFormData.get("giftCardActive");
                if (tmpMerchant.giftCardActive == null)
                {
                    tmpMerchant.giftCardActive = "N";
                }

                tmpMerchant.giftCardNOAC = myFormData.get("giftCardRequireNOAC");
                if (tmpMerchant.giftCardNOAC == null)
                {
                    tmpMerchant.giftCardNOAC = "N";
                }

                tmpMerchant.usesGEO = myFormData.get("usesGEO");
                if (tmpMerchant.usesGEO == null)
                {
                    tmpMerchant.usesGEO = "N";
                }

                // Cleared first so values from an earlier reply do not survive; for example, a
                // previous fbLoginVia of "Y" becomes "N" when this reply's fbUse is not "Y".
                tmpMerchant.fb_Use = "N";
                tmpMerchant.fb_enrollvia = "N";
                tmpMerchant.fb_loginvia = "N";
                tmpMerchant.fb_enrollviaDESC = "";

                tmpMerchant.fb_Use = myFormData.get("fbUse");
                if (tmpMerchant.fb_Use == null)
                {
                    tmpMerchant.fb_Use = "N";
                }
                else
                {
                    // The enroll and login tags are read only when fbUse is exactly "Y", and
                    // fbEnrollViaDESC only when fb_enrollvia is also "Y".
                    if (tmpMerchant.fb_Use.equals("Y"))
                    {
                        tmpMerchant.fb_enrollvia = myFormData.get("fbEnrollVia");
                        if (tmpMerchant.fb_enrollvia == null)
                        {
                            tmpMerchant.fb_enrollvia = "N";
                        }

                        tmpMerchant.fb_loginvia = myFormData.get("fbLoginVia");
                        if (tmpMerchant.fb_loginvia == null)
                        {
                            tmpMerchant.fb_loginvia = "N";
                        }

                        if (tmpMerchant.fb_enrollvia.equals("Y"))
                        {
                            tmpMerchant.fb_enrollviaDESC = myFormData.get("fbEnrollViaDESC");
                            if (tmpMerchant.fb_enrollviaDESC == null)
                            {
                                tmpMerchant.fb_enrollviaDESC = "";
                            }
                        }

                    }
                }
            }
        } catch (Exception ee)
        {
        }

    }

    /**
     * Throws so that no copy of the singleton can be made through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
}
