// Stand-in for the sign-in service's token check, which is not rebuilt here. Run it as
//   java stubs/CheckTokenServer.java PORT TOKENS_FILE
// POST /oauth/check_token with form field "token" and HTTP Basic client credentials people:people-secret
// answers {"active":true, ...claims} for a token listed in the file (lines token={"tenant":...}),
// {"active":false} for another, and 401 for wrong client credentials.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

public class CheckTokenServer {
    private static final String CLIENT = "Basic "
        + Base64.getEncoder().encodeToString("people:people-secret".getBytes(StandardCharsets.UTF_8));

    public static void main(String[] args) throws IOException {
        Properties tokens = new Properties();
        try (FileReader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            tokens.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/oauth/check_token", exchange -> answer(exchange, tokens));
        server.start();
        System.out.println("Check-token stand-in on port " + args[0]);
    }

    private static void answer(HttpExchange exchange, Properties tokens) throws IOException {
        if (!CLIENT.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        String claims = null;
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            if (field.startsWith("token=")) {
                claims = tokens.getProperty(URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8));
            }
        }
        String json = claims == null ? "{\"active\":false}" : "{\"active\":true," + claims.trim().substring(1);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
