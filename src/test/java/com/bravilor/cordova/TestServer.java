/*
 * Serves the files written under a temporary root in answer to GET, and records every request as
 * "METHOD path". A POST's Content-Type and body are kept, and the POST is answered with
 * postStatus. The server binds port 0 so the system picks a free port, which host() and url() read
 * back. The fields the server thread writes are volatile or a CopyOnWriteArrayList, so the test
 * thread sees them.
 */
package com.bravilor.cordova;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: a static file server over a folder on 127.0.0.1 that also takes POSTs. */
public class TestServer {
    public final File root;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String postType;
    public volatile byte[] postBody;
    public volatile int postStatus = 200;
    private final HttpServer server;

    public TestServer() throws IOException {
        root = Files.createTempDirectory("served").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            byte[] body = new byte[0];
            // Any request that is neither a POST nor a GET of an existing file answers 404 with no
            // body.
            int status = 404;
            if (exchange.getRequestMethod().equals("POST")) {
                postType = exchange.getRequestHeaders().getFirst("Content-Type");
                postBody = readAll(exchange.getRequestBody());
                status = postStatus;
            } else if (new File(root, path).isFile()) {
                body = Files.readAllBytes(new File(root, path).toPath());
                status = 200;
            }
            // A length of -1 tells HttpServer there is no body; 0 would mean chunked encoding.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** host:port, with no scheme. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + host() + path;
    }

    public File write(String path, byte[] bytes) throws IOException {
        File file = new File(root, path);
        // Parent folders are created, so nested paths such as /files/a.bin can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    public void stop() {
        server.stop(0);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies 4096-byte chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
