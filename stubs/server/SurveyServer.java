/*
 * Stand-in for the survey server, which can't be had here: the JDK's HTTP server on localhost.
 * It answers from the survey files in a data folder (<code>.json, the survey JSON; "expired": true
 * marks an expired survey) and keeps what it is sent in a store folder (results/, photos/).
 *
 *   java stubs/server/SurveyServer.java [port] [data folder] [store folder]
 *   (defaults: 8765, stubs/surveys, target/server-store)
 *
 * GET  /surveys/<code>/  the survey; 404 for an unknown code, 400 for a malformed one, 410 with
 *                        {"detail":"expired"} for an expired survey
 * POST /results/         {survey_uuid, result_uuid, result_data}: kept as results/<result_uuid>.json;
 *                        410 with {"detail":"expired"} for an expired survey
 * POST /photos/          multipart/form-data: the part "file" kept as photos/<its file name>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class SurveyServer {
    private static final Pattern CODE = Pattern.compile("/surveys/([^/]*)/?");
    private static final Pattern EXPIRED = Pattern.compile("\"expired\"\\s*:\\s*true");

    private final Path data;
    private final Path store;

    private SurveyServer(Path data, Path store) {
        this.data = data;
        this.store = store;
    }

    public static HttpServer start(int port, Path data, Path store) throws IOException {
        SurveyServer handlers = new SurveyServer(data, store);
        Files.createDirectories(store.resolve("results"));
        Files.createDirectories(store.resolve("photos"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/surveys/", exchange -> handlers.handle(exchange, handlers::survey));
        server.createContext("/results/", exchange -> handlers.handle(exchange, handlers::result));
        server.createContext("/photos/", exchange -> handlers.handle(exchange, handlers::photo));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/surveys");
        Path store = Path.of(args.length > 2 ? args[2] : "target/server-store");
        start(port, data, store);
        System.out.println("Survey server on http://localhost:" + port + "/, data " + data + ", store " + store);
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (RuntimeException | IOException e) {
            answer(exchange, 500, "{\"detail\":\"" + e.getClass().getSimpleName() + "\"}");
        } finally {
            exchange.close();
        }
    }

    private void survey(HttpExchange exchange) throws IOException {
        Matcher m = CODE.matcher(exchange.getRequestURI().getPath());
        if (!exchange.getRequestMethod().equals("GET") || !m.matches()) {
            answer(exchange, 405, "{\"detail\":\"not allowed\"}");
        } else if (!m.group(1).matches("[a-z0-9]{6}")) {
            answer(exchange, 400, "{\"detail\":\"malformed code\"}");
        } else if (!Files.isRegularFile(data.resolve(m.group(1) + ".json"))) {
            answer(exchange, 404, "{\"detail\":\"not found\"}");
        } else {
            String survey = Files.readString(data.resolve(m.group(1) + ".json"));
            if (EXPIRED.matcher(survey).find()) {
                answer(exchange, 410, "{\"detail\":\"expired\"}");
            } else {
                answer(exchange, 200, survey);
            }
        }
    }

    private void result(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String surveyUuid = field(body, "survey_uuid");
        String resultUuid = field(body, "result_uuid");
        if (surveyUuid == null || resultUuid == null || !body.contains("\"result_data\"")) {
            answer(exchange, 400, "{\"detail\":\"survey_uuid, result_uuid and result_data are required\"}");
            return;
        }
        String survey = surveyWithUuid(surveyUuid);
        if (survey == null) {
            answer(exchange, 404, "{\"detail\":\"unknown survey\"}");
        } else if (EXPIRED.matcher(survey).find()) {
            answer(exchange, 410, "{\"detail\":\"expired\"}");
        } else {
            Files.writeString(store.resolve("results").resolve(safeName(resultUuid) + ".json"), body);
            answer(exchange, 201, "{\"result_uuid\":\"" + resultUuid + "\"}");
        }
    }

    private void photo(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) {
            answer(exchange, 400, "{\"detail\":\"multipart/form-data expected\"}");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher file = Pattern.compile("name=\"file\"; filename=\"([^\"]+)\"").matcher(headers);
            if (file.find()) {
                // the part's content ends with the CRLF before the next delimiter
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                Files.write(store.resolve("photos").resolve(safeName(file.group(1))), content);
                answer(exchange, 201, "{\"file\":\"" + file.group(1) + "\"}");
                return;
            }
            start = next;
        }
        answer(exchange, 400, "{\"detail\":\"no part named file\"}");
    }

    /** The survey whose own uuid, the first "uuid" in its file, is the given one. */
    private String surveyWithUuid(String uuid) throws IOException {
        try (Stream<Path> files = Files.list(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String survey = Files.readString(file);
                if (uuid.equals(field(survey, "uuid"))) return survey;
            }
        }
        return null;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String safeName(String name) {
        return Path.of(name).getFileName().toString();
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
