/*
 * Stands in for the program's web server (MScoreCard.url + "*.php"), which cannot be had.
 * A small working replacement on 127.0.0.1: the MIDlet's JVM gets -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT, so requests for the fixed URL arrive here proxy-style and are dispatched
 * on the script name at the end of the path. It answers the protocol of ../shared/PROTOCOL.md
 * (as read off the MIDlet's own code) and keeps accounts, courses, rounds and players in memory:
 * whatever it lists or hands out is what was sent to it before, a course with the server's id, stamp
 * and store time (synced and end fields). A course sent again is stored only when it differs from
 * the held copy and is not older. No licence is ever granted.
 *
 *   java -cp stubs/target/mscorecard-stubs-6.0.jar stubs.WebServer [PORT]   (prints the port)
 *   WebServer s = WebServer.start(0); ... s.port() ... s.stop();              (tests)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public final class WebServer {
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    /** Newest version known to the server, sent after most reply codes: the MIDlet's own (601, "6.0"). */
    private static final String V = "601\n6.0\n";
    private static final int PAGE = 50, PLAYER_LINES = 10;

    private static final class Account {
        final String password;
        long myPlayerId = -1;
        final Map<Long, String[]> players = new LinkedHashMap<>(); // by player id (record line 3)
        Account(String password) { this.password = password; }
    }

    private static final class Course {
        long id;
        String owner;
        String[] lines; // the course block; lines 6 and 7 hold the server id and stamp
    }

    private static final class Round {
        long id, courseId;
        String owner, recipients;
        String[] block;
        List<String[]> players;
    }

    private final HttpServer http;
    private final Map<String, TreeMap<Integer, String>> sessions = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Course> courses = new LinkedHashMap<>();
    private final List<Round> rounds = new ArrayList<>();
    private long nextId = 1, lastStamp;

    private WebServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static WebServer start(int port) {
        try {
            return new WebServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the web server stand-in on port " + port, e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws InterruptedException {
        WebServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.port());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- transport: "<chunkNo>\n<chunkTotal>\n<sessionId>\n" + a piece of the request string ----

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String path = ex.getRequestURI().getPath();
            reply = receive(path.substring(path.lastIndexOf('/') + 1), new String(readAll(ex.getRequestBody()), LATIN1));
        } catch (RuntimeException e) {
            // A malformed request, short or not numeric where a number is due, still gets code 12
            // with a message, never an HTTP error.
            reply = "12\nThe server could not read the request (" + e + ").\n";
        }
        byte[] out = reply.getBytes(LATIN1);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(200, out.length); // always 200 with a Content-Length: the client reads nothing else
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String receive(String script, String body) {
        int a = body.indexOf('\n'), b = body.indexOf('\n', a + 1), c = body.indexOf('\n', b + 1);
        if (a < 0 || b < 0 || c < 0)
            throw new IllegalArgumentException("no session header");
        int chunkNo = Integer.parseInt(body.substring(0, a)), chunkTotal = Integer.parseInt(body.substring(a + 1, b));
        String session = body.substring(b + 1, c);
        TreeMap<Integer, String> pieces = sessions.computeIfAbsent(session, k -> new TreeMap<>());
        pieces.put(chunkNo, body.substring(c + 1));
        if (chunkNo < chunkTotal)
            return "0\n"; // earlier pieces: any body will do
        sessions.remove(session);
        if (pieces.size() != chunkTotal)
            return "12\nPart of the request was lost. Please try again.\n";
        return answer(script, String.join("", pieces.values()).split("\n", -1));
    }

    // ---- the scripts: r = request lines (email, password, key, version, extra...) ----

    private String answer(String script, String[] r) {
        if (script.equals("updatelicense.php"))
            return "101\n"; // a licence server stand-in: every key is refused
        if (script.equals("checkupdates.php"))
            return "13\n" + V;
        String email = r[0].trim().toLowerCase(Locale.ROOT), password = r.length > 1 ? r[1] : "";
        if (email.isEmpty() || password.isEmpty())
            return "100\n";
        Account me = accounts.get(email);
        if (me == null)
            accounts.put(email, me = new Account(password)); // made on first sight, as a free registration
        else if (!me.password.equals(password))
            return "100\n";
        Cursor in = new Cursor(r, 4);
        switch (script) {
            case "sendcourse60.php": {
                String[] block = in.take(courseLength(r, in.pos));
                Course c = heldCourse(email, block);
                // status 1: the held copy is newer (nothing stored); 0: the same as the held copy; 3: stored
                int status = c == null ? 3 : Long.parseLong(block[6].trim()) < Long.parseLong(c.lines[6]) ? 1 : sameCourse(block, c.lines) ? 0 : 3;
                if (status == 3)
                    c = storeCourse(email, block);
                return "2\n" + V + c.id + "\n" + status + "\n" + c.lines[6] + "\n";
            }
            case "getcourses55.php": {
                String name = in.next(), country = in.next(), state = in.next(), city = in.next();
                int offset = Integer.parseInt(in.next().trim());
                List<Course> found = new ArrayList<>();
                for (Course c : courses.values()) {
                    String names = c.lines[1] + "\n" + c.lines[2];
                    String place = String.join("\n", Arrays.copyOfRange(c.lines, 7, 15));
                    if (has(names, name) && has(place, country) && has(place, state) && has(place, city))
                        found.add(c);
                }
                found.sort(Comparator.comparing(c -> fullName(c).toLowerCase(Locale.ROOT)));
                return page("3\n", found, offset, c -> c.lines[3] + "\n" + fullName(c) + "\n" + place(c) + "\n" + c.id + "\n");
            }
            case "getcourse60.php": {
                Course c = courses.get(Long.parseLong(in.next().trim()));
                return c == null ? "12\nThe course is not on the server.\n" : "4\n" + courseBlock(c);
            }
            case "sendround60.php": {
                long myPlayerId = Long.parseLong(in.next().trim());
                String recipients = in.next();
                boolean publish = "1".equals(in.next().trim());
                String[] block = in.take(roundLength(r, in.pos));
                Course c = storeCourse(email, in.take(courseLength(r, in.pos)));
                List<String[]> players = new ArrayList<>();
                for (int i = Integer.parseInt(block[2]); i > 0; i--)
                    players.add(in.take(PLAYER_LINES));
                if (myPlayerId > 0)
                    me.myPlayerId = myPlayerId;
                for (String[] p : players)
                    me.players.put(Long.parseLong(p[2]), p);
                if (publish) {
                    Round round = null;
                    for (Round o : rounds) // the same round sent again replaces the stored one
                        if (o.owner.equals(email) && o.block[1].equals(block[1]))
                            round = o;
                    if (round == null) {
                        rounds.add(round = new Round());
                        round.id = nextId++;
                        round.owner = email;
                    }
                    round.recipients = recipients;
                    round.block = block;
                    round.courseId = c.id;
                    round.players = players;
                }
                // holesChanged 2: the client takes the course's server id and stamp
                return "1\n" + V + c.id + "\n2\n" + c.lines[6] + "\n";
            }
            case "getrounds55.php": {
                int offset = Integer.parseInt(in.next().trim());
                List<Round> list = visibleRounds(email);
                list.sort(Comparator.comparing((Round o) -> Long.parseLong(o.block[0])).reversed());
                return page("5\n", list, offset, o -> label(o) + "\n" + o.id + "\n");
            }
            case "getround60.php": {
                long id = Long.parseLong(in.next().trim());
                for (Round o : visibleRounds(email))
                    if (o.id == id) {
                        StringBuilder sb = new StringBuilder("6\n");
                        lines(sb, o.block).append(courseBlock(courses.get(o.courseId)));
                        for (String[] p : o.players)
                            lines(sb.append(Long.parseLong(p[2]) == me.myPlayerId ? "1\n" : "0\n"), p);
                        return sb.toString();
                    }
                return "12\nThe round is not on the server.\n";
            }
            case "sendplayer55.php": {
                long myPlayerId = Long.parseLong(in.next().trim());
                String[] p = in.take(PLAYER_LINES);
                if (myPlayerId > 0)
                    me.myPlayerId = myPlayerId;
                me.players.put(Long.parseLong(p[2]), p);
                return "9\n" + V;
            }
            case "getplayers55.php": {
                int offset = Integer.parseInt(in.next().trim());
                List<String[]> list = new ArrayList<>(me.players.values());
                list.sort(Comparator.comparing(p -> p[1].toLowerCase(Locale.ROOT)));
                return page("7\n", list, offset, p -> p[1] + "\n" + p[2] + "\n");
            }
            case "getplayer55.php": {
                long id = Long.parseLong(in.next().trim());
                String[] p = me.players.get(id);
                if (p == null)
                    return "12\nThe player is not on the server.\n";
                return lines(new StringBuilder("8\n").append(id == me.myPlayerId ? "1\n" : "0\n"), p).toString();
            }
            default:
                return "12\nUnknown script " + script + ".\n";
        }
    }

    // ---- courses: identity by server id (line 6), else by (account, local key line 5), else new ----

    private Course heldCourse(String owner, String[] block) {
        Course c = courses.get(Long.parseLong(block[5].trim()));
        for (Course o : courses.values())
            if (c == null && o.owner.equals(owner) && o.lines[4].equals(block[4]))
                c = o;
        return c;
    }

    /** Stores the block with the server's id and stamp; its store time goes to each synced and end field still unset (<= 0). */
    private Course storeCourse(String owner, String[] block) {
        Course c = heldCourse(owner, block);
        if (c == null) {
            c = new Course();
            c.id = nextId++;
            c.owner = owner;
            courses.put(c.id, c);
        }
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        block[5] = String.valueOf(c.id);
        block[6] = String.valueOf(lastStamp);
        for (int i : serverFields(block))
            if (Long.parseLong(block[i].trim()) <= 0)
                block[i] = block[6];
        c.lines = block;
        return c;
    }

    /** Lines the server sets: each rating record's synced field (record line 2), each version's end field (version line 2). */
    private static List<Integer> serverFields(String[] block) {
        List<Integer> at = new ArrayList<>();
        int q = Integer.parseInt(block[118].trim()), v = Integer.parseInt(block[119 + 22 * q].trim());
        for (int i = 0; i < q; i++)
            at.add(120 + 22 * i);
        for (int i = 0; i < v; i++)
            at.add(121 + 22 * q + 74 * i);
        return at;
    }

    /** Equal in every line but status, stamp and the lines the server sets. */
    private static boolean sameCourse(String[] a, String[] b) {
        String[][] ab = {a.clone(), b.clone()};
        for (String[] x : ab) {
            x[0] = x[6] = "";
            for (int i : serverFields(x))
                x[i] = "";
        }
        return Arrays.equals(ab[0], ab[1]);
    }

    private static String courseBlock(Course c) {
        String[] lines = c.lines.clone();
        lines[0] = "0"; // status
        return lines(new StringBuilder(), lines).toString();
    }

    private static String fullName(Course c) {
        return c.lines[2].isEmpty() ? c.lines[1] : c.lines[1] + " (" + c.lines[2] + ")";
    }

    /** City, state, country: lines 10, 9, 8 in the order of the course form (see the report). */
    private static String place(Course c) {
        StringBuilder sb = new StringBuilder();
        for (int i : new int[] {9, 8, 7})
            if (!c.lines[i].trim().isEmpty())
                sb.append(sb.length() > 0 ? ", " : "").append(c.lines[i].trim());
        return sb.toString();
    }

    // ---- rounds ----

    private List<Round> visibleRounds(String email) {
        List<Round> list = new ArrayList<>();
        for (Round o : rounds)
            if (o.owner.equals(email) || Arrays.asList(o.recipients.toLowerCase(Locale.ROOT).split("\\s*,\\s*")).contains(email))
                list.add(o);
        return list;
    }

    private String label(Round o) {
        String d = o.block[0]; // yyyyMMddHHmm
        String date = d.length() >= 12 ? d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) + " " + d.substring(8, 10) + ":" + d.substring(10, 12) : d;
        Course c = courses.get(o.courseId);
        return date + " " + (c == null ? "" : fullName(c));
    }

    // ---- record lengths, counted as the client's writers write them ----

    /** Course block: 18 header lines, 5 tees x 20, Q x 22, V x 74, H x 7, plus the three counts. */
    private static int courseLength(String[] r, int s) {
        int q = Integer.parseInt(r[s + 118]);
        int v = Integer.parseInt(r[s + 119 + 22 * q]);
        int h = Integer.parseInt(r[s + 120 + 22 * q + 74 * v]);
        return 121 + 22 * q + 74 * v + 7 * h;
    }

    /** Round block: 4 + 130P, G + 3G (+ 55 when G > 0), P kinds, mode, notes, E + 12E. */
    private static int roundLength(String[] r, int s) {
        int p = Integer.parseInt(r[s + 2]);
        int i = s + 4 + 130 * p;
        int g = Integer.parseInt(r[i]);
        i += 1 + 3 * g + (g > 0 ? 55 : 0) + p + 2;
        return i + 1 + 12 * Integer.parseInt(r[i]) - s;
    }

    // ---- small helpers ----

    private static final class Cursor {
        final String[] r;
        int pos;
        Cursor(String[] r, int pos) { this.r = r; this.pos = pos; }
        String next() { return take(1)[0]; }
        String[] take(int n) {
            if (n < 0 || pos + n > r.length - 1) // r's last element is what follows the last \n
                throw new IllegalArgumentException("request too short");
            pos += n;
            return Arrays.copyOfRange(r, pos - n, pos);
        }
    }

    private static boolean has(String text, String filter) {
        String f = filter.trim().toLowerCase(Locale.ROOT);
        return f.isEmpty() || text.toLowerCase(Locale.ROOT).contains(f);
    }

    /** "<code>\nV<total>\n" then the items offset .. offset+49, as the client reads min(50, total - offset). */
    private static <T> String page(String code, List<T> items, int offset, Function<T, String> item) {
        StringBuilder sb = new StringBuilder(code).append(V).append(items.size()).append('\n');
        for (int i = Math.max(0, offset); i < Math.min(items.size(), offset + PAGE); i++)
            sb.append(item.apply(items.get(i)));
        return sb.toString();
    }

    private static StringBuilder lines(StringBuilder sb, String[] lines) {
        for (String l : lines)
            sb.append(l).append('\n');
        return sb;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
