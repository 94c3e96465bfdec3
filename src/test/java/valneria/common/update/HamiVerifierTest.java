package valneria.common.update;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lib.cwmoneyex.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import valneria.lib.Prefs;

@RunWith(RobolectricTestRunner.class)
public class HamiVerifierTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The check HamiVerifier.verify runs on its worker thread, against the given address. */
    private String check(String uri) throws Exception {
        HamiVerifier verifier = new HamiVerifier();
        Method sendAuthRequest = HamiVerifier.class.getDeclaredMethod("sendAuthRequest",
                Context.class, String.class, String.class, String.class, String.class, String.class);
        sendAuthRequest.setAccessible(true);
        sendAuthRequest.invoke(verifier, context, uri, "id", "app", "os", "device");
        return verifier.message;
    }

    @Test
    public void aRefusingCodeFromTheServerIsNotASuccess() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "<reply><result>fail</result><message>50</message></reply>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            assertEquals(context.getString(R.string.CHT_ERR_050), check("http://localhost:" + server.getAddress().getPort() + "/HamiPass/AuthCS"));
        } finally {
            server.stop(0);
        }
        assertEquals("", Prefs.getString(context, "keyHamiVerifyTime", ""));
    }

    @Test
    public void aServerThatCannotBeReachedIsNotASuccess() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        assertEquals(context.getString(R.string.CHT_ERR_011), check("http://localhost:" + closedPort + "/HamiPass/AuthCS"));
        assertEquals("", Prefs.getString(context, "keyHamiVerifyTime", ""));
    }
}
