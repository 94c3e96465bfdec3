package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Taiwan e-invoice platform (https://einvoice.nat.gov.tw and
 * https://www.einvoice.nat.gov.tw), which can't be had here. It answers, from the carriers,
 * invoices and winning lists a run gives it:
 * - invoice details asked by a scanned QR code's fields (www, InvApp, POST qryInvDetail);
 * - a carrier's invoices between two dates (InvServ carrierInvChk);
 * - one carrier invoice's details (InvServ carrierInvDetail);
 * - a term's winning numbers (www, InvApp, QryWinningList).
 * A carrier is asked for by its number and verify code; an unknown carrier or a wrong verify code
 * gets code 403, an unknown invoice or term code 404, both with a msg, as the platform answers
 * in its JSON.
 */
public class Einvoice {
    private static final String APP = "/PB2CAPIVAN/invapp/InvApp";
    private static final String SERV = "/PB2CAPIVAN/invServ/InvServ";

    /** A carrier's type and verify code, by its number. */
    private static final Map<String, String[]> CARRIERS = new HashMap<>();
    private static final List<Issued> INVOICES = new ArrayList<>();
    /** Winning numbers by term (ROC yyyMM): super, special, first and sixth prizes. */
    private static final Map<String, String[]> WINNING = new HashMap<>();
    /** While set, the platform is down: every request is answered 503. */
    public static volatile boolean down;

    private static class Issued {
        String cardNo, invNum, date, time, random, sellerBan, sellerName;
        String[] items;
        BigDecimal amount = BigDecimal.ZERO;
    }

    static void register() {
        Servers.route("einvoice.nat.gov.tw", exchange -> answer(exchange, false));
        Servers.route("www.einvoice.nat.gov.tw", exchange -> answer(exchange, true));
    }

    /** Forgets every carrier, invoice and winning list given so far, and is up again. */
    public static synchronized void reset() {
        down = false;
        CARRIERS.clear();
        INVOICES.clear();
        WINNING.clear();
    }

    /** A carrier: type 3J0002 (mobile barcode) or 1K0001 (EasyCard), its number and verify code. */
    public static synchronized void carrier(String cardType, String cardNo, String verifyCode) {
        CARRIERS.put(cardNo, new String[] {cardType, verifyCode});
    }

    /**
     * An invoice issued at date (yyyy/MM/dd) and time (HH:mm:ss), to the carrier cardNo (null for
     * one on paper, asked for by its QR code only), then its items as description, quantity and
     * amount; its amount is their sum.
     */
    public static synchronized void invoice(String cardNo, String invNum, String date, String time, String random,
                                            String sellerBan, String sellerName, String... items) {
        Issued invoice = new Issued();
        invoice.cardNo = cardNo;
        invoice.invNum = invNum;
        invoice.date = date;
        invoice.time = time;
        invoice.random = random;
        invoice.sellerBan = sellerBan;
        invoice.sellerName = sellerName;
        invoice.items = items;
        for (int i = 2; i < items.length; i += 3) {
            invoice.amount = invoice.amount.add(new BigDecimal(items[i]));
        }
        INVOICES.add(invoice);
    }

    /** A term's winning numbers; the special, first and sixth prizes each separated by spaces. */
    public static synchronized void winningList(String term, String superPrize, String special, String first,
                                                String sixth) {
        WINNING.put(term, new String[] {superPrize, special, first, sixth});
    }

    private static void answer(HttpExchange exchange, boolean www) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = Servers.params(exchange);
        String action = String.valueOf(p.get("action"));
        JSONObject reply;
        synchronized (Einvoice.class) {
            if (down) {
                Servers.send(exchange, 503, "text/plain", "platform down");
                return;
            } else if (www && path.equals(APP) && action.equals("qryInvDetail")
                    && exchange.getRequestMethod().equals("POST")) {
                reply = scanned(p);
            } else if (www && path.equals(APP) && action.equals("QryWinningList")) {
                reply = winning(p.get("invTerm"));
            } else if (!www && path.equals(SERV) && action.equals("carrierInvChk")) {
                reply = carrierList(p);
            } else if (!www && path.equals(SERV) && action.equals("carrierInvDetail")) {
                reply = carrierDetail(p);
            } else {
                Servers.send(exchange, 404, "text/plain", "no such service");
                return;
            }
        }
        Servers.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
    }

    private static JSONObject code(Object code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** The invoice whose number, date, random number and seller the QR code gave. */
    private static JSONObject scanned(Map<String, String> p) throws JSONException {
        for (Issued invoice : INVOICES) {
            if (invoice.invNum.equals(p.get("invNum")) && invoice.date.equals(p.get("invDate"))
                    && invoice.random.equals(p.get("randomNumber")) && invoice.random.equals(p.get("encrypt"))
                    && invoice.sellerBan.equals(p.get("sellerID")) && term(invoice.date).equals(p.get("invTerm"))) {
                return details(invoice, "200");
            }
        }
        return code("404", "no such invoice");
    }

    /** The ROC year and the even month that closes the date's two-month term: 2023/03/15 gives 11204. */
    private static String term(String date) {
        int month = Integer.parseInt(date.substring(5, 7));
        return (Integer.parseInt(date.substring(0, 4)) - 1911) + String.format("%02d", month + month % 2);
    }

    private static JSONObject details(Issued invoice, Object code) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i + 2 < invoice.items.length; i += 3) {
            items.put(new JSONObject().put("description", invoice.items[i]).put("quantity", invoice.items[i + 1])
                    .put("amount", invoice.items[i + 2]));
        }
        return code(code, "Success").put("invNum", invoice.invNum).put("invDate", invoice.date)
                .put("details", items);
    }

    /** The carrier's type and verify code match what was given, or null. */
    private static String[] carrier(String cardNo, String verifyCode) {
        String[] carrier = CARRIERS.get(cardNo);
        return carrier != null && carrier[1].equals(verifyCode) ? carrier : null;
    }

    /** The carrier's invoices from startDate to endDate. */
    private static JSONObject carrierList(Map<String, String> p) throws JSONException, ParseException {
        String[] carrier = carrier(p.get("cardNo"), p.get("cardEncrypt"));
        if (carrier == null || !carrier[0].equals(p.get("cardType"))) {
            return code(403, "card number or verify code refused");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        JSONArray list = new JSONArray();
        for (Issued invoice : INVOICES) {
            if (p.get("cardNo").equals(invoice.cardNo) && invoice.date.compareTo(p.get("startDate")) >= 0
                    && invoice.date.compareTo(p.get("endDate")) <= 0) {
                list.put(new JSONObject().put("invNum", invoice.invNum).put("cardType", carrier[0])
                        .put("cardNo", invoice.cardNo).put("amount", invoice.amount.toPlainString())
                        .put("invDate", new JSONObject().put("time", format.parse(invoice.date + " " + invoice.time).getTime()))
                        .put("invoiceTime", invoice.time).put("sellerName", invoice.sellerName)
                        .put("sellerBan", invoice.sellerBan));
            }
        }
        return code(200, "Success").put("details", list);
    }

    /** One of the carrier's invoices, by number and date. */
    private static JSONObject carrierDetail(Map<String, String> p) throws JSONException {
        String[] carrier = carrier(p.get("cardNo"), p.get("cardEncrypt"));
        if (carrier == null || !carrier[0].equals(p.get("cardType"))) {
            return code(403, "card number or verify code refused");
        }
        for (Issued invoice : INVOICES) {
            if (p.get("cardNo").equals(invoice.cardNo) && invoice.invNum.equals(p.get("invNum"))
                    && invoice.date.equals(p.get("invDate"))) {
                return details(invoice, 200);
            }
        }
        return code(404, "no such invoice");
    }

    /** The term's numbers, every list filled to its length with "". */
    private static JSONObject winning(String term) throws JSONException {
        String[] numbers = WINNING.get(term);
        if (numbers == null) {
            return code("404", "no winning list for " + term);
        }
        JSONObject reply = code("200", "Success").put("invoYm", term).put("superPrizeNo", numbers[0]);
        String[][] names = {{"spcPrizeNo", "spcPrizeNo2", "spcPrizeNo3"}, new String[10], new String[6]};
        for (int i = 0; i < 10; i++) {
            names[1][i] = "firstPrizeNo" + (i + 1);
            if (i < 6) {
                names[2][i] = "sixthPrizeNo" + (i + 1);
            }
        }
        for (int list = 0; list < 3; list++) {
            String[] given = numbers[list + 1].trim().isEmpty() ? new String[0] : numbers[list + 1].trim().split(" +");
            for (int i = 0; i < names[list].length; i++) {
                reply.put(names[list][i], i < given.length ? given[i] : "");
            }
        }
        return reply;
    }
}
