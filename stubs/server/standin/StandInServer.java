// Stands in for the input method's account, dictionary backup, PC merge, update, word and
// feedback server: a small HTTP server on 127.0.0.1 that keeps its data under one folder.
// Start: mvn -q test-compile && java -cp target/test-classes standin.StandInServer [port] [folder]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Folder layout: users/NAME/password, users/NAME/dict.zip (the backup) with dict.part while an
 * upload is incomplete and backuptime, users/NAME/pc.zip (the user's PC dictionary) and
 * merged.zip; update/N.apk (version code N); words.txt (lines "date TAB pinyin TAB word");
 * feedback.txt and stats.txt (what clients sent).
 */
public class StandInServer {
    public static final int DEFAULT_PORT = 8610;

    private final HttpServer mServer;

    private final File mData;

    public StandInServer(File data, int port) throws IOException {
        mData = data;
        mData.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(new File(args.length > 1 ? args[1] : "server-data"),
                args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Listening on " + s.getBaseUrl() + ", data in " + s.mData.getAbsolutePath());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int i = pair.indexOf('=');
                if (i > 0 && "application/x-www-form-urlencoded".equals(header(ex, "Content-Type"))) {
                    form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                            URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
            if (path.startsWith("files/")) {
                File f = new File(mData, path.substring(6)).getCanonicalFile();
                if (!f.isFile() || !f.getPath().startsWith(mData.getCanonicalPath() + File.separator)) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, f.length());
                    ex.getResponseBody().write(Files.readAllBytes(f.toPath()));
                }
                ex.close();
                return;
            }
            StringBuilder xml = new StringBuilder();
            switch (path) {
                case "register": register(form, xml); break;
                case "login": login(form, xml); break;
                case "feedback": feedback(form, xml); break;
                case "words": words(ex, xml); break;
                case "update": update(ex, xml); break;
                case "dict": upload(ex, body, xml); break;
                case "merge": merge(ex, body, xml); break;
                case "stats": stats(body, xml); break;
                default: ex.sendResponseHeaders(404, -1); ex.close(); return;
            }
            byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n" + xml + "</root>\n")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
        ex.close();
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static void el(StringBuilder xml, String key, Object value) {
        xml.append("  <").append(key).append('>').append(escape(String.valueOf(value)))
                .append("</").append(key).append(">\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private File user(String name) {
        return new File(mData, "users/" + name);
    }

    /** The user's folder, or null after adding an error when the name or password is wrong. */
    private File signIn(String name, String password, StringBuilder xml) throws IOException {
        File pw = new File(user(name), "password");
        if (!name.matches("[A-Za-z0-9_.@-]+") || !pw.isFile()
                || !Files.readString(pw.toPath()).equals(password)) {
            el(xml, "error", "No account matches " + name + " and this password");
            return null;
        }
        return user(name);
    }

    private void register(Map<String, String> form, StringBuilder xml) throws IOException {
        String name = form.getOrDefault("u", "");
        String password = form.getOrDefault("p", "");
        if (!name.matches("[A-Za-z0-9_.@-]+")) {
            el(xml, "error", "User names may use only letters, digits and . _ @ -");
        } else if (password.isEmpty()) {
            el(xml, "error", "The password is empty");
        } else if (!user(name).mkdirs()) {
            el(xml, "error", "The user name " + name + " is taken");
        } else {
            Files.writeString(new File(user(name), "password").toPath(), password);
            el(xml, "content", "Account " + name + " created");
        }
    }

    private void login(Map<String, String> form, StringBuilder xml) throws IOException {
        String name = form.getOrDefault("u", "");
        File dir = signIn(name, form.getOrDefault("p", ""), xml);
        if (dir == null) {
            return;
        }
        el(xml, "content", "Signed in as " + name);
        if (new File(dir, "dict.zip").isFile()) {
            el(xml, "backuptime", Files.readString(new File(dir, "backuptime").toPath()));
            el(xml, "keyurl", getBaseUrl() + "files/users/" + name + "/dict.zip");
        }
    }

    private void feedback(Map<String, String> form, StringBuilder xml) throws IOException {
        String text = form.getOrDefault("feedback", "");
        append("feedback.txt", text.replace('\n', ' ') + "\t" + form.getOrDefault("contact", ""));
        el(xml, "content", "Thank you. Your feedback of " + text.length() + " characters was received.");
    }

    private void stats(byte[] body, StringBuilder xml) throws IOException {
        append("stats.txt", new String(body, StandardCharsets.UTF_8));
        el(xml, "update", "success");
    }

    private void append(String file, String line) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(mData, file), true)) {
            out.write((System.currentTimeMillis() + "\t" + line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void update(HttpExchange ex, StringBuilder xml) {
        int version = Integer.parseInt(header(ex, "version").isEmpty() ? "0" : header(ex, "version"));
        File newest = null;
        int best = version;
        File[] apks = new File(mData, "update").listFiles();
        for (File f : apks == null ? new File[0] : apks) {
            String n = f.getName();
            if (n.matches("\\d+\\.apk") && Integer.parseInt(n.substring(0, n.length() - 4)) > best) {
                best = Integer.parseInt(n.substring(0, n.length() - 4));
                newest = f;
            }
        }
        if (newest == null) {
            el(xml, "content", "Version " + version + " is the newest version.");
        } else {
            el(xml, "updateurl", getBaseUrl() + "files/update/" + newest.getName());
            el(xml, "content", "Version " + best + " is available.");
            el(xml, "size", newest.length());
        }
    }

    /** Words added after the client's last update date. */
    private void words(HttpExchange ex, StringBuilder xml) throws IOException {
        String since = header(ex, "preupdate");
        String date = since;
        int n = 0;
        File f = new File(mData, "words.txt");
        for (String line : f.isFile() ? Files.readAllLines(f.toPath()) : new ArrayList<String>()) {
            String[] w = line.split("\t");
            if (w.length == 3 && w[0].compareTo(since) > 0) {
                xml.append("  <word pinyin=\"").append(escape(w[1])).append("\" index=\"").append(n++)
                        .append("\">").append(escape(w[2])).append("</word>\n");
                date = w[0].compareTo(date) > 0 ? w[0] : date;
            }
        }
        el(xml, "date", date);
        el(xml, "text", n + " new words");
    }

    /** Writes the body at the client's offset; the backup is complete when the total has arrived. */
    private void upload(HttpExchange ex, byte[] body, StringBuilder xml) throws IOException {
        File dir = signIn(header(ex, "user"), header(ex, "password"), xml);
        if (dir == null) {
            return;
        }
        long offset = Long.parseLong(header(ex, "dictoffset"));
        long total = Long.parseLong(header(ex, "dicttotal"));
        File part = new File(dir, "dict.part");
        if (offset > (part.isFile() ? part.length() : 0)) {
            el(xml, "error", "The backup on the server has only " + part.length() + " bytes");
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
            raf.setLength(offset);
            raf.seek(offset);
            raf.write(body);
        }
        if (offset + body.length < total) {
            el(xml, "content", (offset + body.length) + " of " + total + " bytes");
            return;
        }
        Files.move(part.toPath(), new File(dir, "dict.zip").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String time = String.valueOf(System.currentTimeMillis());
        Files.writeString(new File(dir, "backuptime").toPath(), time);
        el(xml, "content", "all");
        el(xml, "backuptime", time);
    }

    /**
     * Merges the uploaded dictionary with the user's PC dictionary: files of the same name are
     * joined line by line (binary files keep the phone's copy), other files are taken as they are.
     */
    private void merge(HttpExchange ex, byte[] body, StringBuilder xml) throws IOException {
        String name = header(ex, "user");
        File dir = signIn(name, header(ex, "password"), xml);
        if (dir == null) {
            return;
        }
        File pc = new File(dir, "pc.zip");
        if (!pc.isFile()) {
            el(xml, "error", "There is no PC dictionary for " + name);
            return;
        }
        Map<String, byte[]> merged = unzip(Files.readAllBytes(pc.toPath()));
        int added = 0;
        for (Map.Entry<String, byte[]> e : unzip(body).entrySet()) {
            byte[] old = merged.get(e.getKey());
            if (old == null || isBinary(old) || isBinary(e.getValue())) {
                merged.put(e.getKey(), e.getValue());
                continue;
            }
            Set<String> lines = new LinkedHashSet<>(List.of(new String(e.getValue(), StandardCharsets.UTF_8).split("\n")));
            int before = lines.size();
            lines.addAll(List.of(new String(old, StandardCharsets.UTF_8).split("\n")));
            added += lines.size() - before;
            merged.put(e.getKey(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "merged.zip")))) {
            for (Map.Entry<String, byte[]> e : merged.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        el(xml, "keyurl", getBaseUrl() + "files/users/" + name + "/merged.zip");
        el(xml, "info", added + " entries added from the PC dictionary");
    }

    private static boolean isBinary(byte[] data) {
        for (byte b : data) {
            if (b == 0) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, byte[]> unzip(byte[] data) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (!e.isDirectory()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                files.put(e.getName(), out.toByteArray());
            }
        }
        return files;
    }
}
