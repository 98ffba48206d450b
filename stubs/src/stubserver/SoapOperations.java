// Stand-in for the app's loyalty SOAP server and web site (stubs/): the SOAP 1.2 operations,
// answered from the seeded data held by LoyaltyServer.
package stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

class SoapOperations {
    static final String NAMESPACE = "http://localhost:8642/rrws/";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private final LoyaltyServer s;

    SoapOperations(LoyaltyServer server) {
        this.s = server;
    }

    static class Answer {
        final int status;
        final String xml;

        Answer(int status, String xml) {
            this.status = status;
            this.xml = xml;
        }
    }

    /** The children of an <Op>Result element, written with no whitespace between tags. */
    static class Reply {
        final StringBuilder xml = new StringBuilder();

        Reply put(String tag, String value) {
            xml.append('<').append(tag).append('>').append(LoyaltyServer.escape(value)).append("</").append(tag).append('>');
            return this;
        }

        Reply group(String tag, Map<String, String> children) {
            xml.append('<').append(tag).append('>');
            for (Map.Entry<String, String> c : children.entrySet()) {
                put(c.getKey(), c.getValue());
            }
            xml.append("</").append(tag).append('>');
            return this;
        }
    }

    static Reply code(String iResult) {
        return new Reply().put("iResult", iResult);
    }

    Answer handle(String body) {
        String op;
        Map<String, String> p = new HashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
            Element bodyEl = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
            Element opEl = firstElement(bodyEl.getFirstChild());
            op = opEl.getLocalName();
            for (Element c = firstElement(opEl.getFirstChild()); c != null; c = firstElement(c.getNextSibling())) {
                p.put(c.getLocalName(), c.getTextContent().trim());
            }
        } catch (Exception e) {
            return fault("Malformed SOAP request: " + e.getMessage());
        }
        Reply r = dispatch(op, p);
        if (r == null) return fault("Unknown operation " + op);
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body><" + op + "Response xmlns=\"" + NAMESPACE + "\"><" + op + "Result>" + r.xml
                + "</" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>";
        return new Answer(200, s.indented ? xml.replaceAll(">(?=<[^/])", ">\n  ") : xml);
    }

    private static Element firstElement(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private Answer fault(String reason) {
        s.note("SOAP fault: " + reason);
        return new Answer(500, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body><soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason>"
                + "<soap:Text xml:lang=\"en\">" + LoyaltyServer.escape(reason) + "</soap:Text></soap:Reason></soap:Fault>"
                + "</soap:Body></soap:Envelope>");
    }

    private Reply dispatch(String op, Map<String, String> p) {
        switch (op) {
            case "GetAPPI": return getAppInfo(p);
            case "VerifyAPPL": return verifyLogin(p);
            case "MemRSP": return resetPassword(p);
            case "CreateMUP": return createLogin(p);
            case "POSTMemEnroll": return enroll(p);
            case "GetOneEv": return getEvent(p);
            case "GetMemI": return getMemberInfo(p);
            case "PUTMemI": return putMemberInfo(p);
            case "PUTMemSet": return putSettings(p);
            case "PUTCancelMe": return cancelMember(p);
            case "GetGameWSMem": return getWheel(p);
            case "POSTGameWSMem": return spinWheel(p);
            case "GETMPunch": return getPunchCard(p);
            case "POSTMPunch": return checkIn(p);
            case "GetGCOne": return giftCardBalance(p);
            case "GetRecInfo": return receiptInfo(p);
            case "MemReceiptSubmit": return submitReceipt(p);
            case "MemReceiptSubmitReview": return reviewReceipt(p);
            case "GETActBcnLOC": return geoLocations(p);
            case "GETActBcnMessage": return geoMessage(p);
            default: return null;
        }
    }

    // ---- small helpers ----

    private static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private boolean merchantOk(Map<String, String> p) {
        return get(p, "f1").equals(s.merchant.get("accessCode")) && merchantIdOk(get(p, "f2"));
    }

    private boolean merchantIdOk(String id) {
        return id.equals(s.merchant.get("merchantId"));
    }

    private Map<String, String> member(Map<String, String> p) {
        return s.activeMemberByKey("appKey", get(p, "f1"));
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    /** A member whose number, or mobile phone (compared as digits), is the given value. */
    private Map<String, String> memberByNumberOrPhone(String value) {
        if (value.isEmpty()) return null;
        Map<String, String> m = s.memberByNumber(value);
        if (m != null) return m;
        for (Map<String, String> x : s.members) {
            if (!digits(value).isEmpty() && digits(value).equals(digits(x.get("phone")))) return x;
        }
        return null;
    }

    private static String today() {
        return LocalDate.now().format(DAY);
    }

    private String displayNumber(Map<String, String> m) {
        return "Y".equals(s.merchant.get("oeUsePhoneMumber")) && !m.getOrDefault("phone", "").isEmpty()
                ? m.get("phone") : m.get("number");
    }

    private static int intOf(String v, int fallback) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private void ensureKeys(Map<String, String> m) {
        if (m.getOrDefault("appKey", "").isEmpty()) {
            m.put("appKey", s.newKey());
        }
        if (m.getOrDefault("webKey", "").isEmpty()) {
            m.put("webKey", s.newKey());
        }
    }

    // ---- merchant ----

    private Reply getAppInfo(Map<String, String> p) {
        if (!merchantOk(p)) return code("9");
        Reply r = code("1");
        for (Map.Entry<String, String> e : s.merchant.entrySet()) {
            if (!e.getKey().equals("accessCode") && !e.getKey().equals("merchantId")) {
                r.put(e.getKey(), e.getValue());
            }
        }
        return r;
    }

    // ---- log-in, reset, online account, enrolment ----

    private Reply verifyLogin(Map<String, String> p) {
        if (!merchantOk(p)) return code("9");
        String user = get(p, "f3");
        for (Map<String, String> m : s.members) {
            if (LoyaltyServer.isActive(m) && !user.isEmpty() && user.equalsIgnoreCase(m.get("username"))
                    && get(p, "f4").equals(m.get("password"))) {
                ensureKeys(m);
                m.put("pushId", get(p, "f5"));
                s.note("VerifyAPPL: member " + m.get("number") + " logged in");
                return code("1").put("RF1", m.get("appKey")).put("RF2", m.get("webKey")).put("RF3", s.merchant.get("merchantId"));
            }
        }
        s.note("VerifyAPPL: failed log-in for '" + user + "'");
        return code("10");
    }

    private Reply resetPassword(Map<String, String> p) {
        if (!merchantOk(p)) return code("9");
        Map<String, String> m = memberByNumberOrPhone(get(p, "f3"));
        if (m == null || !LoyaltyServer.isActive(m)) {
            s.note("MemRSP: no member for '" + get(p, "f3") + "'");
            return code("10");
        }
        if (m.getOrDefault("email", "").isEmpty()) {
            s.note("MemRSP: member " + m.get("number") + " has no email");
            return code("61");
        }
        s.note("MemRSP: would email reset link to " + m.get("email"));
        return code("1");
    }

    /** Codes (iResult and RF4): 4 created, 1 no member, 2 has a username, 3 username taken, 6 too short, 0 bad merchant. */
    private Reply createLogin(Map<String, String> p) {
        boolean validMerchant = merchantOk(p);
        String user = get(p, "f6");
        String pass = get(p, "f7");
        Map<String, String> m = null;
        String result;
        if (!validMerchant) {
            result = "0";
        } else {
            m = s.memberByNumber(get(p, "f5"));
            if (m == null) {
                m = memberByNumberOrPhone(get(p, "f4"));
            }
            if (m == null || !LoyaltyServer.isActive(m)) {
                result = "1";
            } else if (!m.getOrDefault("username", "").isEmpty()) {
                result = "2";
            } else if (user.length() < 7 || pass.length() < 7) {
                result = "6";
            } else if (usernameTaken(user)) {
                result = "3";
            } else {
                m.put("username", user);
                m.put("password", pass);
                ensureKeys(m);
                result = "4";
            }
        }
        s.note("CreateMUP: '" + user + "' for member '" + get(p, "f5") + "' -> " + result);
        Reply r = code(result);
        boolean ok = result.equals("4");
        return r.put("RF1", ok ? m.get("appKey") : "").put("RF2", ok ? m.get("webKey") : "")
                .put("RF3", ok ? s.merchant.get("merchantId") : "").put("RF4", result)
                .put("hadErr", "N").put("validMerch", validMerchant ? "Y" : "N");
    }

    private boolean usernameTaken(String user) {
        for (Map<String, String> x : s.members) {
            if (user.equalsIgnoreCase(x.getOrDefault("username", ""))) return true;
        }
        return false;
    }

    private Reply enroll(Map<String, String> p) {
        if (!merchantOk(p)) return code("9").put("RF1", "").put("RF2", "").put("errMsg", "Unknown merchant.");
        String phone = digits(get(p, "f15"));
        String email = get(p, "f11");
        StringBuilder missing = new StringBuilder();
        if (get(p, "f3").isEmpty()) missing.append(", first name");
        if (get(p, "f4").isEmpty()) missing.append(", last name");
        if (phone.length() != 10) missing.append(", a 10-digit mobile phone");
        if (email.isEmpty() && "Y".equals(s.merchant.get("enrollRequireEmail"))) missing.append(", email");
        if (missing.length() > 0) {
            return code("3").put("RF1", "").put("RF2", "").put("errMsg", "Missing: " + missing.substring(2) + ".");
        }
        for (Map<String, String> x : s.members) {
            if (phone.equals(digits(x.get("phone"))) || (!email.isEmpty() && email.equalsIgnoreCase(x.get("email")))) {
                return code("2").put("RF1", "").put("RF2", "").put("errMsg", "A member with this mobile phone or email already exists.");
            }
        }
        int highest = 100000;
        for (Map<String, String> x : s.members) {
            highest = Math.max(highest, intOf(x.getOrDefault("number", ""), 0));
        }
        Map<String, String> m = new LinkedHashMap<>();
        String[][] fields = {{"firstName", "f3"}, {"lastName", "f4"}, {"address1", "f5"}, {"address2", "f6"}, {"city", "f7"},
                {"state", "f8"}, {"zip", "f9"}, {"country", "f10"}, {"email", "f11"}, {"emailOptIn", "f12"},
                {"birthday", "f13"}, {"anniversary", "f14"}, {"mobileOptIn", "f16"}};
        m.put("number", String.valueOf(highest + 1));
        for (String[] f : fields) {
            m.put(f[0], get(p, f[1]));
        }
        if (m.get("country").isEmpty()) {
            m.put("country", s.merchant.getOrDefault("enrollDefaultCountry", ""));
        }
        m.put("phone", phone);
        m.put("phone2", digits(get(p, "f17")));
        m.put("status", "A");
        m.put("punches", "0");
        m.put("points", "0");
        s.members.add(m);
        s.note("POSTMemEnroll: new member " + m.get("number") + " " + m.get("firstName") + " " + m.get("lastName"));
        return code("1").put("RF1", m.get("number")).put("RF2", displayNumber(m)).put("errMsg", "");
    }

    // ---- events, member info, settings ----

    private Reply getEvent(Map<String, String> p) {
        if (member(p) == null || !merchantIdOk(get(p, "f2"))) return code("97");
        for (Map<String, String> e : s.events) {
            if (e.get("key").equals(get(p, "f3"))) {
                return code("1").put("RF1", e.get("key")).put("RF2", e.get("title")).put("RF3", e.get("location"))
                        .put("RF4", e.get("date")).put("RF5", e.get("start")).put("RF6", e.get("end"));
            }
        }
        return code("2");
    }

    private Reply getMemberInfo(Map<String, String> p) {
        Map<String, String> m = member(p);
        if (m == null || !merchantIdOk(get(p, "f2"))) return code("97");
        String[] fields = {"phone", "phone2", "firstName", "lastName", "email", "address1", "address2",
                "city", "state", "zip", "birthday", "anniversary"};
        Reply r = code("1");
        for (int i = 0; i < fields.length; i++) {
            r.put("f" + (i + 1), m.getOrDefault(fields[i], ""));
        }
        return r;
    }

    private Reply putMemberInfo(Map<String, String> p) {
        Map<String, String> m = member(p);
        if (m == null || !merchantIdOk(get(p, "f2"))) return code("97");
        String[] fields = {"firstName", "lastName", "address1", "address2", "city", "state", "zip", "country", "email"};
        for (int i = 0; i < fields.length; i++) {
            m.put(fields[i], get(p, "f" + (i + 3)));
        }
        m.put("birthday", get(p, "f13"));
        m.put("anniversary", get(p, "f14"));
        s.note("PUTMemI: member " + m.get("number") + " updated");
        return code("1");
    }

    private Reply putSettings(Map<String, String> p) {
        Map<String, String> m = member(p);
        if (m == null) return code("97");
        m.put("okpush", get(p, "f2"));
        m.put("okgeo", get(p, "f3"));
        s.note("PUTMemSet: member " + m.get("number") + " push " + get(p, "f2") + " geo " + get(p, "f3"));
        return code("1");
    }

    private Reply cancelMember(Map<String, String> p) {
        Map<String, String> m = member(p);
        if (m == null) return code("97");
        m.put("status", "C");
        s.note("PUTCancelMe: member " + m.get("number") + " cancelled");
        return code("1");
    }

    // ---- spin the wheel ----

    /** 0 when the member may spin today, else 60 (already spun) or 61 (not a wheel day). */
    private String spinBlock(Map<String, String> m) {
        if (today().equals(m.get("lastSpinDate"))) return "60";
        int dow = LocalDate.now().getDayOfWeek().getValue() % 7 + 1; // 1 = Sunday ... 7 = Saturday
        if ("3".equals(s.wheel.get("spin_frequency"))
                && !s.wheel.getOrDefault("spin_frequency_3_dow", "").contains(String.valueOf(dow))) {
            return "61";
        }
        return "0";
    }

    private Reply getWheel(Map<String, String> p) {
        Map<String, String> m = member(p);
        if (m == null || !merchantIdOk(get(p, "f2"))) return code("97");
        String block = spinBlock(m);
        Reply r = code(block.equals("0") ? "1" : block);
        Map<String, String> wheel = new TreeMap<>(s.wheel);
        for (int w = 1; w <= 12; w++) { // a wedge without a custom disclaimer need not be seeded
            wheel.putIfAbsent("spin_w" + w + "_dc", "N");
            wheel.putIfAbsent("spin_w" + w + "_dc_txt", "");
        }
        for (Map.Entry<String, String> e : wheel.entrySet()) {
            if (e.getKey().startsWith("spin_")) {
                r.put(e.getKey(), e.getValue());
            }
        }
        return r;
    }

    private Reply spinWheel(Map<String, String> p) {
        Map<String, String> m = member(p);
        if (m == null || !merchantIdOk(get(p, "f2"))) return code("97");
        String block = spinBlock(m);
        if (!block.equals("0")) return code(block);
        int wedge = intOf(get(p, "f3"), 0);
        if (wedge < 1 || wedge > 12 || !"Y".equals(s.wheel.get("spin_flag"))) return code("3");
        String w = "spin_w" + wedge;
        boolean promo = "1".equals(s.wheel.get(w + "_usepromo"));
        String promoCode = promo ? s.wheel.getOrDefault("promoPrefix", "SPIN") + "-" + m.get("number") + "-" + today() + "-W" + wedge : "";
        String expires = promo ? LocalDate.now().plusDays(intOf(s.wheel.getOrDefault("promoDays", "30"), 30)).format(US_DATE) : "";
        m.put("lastSpinDate", today());
        m.put("lastSpinWedge", String.valueOf(wedge));
        m.put("lastPromoCode", promoCode);
        s.note("POSTGameWSMem: member " + m.get("number") + " won wedge " + wedge + " " + promoCode);
        return code("1").put("promoDesc", s.wheel.getOrDefault(w + "_offer", "")).put("usesPromo", promo ? "1" : "0")
                .put("promoCode", promoCode).put("promoEXPDate", expires)
                .put("custdic_flag", "Y".equals(s.wheel.get(w + "_dc")) ? "1" : "0")
                .put("custdic_txt", s.wheel.getOrDefault(w + "_dc_txt", ""));
    }

    // ---- punch card ----

    private Reply getPunchCard(Map<String, String> p) {
        Map<String, String> m = member(p);
        if (m == null || !merchantIdOk(get(p, "f2"))) return code("97");
        Reply r = code("1").put("PNeeded", s.punch.getOrDefault("PNeeded", "10")).put("PMemberCount", m.getOrDefault("punches", "0"));
        for (Map.Entry<String, String> e : s.punch.entrySet()) {
            if (e.getKey().startsWith("PPunch")) {
                r.put(e.getKey(), e.getValue());
            }
        }
        for (Map<String, String> loc : s.punchLocations) {
            Map<String, String> c = new LinkedHashMap<>();
            c.put("sName", loc.getOrDefault("name", ""));
            c.put("sLat", loc.get("lat"));
            c.put("sLong", loc.get("long"));
            c.put("sAcc", loc.get("acc"));
            r.group("PLoc", c);
        }
        for (Map<String, String> o : s.punchOffers) {
            Map<String, String> c = new LinkedHashMap<>();
            c.put("POfferNumber", o.get("number"));
            c.put("POfferDescS", o.get("descS"));
            c.put("POfferDescL", o.get("descL"));
            c.put("POfferThreshold", o.get("threshold"));
            c.put("POfferIsImage", "N");
            c.put("POfferImagename", "");
            c.put("POfferImagenamev", "");
            r.group("POffer", c);
        }
        return r;
    }

    private Reply checkIn(Map<String, String> p) {
        Map<String, String> m = member(p);
        if (m == null || !merchantIdOk(get(p, "f2"))) return code("97").put("addlMsg", "");
        if (today().equals(m.get("lastPunchDate"))) {
            return code("2").put("addlMsg", "You have already checked in today. Please come back tomorrow.");
        }
        if ("Y".equals(s.punch.get("PPunchuseslocationservicescheckin"))) {
            double lat, lng;
            try {
                lat = Double.parseDouble(get(p, "f3"));
                lng = Double.parseDouble(get(p, "f4"));
            } catch (NumberFormatException e) {
                return code("4").put("addlMsg", "");
            }
            boolean near = false;
            for (Map<String, String> loc : s.punchLocations) {
                double d = metres(lat, lng, Double.parseDouble(loc.get("lat")), Double.parseDouble(loc.get("long")));
                near |= d <= Double.parseDouble(loc.get("acc"));
            }
            if (!near) {
                s.note("POSTMPunch: member " + m.get("number") + " too far away at " + lat + "," + lng);
                return code("4").put("addlMsg", "");
            }
        }
        int needed = intOf(s.punch.getOrDefault("PNeeded", "10"), 10);
        int count = intOf(m.getOrDefault("punches", "0"), 0) + 1;
        String msg = "Check-in recorded! You now have " + count + " of " + needed + " stamps.";
        for (Map<String, String> o : s.punchOffers) {
            if (intOf(o.get("threshold"), -1) == count) {
                msg = "Check-in recorded! You have " + count + " stamps and earned: " + o.get("descS") + ".";
            }
        }
        if (count >= needed) {
            msg += " Your card is complete and starts again.";
            count = 0;
        }
        m.put("punches", String.valueOf(count));
        m.put("lastPunchDate", today());
        s.note("POSTMPunch: member " + m.get("number") + " - " + msg);
        return code("1").put("addlMsg", msg);
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- gift cards ----

    private Reply giftCardBalance(Map<String, String> p) {
        if (!merchantOk(p)) return code("9");
        String number = get(p, "f4").replace(" ", "");
        for (Map<String, String> card : s.giftCards) {
            if (card.get("number").equals(number)) {
                if (!"Y".equals(s.merchant.get("giftCardRequireNOAC")) && !card.get("accessCode").equals(get(p, "f5"))) {
                    return code("3");
                }
                return code("1").put("RF1", "$" + card.get("balance")).put("RF2", card.get("balance"));
            }
        }
        return code("2");
    }

    // ---- receipts ----

    private Reply receiptInfo(Map<String, String> p) {
        if (member(p) == null || !merchantIdOk(get(p, "f2"))) return code("97");
        Map<String, String> ri = s.receiptInfo;
        return code("1").put("RF1", "Y".equals(ri.get("takesReceipts")) ? "1" : "0")
                .put("RF2", "Y".equals(ri.get("showTopText")) ? "1" : "0").put("RF3", ri.getOrDefault("topText", ""))
                .put("RF4", "").put("RF5", "Y".equals(ri.get("askAmount")) ? "1" : "0").put("RF6", "0");
    }

    private static Reply receiptReply(String iResult, String key, String... lines) {
        Reply r = code(iResult);
        for (int i = 0; i < 4; i++) {
            r.put("RF" + (i + 1), i < lines.length ? lines[i] : "");
        }
        return r.put("memberReceiptK", key);
    }

    private Reply submitReceipt(Map<String, String> p) {
        Map<String, String> m = member(p);
        if (m == null || !merchantIdOk(get(p, "f2"))) return receiptReply("97", "0");
        if (!"Y".equals(s.receiptInfo.get("takesReceipts"))) return receiptReply("5", "0");
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(get(p, "enteredImage64"));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (!isImage(image)) {
            s.note("MemReceiptSubmit: member " + m.get("number") + " sent no valid image");
            return receiptReply("11", "0");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(get(p, "enteredAmount")).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO.setScale(2);
        }
        if ("Y".equals(s.receiptInfo.get("askAmount")) && amount.signum() <= 0) return receiptReply("10", "0");
        String hash = sha256(image);
        boolean duplicate = false;
        for (Map<String, String> old : s.receipts) {
            duplicate |= old.get("member").equals(m.get("number")) && old.get("imageHash").equals(hash);
        }
        Map<String, String> receipt = new LinkedHashMap<>();
        receipt.put("key", String.valueOf(s.nextReceiptKey++));
        receipt.put("member", m.get("number"));
        receipt.put("amount", amount.toPlainString());
        receipt.put("imageType", get(p, "imageType"));
        receipt.put("imageHash", hash);
        receipt.put("date", today());
        receipt.put("status", duplicate ? "duplicate" : "credited");
        receipt.put("review", "N");
        s.receipts.add(receipt);
        String key = receipt.get("key");
        if (duplicate) {
            s.note("MemReceiptSubmit: member " + m.get("number") + " sent an image already used; kept as receipt " + key);
            return receiptReply("30", key);
        }
        int earned = amount.multiply(new BigDecimal(s.receiptInfo.getOrDefault("pointsPerDollar", "1")))
                .setScale(0, RoundingMode.DOWN).intValue();
        int total = intOf(m.getOrDefault("points", "0"), 0) + earned;
        m.put("points", String.valueOf(total));
        s.note("MemReceiptSubmit: receipt " + key + " of member " + m.get("number") + " for $" + amount + ", " + earned + " points");
        return receiptReply("1", key, "Receipt amount: $" + amount + "|||Points earned: " + earned,
                "Thank you, " + m.getOrDefault("firstName", "") + "!", "Your receipt has been accepted.",
                "Your points balance is now " + total + ".");
    }

    private static boolean isImage(byte[] b) {
        if (b.length < 4) return false;
        boolean jpeg = (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
        boolean png = (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        if (jpeg || png) return true;
        try {
            return ImageIO.read(new ByteArrayInputStream(b)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply reviewReceipt(Map<String, String> p) {
        Map<String, String> m = member(p);
        if (m == null) return code("97");
        for (Map<String, String> receipt : s.receipts) {
            if (receipt.get("key").equals(get(p, "receiptK")) && receipt.get("member").equals(m.get("number"))) {
                receipt.put("review", "Y");
                s.note("MemReceiptSubmitReview: member " + m.get("number") + " asked for a review of receipt " + receipt.get("key"));
                return code("1");
            }
        }
        s.note("MemReceiptSubmitReview: no receipt '" + get(p, "receiptK") + "' for member " + m.get("number"));
        return code("2");
    }

    // ---- geofences ----

    private Reply geoLocations(Map<String, String> p) {
        if (!merchantOk(p)) return code("9");
        Reply r = code("1").put("geoRange", s.geo.getOrDefault("range", "100"));
        for (Map<String, String> loc : s.geoLocations) {
            Map<String, String> c = new LinkedHashMap<>();
            c.put("geoLat", loc.get("lat"));
            c.put("geoLong", loc.get("long"));
            c.put("geoLocationid", loc.get("id"));
            r.group("geoloc", c);
        }
        return r;
    }

    private Reply geoMessage(Map<String, String> p) {
        if (!merchantIdOk(get(p, "f2"))) return code("9");
        for (Map<String, String> loc : s.geoLocations) {
            if (loc.get("id").equals(get(p, "f3"))) {
                String image = loc.getOrDefault("image", "");
                s.note("GETActBcnMessage: location " + loc.get("id") + " for member key '" + get(p, "f1") + "' on " + get(p, "f4"));
                return code("1").put("bcnMessage", loc.get("message")).put("bcnImageUse", image.isEmpty() ? "0" : "1")
                        .put("bcmImageNam", image);
            }
        }
        return code("2");
    }
}
