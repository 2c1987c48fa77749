/*
 * Stand-in for the release service that DBUpdaterService reads, which can't be had here. On
 * loopback it serves the latest release (its tag and the busguides.db and info.json assets, whose
 * addresses point back at it), info.json with the db_md5 of the database file it serves, and that
 * file.
 */
package com.torrorio.sgbuses.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseServer {
    private final HttpServer server;
    private final Path database;
    private final String tagName;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** When set, downloads of the database stop halfway, as a broken transfer does. */
    public volatile boolean breakDownloads;

    public ReleaseServer(Path database, String tagName) throws IOException {
        this.database = database;
        this.tagName = tagName;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The address to give DBUpdaterService.latestGitHubReleaseURL. */
    public String latestReleaseURL() {
        // GitHub's path carries the owner and repo, as /repos/{owner}/{repo}/releases/latest; this
        // stub answers only this fixed path.
        return base() + "/repos/releases/latest";
    }

    /** The paths requested so far. */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body;
        try {
            if (path.equals("/repos/releases/latest")) {
                JSONArray assets = new JSONArray();
                for (String name : new String[] { "busguides.db", "info.json" }) {
                    assets.put(new JSONObject().put("name", name).put("browser_download_url", base() + "/download/" + name));
                }
                // Gives only tag_name and each asset's name and browser_download_url, while
                // GitHub's release JSON has many more fields.
                body = new JSONObject().put("tag_name", tagName).put("assets", assets).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/download/info.json")) {
                body = new JSONObject().put("db_md5", md5(Files.readAllBytes(database))).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/download/busguides.db")) {
                body = Files.readAllBytes(database);
                if (breakDownloads) {
                    body = Arrays.copyOf(body, body.length / 2);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
