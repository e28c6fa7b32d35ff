/*
 * Stand-in for the tracking library's API server, which can't be had here: a small working
 * replacement on the JDK's HttpServer, bound to 127.0.0.1. GET serves the files of the folder
 * given at start (the message list, images, markup); POST to /chunks appends each body, one line
 * each, to chunks.jsonl in that folder and answers 200; GET /chunks returns what was received.
 *
 * By hand: java stubs/apistub/ApiServerStub.java FOLDER [PORT]
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class ApiServerStub {
    public static final String CHUNK_PATH = "/chunks";

    private final HttpServer server;
    private final File folder;

    private ApiServerStub(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServerStub start(File folder, int port) throws IOException {
        return new ApiServerStub(folder, port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private File chunkFile() {
        return new File(folder, "chunks.jsonl");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        int status = 200;
        if (path.equals(CHUNK_PATH) && exchange.getRequestMethod().equals("POST")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Files.write(chunkFile().toPath(), (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = path.equals(CHUNK_PATH) ? chunkFile() : new File(folder, path);
            boolean inFolder = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
            if (exchange.getRequestMethod().equals("GET") && inFolder && file.isFile()) {
                answer = Files.readAllBytes(file.toPath());
            } else {
                status = path.equals(CHUNK_PATH) ? 200 : 404;
                answer = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/apistub/ApiServerStub.java FOLDER [PORT]");
            System.exit(2);
        }
        ApiServerStub stub = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("API server stand-in serving " + args[0] + " at " + stub.baseUrl());
    }
}
