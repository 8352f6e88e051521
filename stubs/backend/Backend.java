/*
 * Backend stand-in: a local HTTPS server that plays the app's backend (every host the app names; the host is ignored,
 * the path picks the route) and Facebook's Graph "me" for runs and tests. Written from the app's callers; not the real
 * service. State lives in memory, seeded from seed.json; uploads, placeholder images and the outbox go to the work dir.
 * Run: java -cp gson.jar:classes Backend <seed.json> <workDir>   (-Dbackend.port=443, -Dbackend.outbox=<file>)
 * Replies: HTTP 200 with {"responseCode": n, "response": payload or message}; never 401/403 (a dead token gives 10).
 */
import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Backend {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    static final String PAGES = "https://admin.portal.example/pages/";
    static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    static final String NO_SESSION = "Your session has expired. Please sign in again.";
    static final SecureRandom RND = new SecureRandom();
    static JsonObject S;
    static Path files, outbox;
    static final Map<String, JsonObject> tokens = new HashMap<>();
    static final Map<String, Object[]> codes = new HashMap<>();          // reset code -> {user, issued ms}
    static final List<JsonObject> users = new ArrayList<>(), messages = new ArrayList<>();
    static final Map<String, Map<String, Double>> ratings = new HashMap<>(); // consultant id -> user id -> stars
    static int nextUser = 1000, nextMsg = 1;

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static class Raw {
        final int status; final String type; final byte[] data; String disposition;
        Raw(int status, String type, byte[] data) { this.status = status; this.type = type; this.data = data; }
    }

    static class Req {
        String method, path, host;
        final Map<String, String> q = new HashMap<>();
        JsonObject body = new JsonObject();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        JsonElement el(String k) {
            JsonElement e = body.get(k);
            if (e != null && !e.isJsonNull()) return e;
            return q.containsKey(k) ? new JsonPrimitive(q.get(k)) : null;
        }
        String p(String k) { JsonElement e = el(k); return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString(); }
        String p(String k, String def) { String v = p(k); return v == null ? def : v; }
        String base() { return "https://" + host; }
    }

    public static void main(String[] a) throws Exception {
        S = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(a[0])), StandardCharsets.UTF_8)).getAsJsonObject();
        Path work = Paths.get(a[1]).toAbsolutePath();
        files = work.resolve("files");
        outbox = Paths.get(System.getProperty("backend.outbox", work.resolve("outbox.txt").toString())).toAbsolutePath();
        prepare();
        placeholders(S);
        int port = Integer.getInteger("backend.port", 443);
        char[] pw = System.getProperty("backend.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(work.resolve("server.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer srv = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("backend.addr", "127.0.0.1")), port), 50);
        srv.setHttpsConfigurator(new HttpsConfigurator(ssl));
        srv.createContext("/", Backend::handle);
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.start();
        System.out.println("backend stand-in on https://127.0.0.1:" + port + ", outbox " + outbox);
    }

    // ---------------------------------------------------------------- plumbing

    static void handle(HttpExchange ex) throws IOException {
        Raw out;
        String path = ex.getRequestURI().getPath();
        try {
            Req r = parse(ex);
            Object res;
            synchronized (Backend.class) { res = route(r); }
            out = res instanceof Raw ? (Raw) res : envelope(200, (JsonElement) res);
        } catch (Fail f) {
            out = envelope(f.code, new JsonPrimitive(f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            out = envelope(500, new JsonPrimitive("Server error: " + e));
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + out.status + " " + (out.type.startsWith("application/json") && out.data.length < 160 ? new String(out.data, StandardCharsets.UTF_8) : out.data.length + " bytes"));
        ex.getResponseHeaders().set("Content-Type", out.type);
        if (out.disposition != null) ex.getResponseHeaders().set("Content-Disposition", out.disposition);
        ex.sendResponseHeaders(out.status, out.data.length == 0 ? -1 : out.data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out.data); }
    }

    static Raw envelope(int code, JsonElement payload) {
        JsonObject o = new JsonObject();
        o.addProperty("responseCode", code);
        o.add("response", payload);
        return new Raw(200, "application/json; charset=utf-8", G.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "api.backend.example" : host.replaceFirst(":443$", "");
        form(r.q, ex.getRequestURI().getRawQuery());
        byte[] b = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (m.find()) multipart(r, b, m.group(1));
        } else if (ct.contains("x-www-form-urlencoded")) {
            form(r.q, new String(b, StandardCharsets.UTF_8));
        } else if (b.length > 0) {
            String s = new String(b, StandardCharsets.UTF_8).trim();
            if (s.startsWith("{")) {
                try { r.body = JsonParser.parseString(s).getAsJsonObject(); } catch (Exception e) { throw new Fail(400, "Malformed JSON body."); }
            }
        }
        return r;
    }

    static void form(Map<String, String> into, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void multipart(Req r, byte[] b, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int hEnd = indexOf(b, crlf2, start);
            if (hEnd < 0) break;
            int next = indexOf(b, delim, hEnd + 4);
            if (next < 0) break;
            String headers = new String(b, start, hEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, hEnd + 4, Math.max(hEnd + 4, next - 2));
            String name = attr(headers, "name"), fn = attr(headers, "filename");
            boolean binary = fn != null || headers.toLowerCase(Locale.ROOT).matches("(?s).*content-type:\\s*+(?!text/).*");
            if (name != null && binary) {
                r.files.put(name, data);
                r.fileNames.put(name, fn == null ? name : fn);
            } else if (name != null) {
                String v = new String(data, StandardCharsets.UTF_8);
                r.body.add(name, v.trim().startsWith("{") || v.trim().startsWith("[") ? lenient(v) : new JsonPrimitive(v));
            }
            pos = next;
        }
    }

    static JsonElement lenient(String v) {
        try { return JsonParser.parseString(v); } catch (Exception e) { return new JsonPrimitive(v); }
    }

    static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- routes

    static Object route(Req r) throws Exception {
        String p = r.path;
        Matcher m;
        if (p.startsWith("/uploads/")) return file(p);
        if (p.startsWith("/pages/")) return page(p);
        if (p.matches("(/v[0-9.]+)?/me")) return graphMe(r);
        // A profile picture request gets a fixed 200x200 PNG with status 200 here, unlike the
        // Graph API, whose picture edge by default answers with a redirect to the image and
        // honours size parameters.
        if ((m = Pattern.compile("(?:/v[0-9.]+)?/(\\w+)/picture").matcher(p)).matches())
            return new Raw(200, "image/png", image("fb" + m.group(1), "png", 200, 200));
        if (!p.startsWith("/api/")) return new Raw(404, "text/plain", ("No such path: " + p).getBytes(StandardCharsets.UTF_8));
        p = p.substring(5);
        switch (p) {
            case "mobile/login": return login(r);
            case "mobile/register": return register(r);
            case "mobile/social/authenticate": return social(r);
            case "mobile/profile": return pubUser(user(r));
            case "mobile/profile/update": return updateProfile(r);
            case "mobile/profile/password/change": return changePassword(r);
            case "mobile/password/forgot": return forgot(r);
            case "mobile/password/reset": return reset(r);
            case "mobile/logout": user(r); tokens.remove(r.p("access_token")); return msg("You have been logged out.");
            case "mobile/cms/listing": return cmsListing(r);
            case "mobile/sliders/small": return pubs(search(r, list("tiles"), "name", "description"));
            case "mobile/sliders/main": return pubs(list("sliders"));
            case "slots/widget/mobile/slots": return paged(r, pubs(list("ads")));
            case "events/mobile/all": return paged(r, pubs(search(r, list("events"), "name", "description")));
            case "mobile/country/listing": return paged(r, pubs(sorted(search(r, list("countries"), "name"), "name")));
            case "mobile/study/level/listing": return paged(r, pubs(search(r, list("studyLevels"), "title")));
            case "mobile/institute/listing": return paged(r, pubs(search(r, list("institutes"), "name")));
            case "mobile/country/name/city/list": return cities(r);
            case "mobile/program/listing": return paged(r, pubs(sorted(search(r, list("programs"), "name"), "name")));
            case "mobile/university/listing": return universities(r);
            case "mobile/program/associated/list": return associatedPrograms(r);
            case "mobile/consultant/filter": return consultants(r);
            case "mobile/business/rating": return rating(r, false);
            case "mobile/business/rating/update": return rating(r, true);
            case "mobile/chat/connection/message": return conversation(r, false);
            case "mobile/chat/connection/message/old": return conversation(r, true);
            case "mobile/chat/connection/active": return activeConnections(r);
            case "chat/message/send": return send(r);
            case "mobile/campaign/channel/in-app/messages": return inbox(r);
            case "mobile/campaign/channel/in-app/delete/message": return deleteInbox(r);
            case "test/consultant/send": return consultantSend(r);
            case "test/consultant/messages": return consultantRead(r);
        }
        if ((m = Pattern.compile("mobile/cms/detail/(\\w+)").matcher(p)).matches()) return cmsDetail(r, m.group(1));
        if ((m = Pattern.compile("mobile/consultant/(\\w+)/detail").matcher(p)).matches()) {
            double[] at = coords(r);
            return consultantOut(consultant(m.group(1)), at);
        }
        throw new Fail(404, "Unknown route: " + r.path);
    }

    // ---------------------------------------------------------------- accounts

    static JsonObject login(Req r) {
        String email = r.p("email", "").trim(), pw = r.p("password", "");
        need(!email.isEmpty() && !pw.isEmpty(), 422, "Email and password are required.");
        JsonObject u = byEmail(email);
        need(u != null, 404, "No account is registered with this email.");
        need(u.has("_hash"), 422, "This account signs in with Facebook. Use Facebook or reset your password.");
        need(u.get("_hash").getAsString().equals(hash(pw)), 422, "The password is incorrect.");
        mergeInterest(u, r.el("interest"));
        return withToken(u);
    }

    static JsonObject register(Req r) {
        String email = r.p("email", "").trim(), pw = r.p("password", "");
        need(email.matches(EMAIL), 422, "Please enter a valid email");
        need(pw.length() >= 6, 422, "Password must be at least 6 characters");
        need(pw.equals(r.p("confirm_password", pw)), 422, "Confirm password does not match.");
        need(byEmail(email) == null, 422, "The email has already been taken.");
        JsonObject u = newUser();
        refs(u, r, "study_level_id", "res_city_id", "institute_id", "country_id");
        u.addProperty("email", email);
        u.addProperty("_hash", hash(pw));
        mergeInterest(u, r.el("interest"));
        users.add(u);
        return withToken(u);
    }

    static JsonObject social(Req r) {
        String fbId = r.p("fb_id", ""), email = r.p("email", "").trim();
        JsonObject fb = find(list("facebook"), "id", fbId);
        need(fb != null && fb.get("_token").getAsString().equals(r.p("fb_access_token")), 400, "Facebook sign in could not be verified. Please try again.");
        JsonObject u = users.stream().filter(x -> x.has("_fb_id") && x.get("_fb_id").getAsString().equals(fbId)).findFirst().orElse(null);
        if (u == null && !email.isEmpty() && (u = byEmail(email)) != null) {
            need(!u.has("_hash"), 191, "Email shared through facebook already exists in our system. Try resetting your password to login");
            u.addProperty("_fb_id", fbId);
        }
        if (u == null) {
            u = newUser();
            u.addProperty("_fb_id", fbId);
            if (!email.isEmpty()) u.addProperty("email", email);
            for (String k : new String[]{"firstName", "lastName", "gender", "dob", "profileImage"}) setText(u, k, r.p(k));
            users.add(u);
        }
        mergeInterest(u, r.el("interest"));
        return withToken(u);
    }

    static JsonObject updateProfile(Req r) throws IOException {
        JsonObject u = user(r);
        byte[] img = r.files.get("profileImage");
        need(img == null || img.length > 0, 422, "The profile image is empty.");
        refs(u, r, "studyLevelId", "resCityId", "instituteId");
        for (String k : new String[]{"firstName", "lastName", "phone", "gender", "testTaken", "dob", "address", "latitude", "longitude"})
            if (r.el(k) != null) setText(u, k, r.p(k));
        for (String k : new String[]{"pushOptedIn", "inboxOptedIn"})
            if (r.el(k) != null) u.addProperty(k, r.p(k).equalsIgnoreCase("true") || r.p(k).equals("1"));
        if (r.el("interest") != null) u.add("_interest", interestIds(r.el("interest")));
        if (img != null) {
            String name = "profile/" + u.get("id").getAsString() + "-" + System.currentTimeMillis() + ext(r.fileNames.get("profileImage"), ".jpg");
            save(name, img);
            u.addProperty("profileImage", r.base() + "/uploads/" + name);
        }
        return pubUser(u);
    }

    static JsonElement changePassword(Req r) {
        JsonObject u = user(r);
        String cur = r.p("currentPassword", ""), pw = r.p("password", "");
        need(u.has("_hash"), 422, "This account has no password yet. Use Forgot password to set one.");
        need(u.get("_hash").getAsString().equals(hash(cur)), 422, "The current password is incorrect.");
        need(pw.length() >= 6, 422, "New password must be at least 6 characters");
        need(pw.equals(r.p("confirmPassword", pw)), 422, "Confirm password does not match.");
        u.addProperty("_hash", hash(pw));
        return msg("Your password has been changed.");
    }

    static JsonElement forgot(Req r) throws IOException {
        String email = r.p("email", "").trim();
        need(email.matches(EMAIL), 422, "Please enter a valid email");
        JsonObject u = byEmail(email);
        need(u != null, 404, "We can't find an account with that email address.");
        codes.values().removeIf(v -> v[0] == u);
        String code;
        do code = String.format("%06d", RND.nextInt(1_000_000)); while (codes.containsKey(code));
        codes.put(code, new Object[]{u, System.currentTimeMillis()});
        Files.createDirectories(outbox.getParent());
        Files.write(outbox, (now() + "\tto=" + email + "\tsubject=Password reset code\tcode=" + code + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return msg("A code has been sent to your email address.");
    }

    static JsonElement reset(Req r) {
        Object[] c = codes.get(r.p("code", "").trim());
        need(c != null && System.currentTimeMillis() - (Long) c[1] < 3_600_000L, 422, "The code is invalid or has expired.");
        String pw = r.p("password", "");
        need(pw.length() >= 6, 422, "Password must be at least 6 characters");
        need(pw.equals(r.p("confirm_password", pw)), 422, "Confirm password does not match.");
        ((JsonObject) c[0]).addProperty("_hash", hash(pw));
        codes.remove(r.p("code").trim());
        return msg("Password has been changed.");
    }

    static JsonObject user(Req r) {
        JsonObject u = optUser(r);
        if (u == null) throw new Fail(10, NO_SESSION);
        return u;
    }

    static JsonObject optUser(Req r) {
        String t = r.p("access_token");
        return t == null ? null : tokens.get(t);
    }

    static JsonObject newUser() {
        JsonObject u = new JsonObject();
        u.addProperty("id", nextUser++);
        u.addProperty("pushOptedIn", true);
        u.addProperty("inboxOptedIn", true);
        return u;
    }

    static JsonObject withToken(JsonObject u) {
        byte[] b = new byte[20];
        RND.nextBytes(b);
        String t = hex(b);
        tokens.put(t, u);
        JsonObject o = pubUser(u);
        o.addProperty("access_token", t);
        return o;
    }

    /** Checks every id reference first, then stores them (so a bad id changes nothing). */
    static void refs(JsonObject u, Req r, String... params) {
        Map<String, String[]> kinds = Map.of("study_level_id", new String[]{"_studyLevel", "studyLevels", "study level"},
                "studyLevelId", new String[]{"_studyLevel", "studyLevels", "study level"}, "res_city_id", new String[]{"_resCity", "cities", "city"},
                "resCityId", new String[]{"_resCity", "cities", "city"}, "institute_id", new String[]{"_institute", "institutes", "institute"},
                "instituteId", new String[]{"_institute", "institutes", "institute"}, "country_id", new String[]{"_country", "countries", "country"});
        for (String p : params) {
            String v = r.p(p);
            if (v != null && !v.isEmpty()) need(find(list(kinds.get(p)[1]), "id", v) != null, 422, "The selected " + kinds.get(p)[2] + " is invalid.");
        }
        for (String p : params) {
            String v = r.p(p);
            if (v != null && !v.isEmpty()) u.addProperty(kinds.get(p)[0], v);
        }
    }

    static void setText(JsonObject u, String k, String v) {
        if (v == null || v.trim().isEmpty() || v.equals("null")) u.remove(k);
        else u.addProperty(k, v.trim());
    }

    static final String[][] INTEREST = {{"country", "countries"}, {"university", "universities"}, {"program", "programs"}, {"studyLevel", "studyLevels"}};

    static JsonObject interestIds(JsonElement e) {
        if (e != null && e.isJsonPrimitive()) e = lenient(e.getAsString());
        JsonObject in = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(), o = new JsonObject();
        for (String[] k : INTEREST) {
            JsonArray ids = new JsonArray();
            for (String id : ids(in.get(k[0]))) if (find(list(k[1]), "id", id) != null) ids.add(id);
            o.add(k[0], ids);
        }
        return o;
    }

    /** Keeps the saved interests; takes the device's picks only when the account has none yet. */
    static void mergeInterest(JsonObject u, JsonElement e) {
        JsonObject in = interestIds(e), cur = u.has("_interest") ? u.getAsJsonObject("_interest") : null;
        boolean curEmpty = cur == null || cur.entrySet().stream().allMatch(x -> x.getValue().getAsJsonArray().size() == 0);
        boolean inEmpty = in.entrySet().stream().allMatch(x -> x.getValue().getAsJsonArray().size() == 0);
        if (curEmpty && (!inEmpty || cur == null)) u.add("_interest", in);
    }

    static JsonObject pubUser(JsonObject u) {
        JsonObject o = pub(u), in = u.has("_interest") ? u.getAsJsonObject("_interest") : interestIds(null), out = new JsonObject();
        for (String[] k : INTEREST) {
            JsonArray a = new JsonArray();
            for (JsonElement id : in.getAsJsonArray(k[0])) {
                JsonObject x = find(list(k[1]), "id", id.getAsString());
                if (x != null) a.add(k[1].equals("universities") ? university(x) : pub(x));
            }
            out.add(k[0], a);
        }
        o.add("interest", out);
        String[][] one = {{"_resCity", "cities", "resident_city"}, {"_institute", "institutes", "institute"}, {"_studyLevel", "studyLevels", "study_level"}, {"_country", "countries", "country"}};
        for (String[] k : one) {
            JsonObject x = u.has(k[0]) ? find(list(k[1]), "id", u.get(k[0]).getAsString()) : null;
            if (x != null) o.add(k[2], pub(x));
        }
        return o;
    }

    static JsonObject byEmail(String email) {
        return users.stream().filter(u -> u.has("email") && u.get("email").getAsString().equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    static String hash(String pw) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(("stand-in:" + pw).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---------------------------------------------------------------- catalogue

    static JsonArray cmsListing(Req r) {
        boolean member = optUser(r) != null;
        return pubs(list("cms").stream().filter(s -> member || !flag(s, "_members")).collect(Collectors.toList()));
    }

    static JsonObject cmsDetail(Req r, String id) {
        boolean member = optUser(r) != null;
        JsonObject s = find(list("cms"), "id", id);
        need(s != null && (member || !flag(s, "_members")), 404, "Content not found.");
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : s.getAsJsonArray("_items")) if (member || !flag(e.getAsJsonObject(), "_members")) items.add(cmsItem(e.getAsJsonObject(), s));
        return paged(r, pubs(search(r, items, "title", "content")));
    }

    static JsonObject cmsItem(JsonObject i, JsonObject section) {
        JsonObject o = i.deepCopy();
        if (!o.has("contentType")) o.addProperty("contentType", section.get("contentType").getAsString());
        if (!o.has("content_url")) o.addProperty("content_url", PAGES + "cms/" + i.get("id").getAsString());
        return o;
    }

    static JsonObject cities(Req r) {
        List<JsonObject> all = list("cities");
        String name = r.p("name", "").trim();
        if (!name.isEmpty()) {
            JsonObject c = list("countries").stream().filter(x -> x.get("name").getAsString().equalsIgnoreCase(name)).findFirst().orElse(null);
            need(c != null, 404, "Country not found: " + name);
            all = all.stream().filter(x -> x.get("_country").getAsString().equals(c.get("id").getAsString())).collect(Collectors.toList());
        }
        return paged(r, pubs(sorted(search(r, all, "name"), "name")));
    }

    static JsonObject universities(Req r) {
        Set<String> countries = ids(r.el("countryId")), levels = ids(r.el("studyLevelId")), programs = ids(r.el("studyAreaId")), unis = ids(r.el("universityId"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : sorted(search(r, list("universities"), "name"), "name"))
            if ((countries.isEmpty() || countries.contains(u.get("_country").getAsString())) && (unis.isEmpty() || unis.contains(u.get("id").getAsString()))
                    && (levels.isEmpty() || overlaps(u, "_levels", levels)) && (programs.isEmpty() || overlaps(u, "_programs", programs)))
                out.add(university(u));
        return paged(r, out);
    }

    static JsonObject university(JsonObject u) {
        JsonObject o = pub(u);
        JsonObject c = find(list("countries"), "id", u.get("_country").getAsString());
        if (c != null) o.add("country", pub(c));
        return o;
    }

    static JsonObject associatedPrograms(Req r) {
        Set<String> unis = ids(r.el("universityId"));
        need(!unis.isEmpty(), 422, "universityId is required.");
        Set<String> programIds = new HashSet<>();
        for (String id : unis) {
            JsonObject u = find(list("universities"), "id", id);
            need(u != null, 404, "University not found.");
            for (JsonElement e : u.getAsJsonArray("_programs")) programIds.add(e.getAsString());
        }
        return paged(r, pubs(sorted(search(r, list("programs"), "name"), "name").stream().filter(p -> programIds.contains(p.get("id").getAsString())).collect(Collectors.toList())));
    }

    static JsonObject consultants(Req r) {
        Set<String> countries = ids(r.el("countryId")), unis = ids(r.el("universityId"));
        double[] at = coords(r);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : search(r, list("consultants"), "name", "about")) {
            Set<String> served = new HashSet<>(), servedCountries = new HashSet<>();
            if (c.has("_universities")) for (JsonElement e : c.getAsJsonArray("_universities")) {
                served.add(e.getAsString());
                JsonObject u = find(list("universities"), "id", e.getAsString());
                if (u != null) servedCountries.add(u.get("_country").getAsString());
            }
            boolean global = flag(c, "_global");
            if ((countries.isEmpty() || global || !Collections.disjoint(countries, servedCountries)) && (unis.isEmpty() || global || !Collections.disjoint(unis, served)))
                out.add(consultantOut(c, at));
        }
        if (at != null) out.sort(Comparator.comparingDouble(o -> o.has("distance") ? Double.parseDouble(o.get("distance").getAsString()) : Double.MAX_VALUE));
        return paged(r, out);
    }

    static JsonObject consultant(String id) {
        JsonObject c = id == null ? null : list("consultants").stream().filter(x -> x.get("id").getAsString().equals(id)
                || (x.has("business_id") && x.get("business_id").getAsString().equals(id))).findFirst().orElse(null);
        need(c != null, 404, "Consultant not found.");
        return c;
    }

    static JsonObject consultantOut(JsonObject c, double[] at) {
        JsonObject o = pub(c);
        o.addProperty("rating", String.format(Locale.US, "%.1f", stars(c)));
        if (at != null && c.has("latitude") && !c.get("latitude").getAsString().isEmpty())
            o.addProperty("distance", String.format(Locale.US, "%.3f", km(at[0], at[1], c.get("latitude").getAsDouble(), c.get("longitude").getAsDouble())));
        return o;
    }

    static double stars(JsonObject c) {
        int n = c.has("_ratingCount") ? c.get("_ratingCount").getAsInt() : 0;
        double sum = n == 0 ? 0 : c.get("rating").getAsDouble() * n;
        for (double v : ratings.getOrDefault(c.get("id").getAsString(), Map.of()).values()) { sum += v; n++; }
        return n == 0 ? 0 : sum / n;
    }

    static JsonObject rating(Req r, boolean update) {
        JsonObject u = user(r), c = consultant(r.p("business_id"));
        Map<String, Double> mine = ratings.computeIfAbsent(c.get("id").getAsString(), k -> new HashMap<>());
        if (update) {
            double v;
            try { v = Double.parseDouble(r.p("rating", "")); } catch (NumberFormatException e) { v = -1; }
            need(v >= 1 && v <= 5, 422, "Rating must be between 1 and 5.");
            mine.put(u.get("id").getAsString(), v);
        }
        JsonObject o = new JsonObject();
        o.addProperty("business_id", c.get("id").getAsString());
        // The read gives the user's own rating ("" before the first), the update the consultant's new average.
        Double own = mine.get(u.get("id").getAsString());
        o.addProperty("rating", update ? String.format(Locale.US, "%.1f", stars(c)) : own == null ? "" : String.format(Locale.US, "%.1f", own));
        return o;
    }

    static double[] coords(Req r) {
        try {
            return new double[]{Double.parseDouble(r.p("latitude", "").trim()), Double.parseDouble(r.p("longitude", "").trim())};
        } catch (NumberFormatException e) { return null; }
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- chat and inbox

    static List<JsonObject> chat(JsonObject u, JsonObject c) {
        String uid = u.get("id").getAsString(), cid = c.get("id").getAsString();
        return messages.stream().filter(m -> m.get("_user").getAsString().equals(uid) && m.get("_consultant").getAsString().equals(cid)).collect(Collectors.toList());
    }

    /** Newest 20 (ascending); with lastMessageId the consultant's newer ones; /old the 20 before it. Reading clears unread. */
    static JsonArray conversation(Req r, boolean older) {
        JsonObject u = user(r), c = consultant(r.p("connectionId"));
        List<JsonObject> all = chat(u, c), out;
        String last = r.p("lastMessageId", "").trim();
        boolean hasLast = !last.isEmpty() && !last.equals("null");
        need(!older || hasLast, 422, "lastMessageId is required.");
        int l = hasLast ? num(last, 0) : 0;
        if (older) {
            out = all.stream().filter(m -> m.get("id").getAsInt() < l).collect(Collectors.toList());
            out = out.subList(Math.max(0, out.size() - 20), out.size());
        } else if (hasLast) {
            out = all.stream().filter(m -> m.get("id").getAsInt() > l && !m.get("direction").getAsString().equals("self")).collect(Collectors.toList());
        } else out = all.subList(Math.max(0, all.size() - 20), all.size());
        JsonArray res = pubs(out);
        if (!older) for (JsonObject m : all) if (!m.get("direction").getAsString().equals("self")) m.addProperty("readStatus", "read");
        return res;
    }

    static JsonObject newMessage(JsonObject u, JsonObject c, String direction) {
        JsonObject m = new JsonObject();
        m.addProperty("id", nextMsg++);
        m.addProperty("connectionId", c.get("id").getAsString());
        m.addProperty("direction", direction);
        m.addProperty("sentAt", now());
        m.addProperty("readStatus", direction.equals("self") ? "sent" : "unread");
        m.addProperty("_user", u.get("id").getAsString());
        m.addProperty("_consultant", c.get("id").getAsString());
        return m;
    }

    static JsonObject send(Req r) throws IOException {
        JsonObject u = user(r), c = consultant(r.p("receiverId")), m = newMessage(u, c, "self");
        byte[] f = r.files.get("attachment");
        if ("file".equals(r.p("contentType")) || f != null) {
            need(f != null && f.length > 0, 422, "The attachment is missing.");
            String fn = r.fileNames.get("attachment").replaceAll("^.*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
            String name = "chat/" + m.get("id").getAsString() + "-" + fn;
            save(name, f);
            m.addProperty("content", r.base() + "/uploads/" + name);
            m.addProperty("contentType", "file");
            m.addProperty("fileName", fn);
            m.addProperty("fileType", fileType(fn));
        } else {
            String text = r.p("message", "");
            need(!text.trim().isEmpty(), 422, "The message is empty.");
            m.addProperty("content", text);
            m.addProperty("contentType", "message");
        }
        messages.add(m);
        JsonObject o = pub(m);
        if (r.p("tempId") != null) o.addProperty("tempId", r.p("tempId"));
        return o;
    }

    static JsonArray activeConnections(Req r) {
        JsonObject u = user(r);
        Map<String, JsonObject> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (JsonObject m : messages) {
            if (!m.get("_user").getAsString().equals(u.get("id").getAsString())) continue;
            String cid = m.get("_consultant").getAsString();
            last.remove(cid);
            last.put(cid, m);
            if (m.get("readStatus").getAsString().equals("unread")) unread.merge(cid, 1, Integer::sum);
        }
        List<String> order = new ArrayList<>(last.keySet());
        Collections.reverse(order);
        JsonArray a = new JsonArray();
        for (String cid : order) {
            JsonObject c = consultant(cid), m = last.get(cid), o = new JsonObject();
            int n = unread.getOrDefault(cid, 0);
            o.addProperty("id", cid);
            o.addProperty("name", c.get("name").getAsString());
            o.addProperty("avatar", c.has("logo") ? c.get("logo").getAsString() : "");
            o.addProperty("messageCount", n == 0 ? "" : String.valueOf(n));
            o.addProperty("lastMessage", m.get("content").getAsString().split("###", 2)[0]);
            o.addProperty("sentAt", m.get("sentAt").getAsString());
            a.add(o);
        }
        return a;
    }

    /** Test or manual use: the consultant writes to a user (by access_token or email). */
    static JsonObject consultantSend(Req r) {
        JsonObject c = consultant(r.p("consultantId", r.p("connectionId"))), u = chatUser(r);
        String text = r.p("content", r.p("message", ""));
        need(!text.trim().isEmpty(), 422, "The message is empty.");
        JsonObject m = newMessage(u, c, "consultant");
        m.addProperty("content", text);
        m.addProperty("contentType", "message");
        messages.add(m);
        return pub(m);
    }

    static JsonArray consultantRead(Req r) {
        return pubs(chat(chatUser(r), consultant(r.p("consultantId", r.p("connectionId")))));
    }

    static JsonObject chatUser(Req r) {
        JsonObject u = optUser(r);
        if (u == null && r.p("email") != null) u = byEmail(r.p("email"));
        need(u != null, 404, "User not found: give a live access_token or the account's email.");
        return u;
    }

    static List<JsonObject> campaigns(JsonObject u) {
        Set<String> gone = ids(u.get("_deleted"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : list("campaigns")) {
            if (gone.contains(c.get("id").getAsString())) continue;
            JsonObject o = pub(c);
            o.addProperty("web_url", PAGES + "inbox/" + c.get("id").getAsString());
            out.add(o);
        }
        return out;
    }

    static JsonObject inbox(Req r) {
        return paged(r, search(r, campaigns(user(r)), "campaign_title", "campaign_content_body"));
    }

    static JsonElement deleteInbox(Req r) {
        JsonObject u = user(r);
        String id = r.p("id", "");
        need(campaigns(u).stream().anyMatch(c -> c.get("id").getAsString().equals(id)), 404, "Message not found.");
        if (!u.has("_deleted")) u.add("_deleted", new JsonArray());
        u.getAsJsonArray("_deleted").add(id);
        return msg("Message deleted.");
    }

    // ---------------------------------------------------------------- Facebook Graph, files, pages

    static Raw graphMe(Req r) {
        JsonObject fb = find(list("facebook"), "_token", r.p("access_token", ""));
        JsonObject o = new JsonObject();
        if (fb == null) {
            JsonObject e = new JsonObject();
            e.addProperty("message", "Invalid OAuth access token.");
            e.addProperty("type", "OAuthException");
            e.addProperty("code", 190);
            o.add("error", e);
            return new Raw(400, "application/json", G.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
        for (String f : r.p("fields", "id,name").split(",")) {
            // Field modifiers such as picture.type(small) are cut off and ignored here, unlike the
            // Graph API, which applies them.
            String k = f.trim().replaceAll("[.{(].*$", "");
            if (k.equals("name")) o.addProperty("name", fb.get("first_name").getAsString() + " " + fb.get("last_name").getAsString());
            else if (k.equals("picture")) {
                // The picture data carries only url and is_silhouette, unlike the Graph API, which
                // also gives width and height.
                JsonObject d = new JsonObject(), p = new JsonObject();
                d.addProperty("url", "https://graph.facebook.com/" + fb.get("id").getAsString() + "/picture?type=large");
                d.addProperty("is_silhouette", false);
                p.add("data", d);
                o.add("picture", p);
            } else if (!k.startsWith("_") && fb.has(k)) o.add(k, fb.get(k));
        }
        return new Raw(200, "application/json", G.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Raw file(String path) throws IOException {
        Path f = files.resolve(path.substring(1)).normalize();
        if (!f.startsWith(files) || !Files.isRegularFile(f)) return new Raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        String n = f.getFileName().toString().toLowerCase(Locale.ROOT), t = fileType(n);
        Map<String, String> mime = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "pdf", "application/pdf", "txt", "text/plain");
        Raw raw = new Raw(200, mime.getOrDefault(n.substring(n.lastIndexOf('.') + 1), "application/octet-stream"), Files.readAllBytes(f));
        if (!t.equals("image")) raw.disposition = "attachment; filename=\"" + f.getFileName() + "\"";
        return raw;
    }

    static Raw page(String path) {
        String[] p = path.split("/");
        JsonObject item = null;
        if (p.length == 4 && p[2].equals("cms"))
            for (JsonObject s : list("cms")) for (JsonElement e : s.getAsJsonArray("_items")) if (e.getAsJsonObject().get("id").getAsString().equals(p[3])) item = e.getAsJsonObject();
        if (p.length == 4 && p[2].equals("events")) item = find(list("events"), "slug", p[3]);
        if (p.length == 4 && p[2].equals("inbox")) {
            JsonObject c = find(list("campaigns"), "id", p[3]);
            if (c != null) { item = new JsonObject(); item.add("title", c.get("campaign_content_heading")); item.add("content", c.get("campaign_content_body")); }
        }
        if (item == null) return new Raw(404, "text/html", "<html><body><h1>Not found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        String title = (item.has("title") ? item.get("title") : item.get("name")).getAsString();
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + item.get("content").getAsString() + "</body></html>";
        return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void save(String name, byte[] data) throws IOException {
        Path f = files.resolve("uploads").resolve(name).normalize();
        Files.createDirectories(f.getParent());
        Files.write(f, data);
    }

    static String fileType(String name) {
        String e = name.toLowerCase(Locale.ROOT).replaceAll("^.*\\.", "");
        if (e.matches("png|jpe?g|gif|webp|bmp|heic")) return "image";
        if (e.equals("pdf") || e.equals("txt")) return e;
        if (e.matches("docx?|odt|rtf")) return "document";
        if (e.matches("xlsx?|csv|ods")) return "spreedsheet";
        return "file";
    }

    static String ext(String name, String def) {
        return name != null && name.matches(".*\\.[A-Za-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : def;
    }

    // ---------------------------------------------------------------- seed, placeholders, helpers

    static void prepare() {
        for (JsonObject u : list("users")) {
            JsonObject c = u.deepCopy();
            c.addProperty("_hash", hash(c.remove("_password").getAsString()));
            users.add(c);
            nextUser = Math.max(nextUser, c.get("id").getAsInt() + 1);
        }
        for (JsonObject u : list("universities")) {
            String base = "https://admin.portal.example/uploads/universities/" + u.get("id").getAsString();
            if (!u.has("logo")) u.addProperty("logo", base + "-logo.png");
            if (!u.has("banner")) u.addProperty("banner", base + "-banner.png");
        }
        for (JsonObject c : list("consultants")) {
            String base = "https://api.consult-service.example/uploads/images/business/" + c.get("id").getAsString();
            if (!c.has("logo")) c.addProperty("logo", base + "-logo.png");
            if (!c.has("banner")) c.addProperty("banner", base + "-banner.png");
        }
        for (JsonObject e : list("events")) {
            String base = "https://admin.portal.example/uploads/events/" + e.get("slug").getAsString();
            e.addProperty("feature_image", base + "-feature.png");
            e.addProperty("banner_image", base + "-banner.png");
            e.addProperty("content_url", PAGES + "events/" + e.get("slug").getAsString());
        }
        for (JsonObject s : list("cms")) {
            s.addProperty("logo", "https://admin.portal.example/uploads/cms/" + s.get("slug").getAsString() + "-logo.png");
            JsonArray items = new JsonArray();
            for (JsonElement e : s.getAsJsonArray("_items")) {
                JsonObject i = cmsItem(e.getAsJsonObject(), s);
                i.addProperty("logo", "https://admin.portal.example/uploads/cms/" + i.get("slug").getAsString() + "-logo.png");
                i.addProperty("featuredImage", "https://admin.portal.example/uploads/cms/" + i.get("slug").getAsString() + "-featured.png");
                items.add(i);
            }
            s.add("_items", items);
        }
        long t = System.currentTimeMillis() - 3_600_000L;
        for (JsonObject m : list("messages")) {
            JsonObject c = consultant(m.get("_consultant").getAsString()), u = find(users, "id", m.get("_user").getAsString());
            JsonObject n = newMessage(u, c, m.get("direction").getAsString());
            n.addProperty("content", m.get("content").getAsString());
            n.addProperty("contentType", "message");
            n.addProperty("sentAt", stamp(t += 60_000L));
            messages.add(n);
        }
    }

    /** Writes a solid-colour image (or a one-page PDF) for every /uploads/ URL the seed names. */
    static void placeholders(JsonElement e) throws IOException {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            JsonElement v = x.getValue();
            if (x.getKey().equals("image") && v.isJsonPrimitive()) placeholder("/uploads/sliders/" + v.getAsString());
            else placeholders(v);
        }
        else if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) placeholders(x);
        else if (e.isJsonPrimitive()) {
            Matcher m = Pattern.compile("https?://[^/\"]+(/uploads/[^\"?#\\s]+)").matcher(e.getAsString());
            while (m.find()) placeholder(m.group(1));
        }
    }

    static void placeholder(String path) throws IOException {
        Path f = files.resolve(path.substring(1)).normalize();
        if (Files.exists(f) || !f.startsWith(files)) return;
        Files.createDirectories(f.getParent());
        String ext = path.toLowerCase(Locale.ROOT).replaceAll("^.*\\.", "");
        boolean wide = path.matches(".*(banner|slide|featured|feature|ads/|back).*");
        Files.write(f, ext.equals("pdf") ? pdf(f.getFileName().toString()) : image(path, ext, wide ? 480 : 96, wide ? 200 : 96));
    }

    static byte[] image(String key, String ext, int w, int h) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((key.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            ImageIO.write(im, ext.matches("jpe?g") ? "jpg" : ext.equals("gif") ? "gif" : "png", o);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return o.toByteArray();
    }

    static byte[] pdf(String title) {
        String text = "(" + title.replaceAll("[()\\\\]", "") + ")";
        String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                null, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        String stream = "BT /F1 18 Tf 72 770 Td " + text + " Tj ET";
        obj[3] = "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream";
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[obj.length];
        for (int i = 0; i < obj.length; i++) { off[i] = b.length(); b.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n"); }
        int xref = b.length();
        b.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
        for (int o : off) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static List<JsonObject> list(String key) {
        List<JsonObject> l = new ArrayList<>();
        if (S.has(key)) for (JsonElement e : S.getAsJsonArray(key)) l.add(e.getAsJsonObject());
        return l;
    }

    static JsonObject find(List<JsonObject> l, String key, String value) {
        for (JsonObject o : l) if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        return null;
    }

    static List<JsonObject> search(Req r, List<JsonObject> l, String... fields) {
        String q = r.p("search", "").trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return l;
        return l.stream().filter(o -> Arrays.stream(fields).anyMatch(f -> o.has(f) && o.get(f).getAsString().toLowerCase(Locale.ROOT).contains(q))).collect(Collectors.toList());
    }

    static List<JsonObject> sorted(List<JsonObject> l, String key) {
        List<JsonObject> s = new ArrayList<>(l);
        s.sort(Comparator.comparing(o -> o.get(key).getAsString().toLowerCase(Locale.ROOT)));
        return s;
    }

    static JsonObject paged(Req r, List<? extends JsonElement> all) {
        int total = all.size(), per = num(r.p("per_page"), 0);
        if (per <= 0) per = Math.max(total, 1);
        int cur = Math.max(1, num(r.p("current_page", r.p("page")), 1));
        JsonArray data = new JsonArray();
        for (long i = (long) (cur - 1) * per; i < Math.min(total, (long) cur * per); i++) data.add(all.get((int) i));
        JsonObject o = new JsonObject();
        o.addProperty("total", total);
        o.addProperty("per_page", per);
        o.addProperty("current_page", cur);
        o.addProperty("last_page", Math.max(1, (total + per - 1) / per));
        o.add("data", data);
        return o;
    }

    static JsonObject paged(Req r, JsonArray all) {
        List<JsonElement> l = new ArrayList<>();
        all.forEach(l::add);
        return paged(r, l);
    }

    /** Copy without the internal (_-prefixed) keys. */
    static JsonObject pub(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (!e.getKey().startsWith("_")) c.add(e.getKey(), e.getValue().deepCopy());
        return c;
    }

    static JsonArray pubs(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(pub(o));
        return a;
    }

    /** Ids from an array, a single value, or a JSON array sent as text; empty means "no filter". */
    static Set<String> ids(JsonElement e) {
        Set<String> s = new LinkedHashSet<>();
        if (e == null || e.isJsonNull()) return s;
        if (e.isJsonPrimitive() && e.getAsString().trim().startsWith("[")) e = lenient(e.getAsString());
        if (e.isJsonArray()) { for (JsonElement x : e.getAsJsonArray()) if (x.isJsonPrimitive()) s.add(x.getAsString()); }
        else if (e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) s.add(e.getAsString().trim());
        return s;
    }

    static boolean overlaps(JsonObject o, String key, Set<String> want) {
        for (JsonElement e : o.getAsJsonArray(key)) if (want.contains(e.getAsString())) return true;
        return false;
    }

    static boolean flag(JsonObject o, String key) { return o.has(key) && o.get(key).getAsBoolean(); }

    static int num(String s, int def) {
        try { return (int) Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
    }

    static void need(boolean ok, int code, String message) { if (!ok) throw new Fail(code, message); }

    static JsonPrimitive msg(String s) { return new JsonPrimitive(s); }

    static String now() { return stamp(System.currentTimeMillis()); }

    static String stamp(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
