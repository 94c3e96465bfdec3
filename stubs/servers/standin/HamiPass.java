package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the HamiPass licence server (H1: POST https://hamifans.renvifen.net/HamiPass/AuthCS,
 * read by valneria.common.update.HamiVerifier). It knows no subscriber, so it refuses every check:
 * its XML answer carries result "fail" and, in message, the refusal's code: 001 for a request that
 * is not a POST to /HamiPass/AuthCS, 002 when a form field (serviceId, appId, os, device) is missing,
 * else 012 (the account was not found).
 */
public class HamiPass {

    static void register() {
        Servers.route("hamifans.renvifen.net", HamiPass::authCS);
    }

    private static void authCS(HttpExchange exchange) throws IOException {
        String code = "012";
        if (!"POST".equals(exchange.getRequestMethod()) || !"/HamiPass/AuthCS".equals(exchange.getRequestURI().getPath())) {
            code = "001";
        } else {
            Map<String, String> form = Servers.params(exchange);
            for (String field : new String[] {"serviceId", "appId", "os", "device"}) {
                if (form.get(field) == null || form.get(field).isEmpty()) {
                    code = "002";
                }
            }
        }
        Servers.send(exchange, 200, "text/xml; charset=utf-8",
                "<AuthCS><result>fail</result><message>" + code + "</message></AuthCS>");
    }
}
