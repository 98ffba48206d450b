/*
 * Holds one member's details as public string fields with no methods, so callers fill and read
 * them directly. Every field starts as "", so a field that is never set reads as empty rather than
 * null.
 */
package com.prisatia.rrlib2;

public class RRMemberAdd {

    public String  regionID= "";
    public String locationID= "";

    public String memNumD= "";
    public String memFName= "";
    public String memLName= "";
    public String memAddress1= "";
    public String memAddress2= "";
    public String memCity= "";
    public String memState= "";
    public String memZip= "";
    public String memCountry= "";
    public String memEmail= "";
    public String memEmailOPT= "";
    public String memBDay= "";
    public String memADay= "";
    public String memMPhone1= "";
    public String memMPhone2= "";
    public String memMPhone3= "";
    public String memMPhoneOPT= "";
    public String memHPhone1= "";
    public String memHPhone2= "";
    public String memHPhone3= "";
}
