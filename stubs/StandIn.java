// Stand-in for the maker's servers vendor.example, calendar-app.example and apps.example,
// for tests and tries; not the real service. It never issues a licence record.
// Run from the project root: java stubs/StandIn.java <dataDir>  (needs <dataDir>/standin.p12, see stubs/run.sh)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class StandIn {
    static Path data;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]);
        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("standin.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in listening on https://127.0.0.1:443, data in " + data.toAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            if (path.equals("/sync") && method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                status = send(ex, 200, "text/plain; charset=utf-8", sync(body).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                Path f = Paths.get("stubs", "files", name);
                if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(f)) {
                    status = send(ex, 404, "text/plain", "not found\n".getBytes());
                } else {
                    String type = name.endsWith(".json") ? "application/json" : "application/octet-stream";
                    status = send(ex, 200, type, Files.readAllBytes(f));
                }
            } else if (path.equals("/getfile.php") && query != null && query.matches("fid=\\d{1,9}")) {
                // The app opens this GET with doOutput set, so the method is not checked. A missing
                // file is a short answer, not a 404: the app tells "no beta" by the size it got.
                Path f = data.resolve(query.substring(4));
                status = Files.isRegularFile(f) ? send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f))
                        : send(ex, 200, "text/plain", "no file\n".getBytes());
            } else {
                status = send(ex, 404, "text/plain", "not found\n".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            try { send(ex, 500, "text/plain", "error\n".getBytes()); } catch (Exception ignored) { }
        } finally {
            System.out.println(new Date() + " " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                    + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    // Parameters joined with "&&", each split on its first "=", values raw.
    static String sync(String body) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String part : body.split("&&")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(part.substring(0, eq), part.substring(eq + 1));
        }
        if ("4".equals(p.get("fl"))) {
            String bk = p.getOrDefault("bk", "").trim();
            String size;
            try { size = "" + Base64.getMimeDecoder().decode(bk).length; } catch (IllegalArgumentException e) { size = "invalid"; }
            String line = "eml=" + esc(p.get("eml")) + "\tbackup=" + size + "\tmd=" + esc(p.get("md")) + "\n";
            synchronized (StandIn.class) {
                Files.createDirectories(data); // "mvn clean" may have removed it
                Files.writeString(data.resolve("messages.txt"), line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            return "msg=Thank you for your message.\n";
        }
        // Every other flag asks for a licence or activation: always a refusal, never an rc= line.
        String promo = p.getOrDefault("promo", "");
        return promo.isEmpty() ? "msg=No licence for this device.\n" : "msg=The code was not accepted.\n";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
    }

    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        return status;
    }
}
