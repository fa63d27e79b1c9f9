// Stand-in for the social network's story.post endpoint, which can't be had here: a small working
// replacement, not the real server. It serves HTTPS on 127.0.0.1:443 with a self-signed
// certificate for social.example that it makes on its first start (<folder>/social.example.p12),
// and a trust store holding it for the app (<folder>/truststore.p12), both with password
// "changeit". It takes POST /api/v2/method/story.post as multipart form data, keeps each story in
// <folder>/<time>_<accountId>/ (the file under its name, and story.txt with title, description and
// account id) and answers {"error":false,"story_update":"success"}, or {"error":true,...} when
// accountId or accessToken is empty or story_file is missing or empty.
// Run, as root for port 443: java stubs/StoryServer.java [folder, default stories]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoryServer {

    private static final String PASSWORD = "changeit";
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stories");
        Files.createDirectories(folder);
        Path keyStoreFile = folder.resolve("social.example.p12");
        if (!Files.exists(keyStoreFile)) {
            new ProcessBuilder("keytool", "-genkeypair", "-alias", "social.example", "-keyalg", "RSA",
                    "-dname", "CN=social.example", "-ext", "SAN=dns:social.example", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(), "-storepass", PASSWORD)
                    .inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        // The client's trust store: the certificate alone, as a trusted entry.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("social.example", keyStore.getCertificate("social.example"));
        try (OutputStream out = Files.newOutputStream(folder.resolve("truststore.p12"))) {
            trust.store(out, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v2/method/story.post", exchange -> {
            try {
                answer(exchange, 200, post(exchange, folder));
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, "{\"error\":true,\"error_description\":\"server error\"}");
            }
        });
        server.start();
        System.out.println("story.post stand-in on https://social.example (127.0.0.1:443), keeping stories in " + folder);
    }

    private static String post(HttpExchange exchange, Path folder) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!exchange.getRequestMethod().equals("POST") || at < 0) {
            return "{\"error\":true,\"error_description\":\"multipart POST expected\"}";
        }
        // ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        for (String part : body.split("--" + type.substring(at + 9).replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) continue;
            fields.put(name.group(1), part.substring(split + 4, part.length() - 2));
            if (name.group(1).equals("story_file") && name.group(3) != null) fileName = Paths.get(name.group(3)).getFileName().toString();
        }
        String accountId = fields.getOrDefault("accountId", "");
        if (accountId.isEmpty() || fields.getOrDefault("accessToken", "").isEmpty()) {
            return "{\"error\":true,\"error_description\":\"not signed in\"}";
        }
        if (fileName == null || fields.get("story_file").isEmpty()) {
            return "{\"error\":true,\"error_description\":\"story_file is missing\"}";
        }
        Path story = Files.createDirectories(folder.resolve(System.currentTimeMillis() + "_" + accountId.replaceAll("\\W", "")));
        Files.write(story.resolve(fileName), fields.get("story_file").getBytes(StandardCharsets.ISO_8859_1));
        String text = "accountId: " + accountId + "\ntitle: " + fields.getOrDefault("story_title", "")
                + "\ndescription: " + fields.getOrDefault("story_description", "") + "\n";
        Files.write(story.resolve("story.txt"), text.getBytes(StandardCharsets.ISO_8859_1));
        System.out.println("kept " + story.resolve(fileName));
        return "{\"error\":false,\"story_update\":\"success\"}";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
