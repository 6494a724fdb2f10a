package com.elvinex.d2r.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for GitHub (api.github.com and github.com) and for drivers.example, which can't be
 * reached here: an HTTPS server on 127.0.0.1:443 (the build points the host names here with
 * -Djdk.net.hosts.file and trusts its certificate, -Dgithub.keystore / -Dgithub.pass). Tests only.
 *
 * It serves a folder: {@code <owner>/<repo>/<tag>/} is a release whose files are its assets and
 * whose {@code .release} file (properties) gives {@code body}, {@code published_at},
 * {@code draft} and {@code prerelease}; {@code drivers.example/<path>} is a plain file.
 */
public final class GitHub implements AutoCloseable {
    private final File root;
    private final HttpsServer server;

    private GitHub(File root) throws Exception {
        this.root = root;
        char[] pass = System.getProperty("github.pass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("github.keystore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    /** Serves {@code root} until closed. */
    public static GitHub serve(File root) throws Exception {
        return new GitHub(root);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = x.getRequestURI().getPath();
        String[] p = path.substring(1).split("/");
        byte[] out = null;
        try {
            if (host.equals("drivers.example")) {
                out = read(new File(root, "drivers.example" + path));
            } else if (host.equals("github.com") && p.length == 6 && p[2].equals("releases")
                    && p[3].equals("download")) {
                // Answers a download with 200 and the file itself, where github.com answers
                // release downloads with a redirect.
                out = read(new File(root, p[0] + "/" + p[1] + "/" + p[4] + "/" + p[5]));
            } else if (host.equals("api.github.com") && p.length >= 4 && p[0].equals("repos")
                    && p[3].equals("releases")) {
                List<JSONObject> all = releases(p[1], p[2]);
                if (p.length == 4) {
                    String q = x.getRequestURI().getQuery();
                    // Only a query beginning with per_page= is read, and the count is not capped.
                    // Other parameters such as page are ignored, unlike the GitHub API, which
                    // pages results and allows at most 100 per page.
                    int n = q != null && q.startsWith("per_page=") ? Integer.parseInt(q.substring(9)) : 30;
                    out = new JSONArray(all.subList(0, Math.min(n, all.size()))).toString()
                            .getBytes(StandardCharsets.UTF_8);
                } else if (p.length == 5 && p[4].equals("latest")) {
                    for (JSONObject r : all)
                        if (out == null && !r.getBoolean("draft") && !r.getBoolean("prerelease"))
                            out = r.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (out == null) {
            out = "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(404, out.length);
        } else {
            x.sendResponseHeaders(200, out.length);
        }
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    private static byte[] read(File f) throws IOException {
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** The repository's releases, newest first. */
    private List<JSONObject> releases(String owner, String repo) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        File[] tags = new File(root, owner + "/" + repo).listFiles(File::isDirectory);
        if (tags == null) return out;
        for (File tag : tags) {
            Properties about = new Properties();
            try (InputStream in = new FileInputStream(new File(tag, ".release"))) {
                about.load(in);
            }
            String site = "https://github.com/" + owner + "/" + repo + "/releases/";
            JSONArray assets = new JSONArray();
            for (File f : tag.listFiles(f -> !f.getName().startsWith(".")))
                assets.put(new JSONObject().put("name", f.getName()).put("size", f.length())
                        .put("browser_download_url", site + "download/" + tag.getName() + "/" + f.getName())
                        .put("digest", "sha256:" + sha256(f)));
            out.add(new JSONObject().put("tag_name", tag.getName())
                    .put("html_url", site + "tag/" + tag.getName())
                    .put("body", about.getProperty("body", ""))
                    .put("draft", Boolean.parseBoolean(about.getProperty("draft")))
                    .put("prerelease", Boolean.parseBoolean(about.getProperty("prerelease")))
                    .put("published_at", about.getProperty("published_at", ""))
                    .put("assets", assets));
        }
        out.sort((a, b) -> b.optString("published_at").compareTo(a.optString("published_at")));
        return out;
    }

    private static String sha256(File f) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
