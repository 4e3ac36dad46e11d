/*
 * BackendStub: a stand-in for the dating app's PHP backend, which can't be had here.
 *
 * The app (or a test) uses this server as its HTTP proxy. The app's calls to
 * https://www.service.example/backend/<file>.php come as CONNECT tunnels, which lead to this stub's own
 * HTTPS server (a certificate for that host, made by the JDK's keytool at start). It answers from
 * in-memory state seeded from stubs/seed.txt. Photos are served at /files/photo/<name>/s_<name>.jpg.
 * Billing and the phone network are not rebuilt: no redeem code exists until addRedeemCode adds
 * one, and an SMS only reaches a member whose DID number it was sent to.
 *
 * JDK only (com.sun.net.httpserver, keytool, a tiny JSON writer at the bottom).
 * Standalone, from the repo root: java stubs/BackendStub.java 8888
 */
package stubs;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {

    /** Every key Profile.loadFromJSONObject reads, in its order; "DID" is the member's number. */
    static final String[] PROFILE_KEYS = { "user_id", "username", "password", "email", "gender", "gender_look",
            "birth_month", "birth_day", "birth_year", "birthdate", "city", "state", "zip", "country", "creation_time",
            "online", "astrological", "hair", "eyes", "body_type", "height_feet", "height_inch", "languages",
            "ethnicity", "religion", "occupation", "education", "income", "drinking", "smoking", "relationship",
            "have_children", "want_children", "yourself", "yourmatch", "photo", "description", "last_active",
            "pending", "enabled", "active", "in_chat", "hits", "credit", "ip", "DID" };
    /** The fields back_updateMe.php sets. */
    static final String[] EDITABLE = { "hair", "eyes", "body_type", "height_feet", "height_inch", "languages",
            "ethnicity", "religion", "occupation", "education", "income", "drinking", "smoking", "relationship",
            "have_children", "want_children", "description" };
    static final Pattern PHONE = Pattern.compile("^07\\d{8}$");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Member {
        final int id;
        final Map<String, String> f = new LinkedHashMap<>();
        Member(int id) { this.id = id; }
        String get(String key) { return f.get(key); }
    }
    static final class Message {
        final int id, from, to;
        final String parent, subject, text, date;
        boolean inInbox = true, inSent = true;
        Message(int id, int from, int to, String parent, String subject, String text, String date) {
            this.id = id; this.from = from; this.to = to;
            this.parent = parent; this.subject = subject; this.text = text; this.date = date;
        }
    }
    record Fav(int id, int owner, int target) {}
    record View(int viewer, int viewed, String date) {}
    record Chat(int id, int a, int b, List<ChatLine> lines) {}
    record ChatLine(int id, int chat, String text, String type, String time) {}
    record Sms(int id, int owner, boolean inbox, String number, String text, String time) {}
    record Part(String filename, byte[] data) {}

    /** One request: its form fields, uploaded files, session member and a cookie to set. */
    static final class Ctx {
        final Map<String, String> p = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        Member me;
        String setCookie;
        String p(String key) { return p.getOrDefault(key, ""); }
    }

    /** The host whose certificate the HTTPS server holds: the backend's, as the app names it. */
    static final String HOST = "www.service.example";
    public static final String KEY_PASSWORD = "backend-stub";

    private final ServerSocket front;
    private final HttpsServer server;
    private final Path keyStore;
    private volatile Filter intercept;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, Member> members = new LinkedHashMap<>();
    private final Map<String, String> countries = new LinkedHashMap<>();
    private final List<View> views = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Fav> favs = new ArrayList<>();
    private final List<Chat> chats = new ArrayList<>();
    private final List<Sms> smses = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Set<Integer> loggedIn = new LinkedHashSet<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, Integer> redeemCodes = new HashMap<>();
    private int nextMember = 1, nextMessage = 1, nextFav = 1, nextChat = 1, nextLine = 1, nextSms = 1, nextPhoto = 1;

    // ---------------------------------------------------------------- public API

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    private BackendStub(int port) throws IOException {
        loadSeed(Path.of("stubs/seed.txt"));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        keyStore = makeKeyStore();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) { keys.load(in, KEY_PASSWORD.toCharArray()); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, KEY_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(managers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(local, 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.setExecutor(pool);
        server.createContext("/", this::handle).getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange ex, Chain chain) throws IOException {
                Filter f = intercept;
                if (f == null) chain.doFilter(ex);
                else f.doFilter(ex, chain);
            }

            @Override
            public String description() { return "the interception a test set"; }
        });
        server.start();
        front = new ServerSocket(port, 50, local);
        pool.execute(this::acceptProxyCalls);
    }

    /** The proxy port. */
    public int port() { return front.getLocalPort(); }

    /** A PKCS12 key store (password KEY_PASSWORD) whose certificate a client trusts to reach this stub. */
    public Path keyStore() { return keyStore; }

    /** For tests: every call passes through this filter first, which may answer it or pass it on (null: none). */
    public void intercept(Filter filter) { intercept = filter; }

    public void stop() throws IOException {
        front.close();
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized void addRedeemCode(String code, int credits) { redeemCodes.put(code, credits); }

    /** Back to the seed data alone: no sessions, messages, favourites, chats, SMS, photos or codes. */
    public synchronized void reset() throws IOException {
        members.clear(); countries.clear(); views.clear(); messages.clear(); favs.clear(); chats.clear(); smses.clear();
        sessions.clear(); loggedIn.clear(); photos.clear(); redeemCodes.clear();
        nextMember = nextMessage = nextFav = nextChat = nextLine = nextSms = nextPhoto = 1;
        loadSeed(Path.of("stubs/seed.txt"));
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        System.out.println("BackendStub listening on 127.0.0.1:" + stub.port() + "; its certificate: " + stub.keyStore());
    }

    private static Path makeKeyStore() throws IOException {
        Path dir = Files.createTempDirectory("backend-stub");
        Path store = dir.resolve("backend.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", KEY_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        store.toFile().deleteOnExit();
        dir.toFile().deleteOnExit();
        return store;
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed(Path file) throws IOException {
        Map<Integer, Map<String, String>> seeded = new LinkedHashMap<>();
        List<String[]> viewLines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.strip().split("\\|", -1);
            switch (f[0]) {
                case "country" -> countries.put(f[1], f[2]);
                case "view" -> viewLines.add(f);
                case "member" -> {
                    Map<String, String> m = seeded.computeIfAbsent(Integer.parseInt(f[1]), k -> new HashMap<>());
                    for (int i = 2; i < f.length; i++) {
                        int eq = f[i].indexOf('=');
                        if (eq < 0) throw new IOException("seed: no '=' in " + f[i]);
                        m.put(f[i].substring(0, eq), f[i].substring(eq + 1));
                    }
                }
                default -> throw new IOException("seed: unknown line " + line);
            }
        }
        seeded.forEach(this::addMember);
        for (String[] v : viewLines) {
            Member viewer = byName(v[1]), viewed = byName(v[2]);
            if (viewer == null || viewed == null) throw new IOException("seed: unknown member in view " + v[1] + "|" + v[2]);
            views.add(new View(viewer.id, viewed.id, v[3]));
        }
    }

    /** Adds a member holding every Profile key; birth_year/month/day come from birthdate "Y/M/D". */
    private Member addMember(int id, Map<String, String> given) {
        Member m = new Member(id);
        for (String key : PROFILE_KEYS) m.f.put(key, given.getOrDefault(key, ""));
        m.f.put("user_id", String.valueOf(id));
        int[] ymd = birth(m);
        if (ymd != null) {
            m.f.put("birth_year", String.valueOf(ymd[0]));
            m.f.put("birth_month", String.valueOf(ymd[1]));
            m.f.put("birth_day", String.valueOf(ymd[2]));
            if (m.get("astrological").isEmpty()) m.f.put("astrological", zodiac(ymd[1], ymd[2]));
        }
        members.put(id, m);
        nextMember = Math.max(nextMember, id + 1);
        return m;
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptProxyCalls() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> proxy(client));
            } catch (IOException e) {
                return; // stopped
            }
        }
    }

    /** One proxy connection: a CONNECT becomes a byte tunnel to the HTTPS server; nothing else is served. */
    private void proxy(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, last = 0;
            while (last != 0x0d0a0d0a) {
                if ((b = in.read()) < 0) return;
                head.write(b);
                last = last << 8 | b;
            }
            if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) return;
            try (Socket upstream = new Socket(front.getInetAddress(), server.getAddress().getPort())) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                pool.execute(() -> {
                    try {
                        in.transferTo(upstream.getOutputStream());
                        upstream.shutdownOutput();
                    } catch (IOException e) {
                        // either side went away
                    }
                });
                upstream.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Ctx c = new Ctx();
            parseForm(ex.getRequestURI().getRawQuery(), c.p);
            String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) parseMultipart(body, type, c);
            else parseForm(new String(body, StandardCharsets.UTF_8), c.p);
            String sid = cookie(ex.getRequestHeaders().getFirst("Cookie"), "PHPSESSID");
            Object out;
            synchronized (this) {
                Integer uid = sid == null ? null : sessions.get(sid);
                c.me = uid == null ? null : members.get(uid);
                out = dispatch(ex.getRequestURI().getPath(), c);
            }
            if (c.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", c.setCookie);
            if (out == null) send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            else if (out instanceof byte[] image) send(ex, 200, "image/jpeg", image);
            else if (out instanceof String text) send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json", json(out).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** JSON replies are Maps/Lists, send_chat a String, photos byte[]; null means 404. */
    private Object dispatch(String path, Ctx c) {
        if (path.startsWith("/files/photo/")) return photo(path.substring("/files/photo/".length()));
        if (!path.startsWith("/backend/")) return null;
        return switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "back_login.php" -> login(c);
            case "back_signup.php" -> signup(c);
            case "back_getcountry.php" -> obj("type", "GET_COUNTRY", "message", "OK",
                    "country_code", new ArrayList<>(countries.keySet()), "country_name", new ArrayList<>(countries.values()));
            case "back_profile.php" -> c.me == null ? notLoggedIn() : obj("type", "MYPROFILE", "message", row(c.me, true));
            case "back_updateMe.php" -> updateMe(c);
            case "back_upload_media.php" -> uploadMedia(c);
            case "back_messagebox.php" -> messageBox(c);
            case "back_message_save.php" -> saveMessage(c);
            case "back_del_message.php" -> deleteMessage(c);
            case "back_search.php" -> search(c);
            case "back_show_fav.php" -> showFavourites(c);
            case "back_fav_add.php" -> addFavourite(c);
            case "back_who_viewed.php" -> whoViewed(c);
            case "back_chat_user.php" -> chatUsers(c);
            case "back_chat.php" -> chat(c);
            case "back_get_chat.php" -> getChat(c);
            case "back_send_chat.php" -> sendChat(c);
            case "back_smsbox.php" -> smsBox(c);
            case "back_del_sms.php" -> deleteSms(c);
            case "back_sms_send.php" -> sendSms(c);
            case "back_redeem_code.php" -> redeem(c);
            default -> null;
        };
    }

    // ---------------------------------------------------------------- members, profile

    private Object login(Ctx c) {
        Member m = byName(c.p("username"));
        if (m == null || !m.get("password").equals(c.p("password"))) return obj("type", "LOGIN", "message", "INVALID");
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        String sid = HexFormat.of().formatHex(raw);
        sessions.put(sid, m.id);
        loggedIn.add(m.id);
        m.f.put("online", "1");
        m.f.put("last_active", now());
        c.setCookie = "PHPSESSID=" + sid + "; Path=/";
        return obj("type", "LOGIN", "message", "OK", "user_id", m.id, "username", m.get("username"),
                "gender", m.get("gender"), "photo", m.get("photo"));
    }

    private Object signup(Ctx c) {
        String name = c.p("username").trim();
        if (name.isEmpty() || c.p("password").isEmpty()) return obj("type", "SIGNUP", "message", "FAIL");
        if (byName(name) != null) return obj("type", "SIGNUP", "message", "EXISTS");
        Map<String, String> f = new HashMap<>();
        for (String key : List.of("password", "email", "gender", "gender_look", "birthdate", "zip", "country", "state", "city"))
            f.put(key, key.equals("password") ? c.p(key) : c.p(key).trim());
        for (String key : EDITABLE) f.put(key, "Tell you later");
        f.putAll(Map.of("username", name, "height_feet", "5", "height_inch", "0", "description", "",
                "creation_time", now(), "last_active", now(), "credit", "0", "DID", newDid()));
        f.putAll(Map.of("online", "0", "pending", "0", "enabled", "1", "active", "1", "in_chat", "0", "hits", "0", "ip", "127.0.0.1"));
        addMember(nextMember, f);
        return obj("type", "SIGNUP", "message", "OK");
    }

    private Object updateMe(Ctx c) {
        if (c.me == null) return notLoggedIn();
        for (String key : EDITABLE) if (c.p.containsKey(key)) c.me.f.put(key, c.p(key));
        return obj("type", "UPDATE_ME", "message", "OK");
    }

    private Object uploadMedia(Ctx c) {
        Member m = member(c, "user_id");
        if (m == null) return notLoggedIn();
        Part image = c.files.get("image0");
        if (image == null) return obj("type", "MEDIA_UPLOAD", "message", "FAIL");
        String name = image.filename();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!ext.equals("jpg")) return obj("type", "MEDIA_UPLOAD", "message", ext + " is not a valid file type");
        String photo = "p" + m.id + "_" + nextPhoto++ + ".jpg";
        photos.put(photo, image.data());
        m.f.put("photo", photo);
        return obj("type", "MEDIA_UPLOAD", "message", "OK");
    }

    /** rest = "<photo less its 4-char extension>/s_<photo>" (Global.getRealPhotoPath). */
    private Object photo(String rest) {
        int slash = rest.indexOf('/');
        if (slash < 0 || !rest.startsWith("s_", slash + 1)) return null;
        String photo = rest.substring(slash + 3);
        if (photo.length() <= 4 || !rest.substring(0, slash).equals(photo.substring(0, photo.length() - 4))) return null;
        return photos.get(photo);
    }

    private Object search(Ctx c) {
        String gender = c.p("gender"), look = c.p("gender_look"), country = c.p("country").trim(), zip = squash(c.p("search_zip"));
        int from = num(c.p("age_from"), 0), to = num(c.p("age_to"), Integer.MAX_VALUE);
        List<Object> rows = new ArrayList<>();
        for (Member m : members.values()) {
            int age = age(m);
            if (m != c.me && m.get("gender").equals(look) && m.get("gender_look").equals(gender)
                    && age >= 0 && age >= from && age <= to
                    && (country.isEmpty() || m.get("country").equals(country))
                    && (zip.isEmpty() || squash(m.get("zip")).equals(zip)))
                rows.add(row(m, false));
        }
        return obj("type", "SEARCH", "message", rows);
    }

    private Object whoViewed(Ctx c) {
        Member u = member(c, "user_id");
        if (u == null) return notLoggedIn();
        List<Object> rows = new ArrayList<>();
        views.stream().filter(v -> v.viewed() == u.id).sorted(Comparator.comparing(View::date).reversed()).forEach(v -> {
            Map<String, Object> r = row(members.get(v.viewer()), false);
            r.put("view_date", v.date());
            rows.add(r);
        });
        return obj("type", "WHO_VIEWED", "message", rows);
    }

    // ---------------------------------------------------------------- favourites

    private Object showFavourites(Ctx c) {
        Member u = member(c, "user_id");
        if (u == null) return notLoggedIn();
        if ("Delete".equals(c.p("task"))) {
            int id = num(c.p("fav_id"), -1);
            boolean removed = favs.removeIf(f -> f.id() == id && f.owner() == u.id);
            return obj("type", "SHOW_FAVORITE", "message", removed ? "OK" : "FAIL");
        }
        List<Object> rows = new ArrayList<>();
        for (Fav f : favs) {
            if (f.owner() != u.id) continue;
            Map<String, Object> r = row(members.get(f.target()), false);
            r.put("fav_id", String.valueOf(f.id()));
            rows.add(r);
        }
        return obj("type", "SHOW_FAVORITE", "message", rows);
    }

    private Object addFavourite(Ctx c) {
        Member u = member(c, "user_id"), target = member(c, "receiver_id");
        if (u == null) return notLoggedIn();
        if (target == null) return obj("type", "ADD_FAVORITE", "message", "FAIL");
        if (favs.stream().anyMatch(f -> f.owner() == u.id && f.target() == target.id))
            return obj("type", "ADD_FAVORITE", "message", "EXISTS");
        favs.add(new Fav(nextFav++, u.id, target.id));
        return obj("type", "ADD_FAVORITE", "message", "OK");
    }

    // ---------------------------------------------------------------- messages

    private Object messageBox(Ctx c) {
        if (c.me == null) return notLoggedIn();
        List<Object> inbox = new ArrayList<>(), sent = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.to == c.me.id && m.inInbox) inbox.add(messageRow(m, m.from));
            if (m.from == c.me.id && m.inSent) sent.add(messageRow(m, m.to));
        }
        return obj("type", "MESSAGE", "message_inbox", inbox, "message_sent", sent);
    }

    private Map<String, Object> messageRow(Message m, int other) {
        Map<String, Object> r = row(members.get(other), false);
        r.putAll(obj("message_id", String.valueOf(m.id), "parent_id", m.parent, "posted_date", m.date,
                "message", m.text, "has_read", "0", "poster_id", String.valueOf(m.from), "subject", m.subject));
        return r;
    }

    private Object saveMessage(Ctx c) {
        boolean wink = "1".equals(c.p("is_wink"));
        Member from = wink ? member(c, "user_id") : c.me, to = member(c, "receiver_id");
        if (from == null) return notLoggedIn();
        if (to == null) return obj("type", "SEND_MESSAGE", "message", "FAIL");
        String parent = c.p("parent_id").isBlank() ? "0" : c.p("parent_id").trim();
        messages.add(wink ? new Message(nextMessage++, from.id, to.id, "0", "Wink", "Wink :)", now())
                : new Message(nextMessage++, from.id, to.id, parent, c.p("subject"), c.p("message"), now()));
        return obj("type", "SEND_MESSAGE", "message", "OK");
    }

    private Object deleteMessage(Ctx c) {
        if (c.me == null) return notLoggedIn();
        int id = num(c.p("message_id"), -1);
        for (Message m : messages) {
            if (m.id != id) continue;
            boolean mine = false;
            if (m.to == c.me.id && m.inInbox) { m.inInbox = false; mine = true; }
            if (m.from == c.me.id && m.inSent) { m.inSent = false; mine = true; }
            if (!m.inInbox && !m.inSent) messages.remove(m);
            return obj("type", "DEL_MESSAGE", "message", mine ? "OK" : "FAIL");
        }
        return obj("type", "DEL_MESSAGE", "message", "FAIL");
    }

    // ---------------------------------------------------------------- chat

    private Object chatUsers(Ctx c) {
        if (c.me == null) return notLoggedIn();
        List<Object> rows = new ArrayList<>();
        for (int id : loggedIn) {
            Member m = members.get(id);
            if (m != c.me) rows.add(obj("user_id", m.id, "photo", m.get("photo"), "gender", m.get("gender"), "age", age(m),
                    "username", m.get("username"), "location", m.get("city") + ", " + m.get("country")));
        }
        return obj("type", "CHAT_USER", "message", rows);
    }

    /** The one chat between caller and receiver; each side's msg_type is its own user_id as text. */
    private Object chat(Ctx c) {
        Member u = member(c, "user_id"), r = member(c, "receiver_id");
        if (u == null) return notLoggedIn();
        if (r == null) return obj("type", "CHAT", "message", "FAIL");
        Chat chat = chats.stream().filter(x -> x.a() == u.id && x.b() == r.id || x.a() == r.id && x.b() == u.id)
                .findFirst().orElse(null);
        if (chat == null) chats.add(chat = new Chat(nextChat++, u.id, r.id, new ArrayList<>()));
        return obj("chat_id", chat.id(), "msg_type", String.valueOf(u.id));
    }

    private Chat findChat(String id) {
        int n = num(id, -1);
        return chats.stream().filter(x -> x.id() == n).findFirst().orElse(null);
    }

    private Object getChat(Ctx c) {
        Member u = member(c, "user_id");
        if (u == null) return notLoggedIn();
        Chat chat = findChat(c.p("chat_id"));
        if (chat == null || (chat.a() != u.id && chat.b() != u.id)) return obj("type", "GET_CHAT", "message", "FAIL");
        List<Object> rows = new ArrayList<>();
        for (ChatLine l : chat.lines())
            rows.add(obj("message_id", l.id(), "chat_id", l.chat(), "message", l.text(), "message_type", l.type(),
                    "sender_read", 0, "receiver_read", 0, "creation_time", l.time()));
        return obj("type", "GET_CHAT", "message", rows);
    }

    private Object sendChat(Ctx c) {
        Chat chat = findChat(c.p("chat_id"));
        if (chat == null) return "FAIL";
        chat.lines().add(new ChatLine(nextLine++, chat.id(), c.p("message"), c.p("message_type"), now()));
        return "OK";
    }

    // ---------------------------------------------------------------- SMS, credit

    private Object smsBox(Ctx c) {
        if (c.me == null) return notLoggedIn();
        List<Object> inbox = new ArrayList<>(), sent = new ArrayList<>();
        for (int i = smses.size() - 1; i >= 0; i--) {
            Sms s = smses.get(i);
            if (s.owner() == c.me.id)
                (s.inbox() ? inbox : sent).add(obj("SMSFROM", s.number(), "MESSAGE", s.text(), "TIMESTAMP", s.time(), "ID", String.valueOf(s.id())));
        }
        return obj("type", "MESSAGE", "message_inbox", inbox, "message_sent", sent);
    }

    private Object deleteSms(Ctx c) {
        if (c.me == null) return notLoggedIn();
        int id = num(c.p("message_id"), -1);
        boolean removed = smses.removeIf(s -> s.id() == id && s.owner() == c.me.id);
        return obj("type", "DEL_MESSAGE", "message", removed ? "OK" : "FAIL");
    }

    private Object sendSms(Ctx c) {
        Member u = member(c, "user");
        if (u == null) return notLoggedIn();
        int credit = num(u.get("credit"), 0);
        String to = c.p("smsto").trim(), text = c.p("message"), time = now();
        if (credit < 1) return obj("type", "SEND_MESSAGE", "message", "NOCREDIT");
        if (!PHONE.matcher(to).matches()) return obj("type", "SEND_MESSAGE", "message", "BADNUMBER");
        u.f.put("credit", String.valueOf(credit - 1));
        smses.add(new Sms(nextSms++, u.id, false, to, text, time));
        for (Member m : members.values())
            if (m.get("DID").equals(to)) smses.add(new Sms(nextSms++, m.id, true, u.get("DID"), text, time));
        return obj("type", "SEND_MESSAGE", "message", "OK");
    }

    private Object redeem(Ctx c) {
        Member u = member(c, "user_id");
        if (u == null) return notLoggedIn();
        Integer credits = redeemCodes.remove(c.p("code").trim());
        if (credits == null) return obj("type", "REDEEM", "message", "Invalid or already used code", "credits", "0");
        u.f.put("credit", String.valueOf(num(u.get("credit"), 0) + credits));
        return obj("type", "REDEEM", "message", "Top-up successful: " + credits + " credits added", "credits", String.valueOf(credits));
    }

    // ---------------------------------------------------------------- helpers

    /** A Profile row: every Profile key as a string; the password only in the member's own profile. */
    private static Map<String, Object> row(Member m, boolean withPassword) {
        Map<String, Object> r = new LinkedHashMap<>(m.f);
        if (!withPassword) r.put("password", "");
        return r;
    }

    private Member byName(String name) {
        for (Member m : members.values()) if (m.get("username").equalsIgnoreCase(name.trim())) return m;
        return null;
    }

    /** The member whose id is in field key (user_id, user, receiver_id), or null. */
    private Member member(Ctx c, String key) {
        int id = num(c.p(key), -1);
        return members.get(id);
    }

    private String newDid() {
        while (true) {
            String did = String.format("07%08d", random.nextInt(100_000_000));
            if (members.values().stream().noneMatch(m -> m.get("DID").equals(did))) return did;
        }
    }

    /** {year, month, day} from birthdate "Y/M/D", or null. */
    private static int[] birth(Member m) {
        String[] p = m.get("birthdate").trim().split("/");
        if (p.length != 3) return null;
        try {
            LocalDate d = LocalDate.of(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
            return new int[] { d.getYear(), d.getMonthValue(), d.getDayOfMonth() };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whole years from birthdate to today; -1 if birthdate can't be read. */
    private static int age(Member m) {
        int[] b = birth(m);
        return b == null ? -1 : Period.between(LocalDate.of(b[0], b[1], b[2]), LocalDate.now()).getYears();
    }

    private static String zodiac(int month, int day) {
        String[] signs = { "Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo",
                "Libra", "Scorpio", "Sagittarius", "Capricorn" };
        int[] firstDayOfNext = { 20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22 };
        return day < firstDayOfNext[month - 1] ? signs[month - 1] : signs[month];
    }

    private static String now() { return LocalDateTime.now().format(STAMP); }

    private static String squash(String s) { return s.replaceAll("\\s", "").toUpperCase(Locale.ROOT); }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, Object> notLoggedIn() { return obj("type", "ERROR", "message", "NOT_LOGGED_IN"); }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- request parsing

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** multipart/form-data: fields go to c.p, parts with a filename to c.files. */
    private static void parseMultipart(byte[] body, String contentType, Ctx c) {
        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = param.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start), headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2)); // less the CRLF
            Matcher name = PART_NAME.matcher(headers), file = PART_FILE.matcher(headers);
            if (name.find()) {
                if (file.find()) c.files.put(name.group(1), new Part(file.group(1), content));
                else c.p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
        }
        return null;
    }

    // ---------------------------------------------------------------- JSON writer

    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map<?, ?> map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> list) {
            sb.append('[');
            String sep = "";
            for (Object o : list) {
                sb.append(sep);
                writeJson(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        sb.append('"');
    }
}
