// Stand-in for the quiz server, which can't be had here. It answers the app's four list routes
// with JSON arrays made from quizzes.tsv beside it, paged [from, to), serves each quiz's page at
// its quiz_url and the one image quiz.png; other paths answer 404.
// Run from the project's root: java stubs/QuizServer.java [port] (the port of cent_url, 8080, by
// default).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuizServer {

    private static final Pattern LIST = Pattern.compile(
            "/api/plaza/(quizes/all/0/digest|quizes/all/0/pub|collections|quizes/coll/(\\w+)/recent)/(\\d+)/(\\d+)");
    private static final Pattern PAGE = Pattern.compile("/quiz/(\\w+)");
    private static final List<String[]> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/quizzes.tsv"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", QuizServer::answer);
        server.start();
        System.out.println("quiz server on port " + port);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Matcher list = LIST.matcher(path);
        Matcher page = PAGE.matcher(path);
        String[] quiz = page.matches() ? find(page.group(1)) : null;
        if (list.matches()) {
            List<String> items = new ArrayList<>();
            for (String[] row : rows) {
                if (inList(row, list.group(1), list.group(2))) {
                    items.add(json(row, base));
                }
            }
            int from = Integer.parseInt(list.group(3));
            int to = Math.min(Integer.parseInt(list.group(4)), items.size());
            send(exchange, 200, "application/json; charset=utf-8",
                    text("[" + String.join(",", from < to ? items.subList(from, to) : List.of()) + "]"));
        } else if (quiz != null) {
            send(exchange, 200, "text/html; charset=utf-8", text("<html><head><meta charset=\"utf-8\"><title>" + quiz[2]
                    + "</title></head><body><h1>" + quiz[2] + "</h1></body></html>"));
        } else if (path.equals("/quiz.png")) {
            send(exchange, 200, "image/png", Files.readAllBytes(Path.of("stubs/quiz.png")));
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", text("not found: " + path));
        }
    }

    /** Collections for "collections"; quizzes for the others: all, the featured ones, or one collection's. */
    private static boolean inList(String[] row, String list, String collection) {
        if (list.equals("collections")) {
            return row[0].equals("c");
        }
        if (!row[0].equals("q")) {
            return false;
        }
        if (list.endsWith("digest")) {
            return row[5].equals("1");
        }
        return collection == null || row[6].equals(collection);
    }

    private static String[] find(String quizId) {
        for (String[] row : rows) {
            if (row[0].equals("q") && row[1].equals(quizId)) {
                return row;
            }
        }
        return null;
    }

    private static String json(String[] row, String base) {
        if (row[0].equals("c")) {
            return "{\"id\":" + row[1] + ",\"title\":" + quote(row[2]) + ",\"cover_img\":" + quote(base + "/quiz.png") + "}";
        }
        return "{\"id\":" + row[1] + ",\"title_pub\":" + quote(row[2])
                + (row[7].equals("1") ? ",\"media_url_pub\":" + quote(base + "/quiz.png") : "")
                + ",\"publish_status\":" + row[3] + ",\"takenum\":" + row[4]
                + ",\"quiz_url\":" + quote(base + "/quiz/" + row[1]) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
