// Stand-in server replacement for the app's server, for tests and local runs: the HTTP scripts under /IMWebServer/ (port 8080).
package server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.MobieTalkieServer.Offline;
import server.MobieTalkieServer.User;

/**
 * Forms come URL-encoded (k=v&k=v, values in UTF-8), uploads as multipart (parts named photo... are
 * files); replies are XML: data result/resultCode attributes and one node element per item.
 */
final class WebScripts {
    private static final String[] COUNTRIES = Locale.getISOCountries();
    /** Rows 1-4 of the app's lookforfriends_age (18-22, 23-26, 27-35, over 35): ages AGES[row] to AGES[row + 1] - 1. */
    private static final int[] AGES = {0, 18, 23, 27, 36, Integer.MAX_VALUE};

    private WebScripts() {
    }

    static void start() throws IOException {
        ServerSocket http = new ServerSocket(8080);
        MobieTalkieServer.daemon("http-accept", () -> {
            while (true) {
                try {
                    Socket s = http.accept();
                    MobieTalkieServer.daemon("http", () -> serve(s));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static final class Reply {
        int status = 200;
        String type = "application/octet-stream";
        byte[] body = new byte[0];
    }

    /** One request per connection; the reply (headers and body) goes out in a single write. */
    private static void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in))
                if (h.indexOf(':') > 0)
                    headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.ROOT), h.substring(h.indexOf(':') + 1).trim());
            byte[] raw = in.readNBytes(parse(headers.get("content-length"), 0));
            Reply reply = new Reply();
            try {
                String target = request.length > 1 ? request[1] : "/";
                String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
                String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
                Map<String, String> p = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                String type = headers.get("content-type");
                if (type != null && type.startsWith("multipart/form-data"))
                    multipart(raw, type.substring(type.indexOf("boundary=") + 9), p, files);
                else
                    form(new String(raw, StandardCharsets.UTF_8), p);
                if (query != null)
                    for (String kv : query.split("&"))
                        if (kv.indexOf('=') > 0)
                            p.put(kv.substring(0, kv.indexOf('=')),
                                    URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
                if (!path.startsWith("/IMWebServer/")) {
                    reply.status = 404;
                } else {
                    synchronized (MobieTalkieServer.LOCK) {
                        run(path.substring("/IMWebServer/".length()), p, files, headers.get("host"),
                                s.getInetAddress(), reply);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply.status = 500;
                reply.body = new byte[0];
            }
            byte[] head = ("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\nContent-Type: "
                    + reply.type + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1);
            byte[] all = Arrays.copyOf(head, head.length + reply.body.length);
            System.arraycopy(reply.body, 0, all, head.length, reply.body.length);
            s.getOutputStream().write(all);
        } catch (IOException e) {
            // client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                b.append((char) c);
        return b.toString();
    }

    private static void run(String script, Map<String, String> p, Map<String, byte[]> files, String host,
            InetAddress from, Reply reply) {
        Map<String, User> users = MobieTalkieServer.users;
        User u;
        User f;
        switch (script) {
        case "":
            reply.body = "IMWebServer".getBytes(StandardCharsets.UTF_8);
            return;
        case "getserverversion.do":
            xml(reply, "success", "0", "<node ver=\"" + esc(System.getProperty("mobietalkie.serverVersion", "1.0"))
                    + "\" path=\"" + esc("http://" + host + "/IMWebServer/MobieTalkie.apk")
                    + "\" updates=\"" + (Boolean.getBoolean("mobietalkie.mandatoryUpdate") ? "1" : "0") + "\"/>");
            return;
        case "MobieTalkie.apk": // the package file given by -Dmobietalkie.apk, 404 without one
            try {
                reply.body = Files.readAllBytes(Paths.get(System.getProperty("mobietalkie.apk", "")));
            } catch (IOException e) {
                reply.status = 404;
            }
            return;
        case "login.do":
            u = users.get(p.get("username"));
            if (u == null || !u.password.equals(p.get("password"))) {
                xml(reply, "failed", "3", "");
                return;
            }
            FrameHub.bind(u, from);
            xml(reply, "success", "0", node(u, true));
            return;
        case "checkuseravalid.do": // success means the name is taken
            xml(reply, users.containsKey(p.get("username")) ? "success" : "failed", "1", "");
            return;
        case "doRegist.do":
            String name = p.getOrDefault("username", "");
            if (name.isEmpty() || users.containsKey(name)) {
                xml(reply, "failed", "2", "");
                return;
            }
            String email = p.getOrDefault("email", "");
            for (User other : users.values())
                if (!email.isEmpty() && email.equalsIgnoreCase(other.email)) {
                    xml(reply, "failed", "1", "");
                    return;
                }
            u = new User();
            u.id = MobieTalkieServer.nextUserId++;
            u.username = name;
            u.password = p.getOrDefault("password", "");
            u.email = email;
            u.inserttime = MobieTalkieServer.now();
            String locale = p.getOrDefault("userlocale", "");
            for (int i = 0; i < COUNTRIES.length; i++)
                if (COUNTRIES[i].equalsIgnoreCase(locale)) {
                    u.countryid = String.valueOf(i + 1);
                    u.countryname = countryName(i);
                }
            p.putIfAbsent("intro", p.get("introduce"));
            p.put("nick", p.get("nickname"));
            profile(u, p, files);
            users.put(name, u);
            xml(reply, "success", "0", node(u, false));
            return;
        case "updateuserinfo.do":
            u = MobieTalkieServer.userById(p.get("userid"));
            if (u == null) {
                xml(reply, "failed", "2", "");
                return;
            }
            if (p.get("email") != null)
                u.email = p.get("email");
            profile(u, p, files);
            xml(reply, "success", "0", node(u, true));
            return;
        case "getUserById.do": // by username: the own user
            u = users.get(p.get("username"));
            xml(reply, u == null ? "failed" : "success", u == null ? "1" : "0", u == null ? "" : node(u, true));
            return;
        case "getUserByUsername.do":
            u = users.get(p.get("username"));
            xml(reply, u == null ? "failed" : "success", u == null ? "1" : "0", u == null ? "" : node(u, false));
            return;
        case "getusersbykeyword.do":
        case "getusersbyposition.do":
        case "recomandfriends.do":
            search(script, p, reply);
            return;
        case "getuserphoto.do": // always 200, empty without a photo
            u = MobieTalkieServer.userById(p.get("userid"));
            reply.body = u == null ? new byte[0] : u.photo;
            return;
        case "getuserphotobyusername.do":
            u = users.get(p.get("username"));
            reply.body = u == null ? new byte[0] : u.photo;
            return;
        case "sendimage.do":
            byte[] data = files.get("photo1");
            if (data == null || data.length == 0) {
                xml(reply, "failed", "1", "");
                return;
            }
            String file = "file" + MobieTalkieServer.nextFileId++ + ("photo".equals(p.get("typeis")) ? ".jpg" : "");
            MobieTalkieServer.files.put(file, data);
            xml(reply, "success", "0", "<node imagename=\"" + file + "\"/>");
            return;
        case "getimage.do":
            reply.body = MobieTalkieServer.files.get(p.get("imagename"));
            if (reply.body == null) {
                reply.status = 404;
                reply.body = new byte[0];
            }
            return;
        case "getcountries.do":
            StringBuilder nodes = new StringBuilder();
            for (int i = 0; i < COUNTRIES.length; i++)
                nodes.append("<node countryid=\"").append(i + 1).append("\" shortname=\"").append(COUNTRIES[i])
                        .append("\" countryname=\"").append(esc(countryName(i))).append("\" ename=\"")
                        .append(esc(countryName(i))).append("\"/>");
            xml(reply, "success", "0", nodes.toString());
            return;
        case "updatepositionbyusername.do":
            u = users.get(p.get("username"));
            if (u != null && p.get("latitude") != null && p.get("longitude") != null) {
                u.latitude = p.get("latitude");
                u.longitude = p.get("longitude");
            }
            xml(reply, u == null ? "failed" : "success", u == null ? "1" : "0", "");
            return;
        case "checkisfriend.do":
            u = MobieTalkieServer.userById(p.get("myid"));
            f = MobieTalkieServer.userById(p.get("friendid"));
            boolean friends = u != null && f != null && u.friends.contains(f.username);
            xml(reply, friends ? "success" : "failed", friends ? "0" : "1", "");
            return;
        case "addfriends.do": // the accepter answers a friend request of friendname
            u = users.get(p.get("username"));
            f = users.get(p.get("friendname"));
            if (u == null || f == null || !(MobieTalkieServer.friendRequests.remove(f.username + "\n" + u.username)
                    || u.friends.contains(f.username))) {
                xml(reply, "failed", "1", "");
                return;
            }
            MobieTalkieServer.friendRequests.remove(u.username + "\n" + f.username);
            u.friends.add(f.username);
            f.friends.add(u.username);
            xml(reply, "success", "0", node(f, false));
            return;
        case "deletefriend.do":
            u = users.get(p.get("username"));
            f = users.get(p.get("friendname"));
            if (u == null || f == null) {
                xml(reply, "failed", "1", "");
                return;
            }
            u.friends.remove(f.username);
            f.friends.remove(u.username);
            FrameHub.Conn peer = FrameHub.online.get(f.username);
            if (peer != null)
                FrameHub.send(peer, FrameHub.nameFrame(67, u.username));
            else
                MobieTalkieServer.storeOffline(u, f, 14, "");
            xml(reply, "success", "0", "");
            return;
        case "editpassword.do":
            u = users.get(p.get("username"));
            if (u != null && p.get("password") != null)
                u.password = p.get("password");
            xml(reply, u == null ? "failed" : "success", u == null ? "1" : "0", "");
            return;
        case "sentpasswordmail.do": // no mail is sent; the address only has to be known
            boolean known = false;
            for (User other : users.values())
                known |= !other.email.isEmpty() && other.email.equalsIgnoreCase(p.get("email"));
            xml(reply, known ? "success" : "failed", known ? "0" : "3", "");
            return;
        case "addsuggest.do":
            MobieTalkieServer.suggestions.add(p.getOrDefault("mes", ""));
            xml(reply, "success", "0", "");
            return;
        case "getuserofflinemessage.do":
            StringBuilder mes = new StringBuilder();
            for (Offline o : MobieTalkieServer.offline.values())
                if (String.valueOf(o.to.id).equals(p.get("userid")))
                    mes.append(offlineNode(o));
            xml(reply, "success", "0", mes.toString());
            return;
        case "deleteofflinemes.do":
            boolean removed = MobieTalkieServer.offline.remove(parse(p.get("mesid"), -1)) != null;
            xml(reply, removed ? "success" : "failed", removed ? "0" : "1", "");
            return;
        default:
            reply.status = 404;
        }
    }

    /** Fields of doRegist.do and updateuserinfo.do. */
    private static void profile(User u, Map<String, String> p, Map<String, byte[]> files) {
        if (p.get("nick") != null)
            u.nickname = p.get("nick");
        if (p.get("gender") != null)
            u.gender = p.get("gender");
        if (p.get("birthday") != null)
            u.birthday = p.get("birthday").replace('/', '-');
        if (p.get("signature") != null)
            u.signature = p.get("signature");
        if (p.get("intro") != null)
            u.introduce = p.get("intro");
        if (p.get("language") != null && !p.get("language").isEmpty())
            u.language = p.get("language");
        if (files.get("photo1") != null && files.get("photo1").length > 0)
            u.photo = files.get("photo1");
        u.lastupdatetime = MobieTalkieServer.now();
    }

    /** The three user searches, paged by begin (offset) and end (count); the asking user is left out. */
    private static void search(String script, Map<String, String> p, Reply reply) {
        User me = script.equals("recomandfriends.do") ? MobieTalkieServer.users.get(p.get("username"))
                : MobieTalkieServer.userById(p.get("userid"));
        List<User> found = new ArrayList<>();
        for (User u : MobieTalkieServer.users.values()) {
            if (u == me)
                continue;
            if (script.equals("getusersbykeyword.do")) {
                String key = p.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
                String sex = p.getOrDefault("sex", "3");
                String country = p.getOrDefault("countryid", "0");
                int age = parse(p.get("age"), 0);
                if ((u.username.toLowerCase(Locale.ROOT).contains(key) || u.nickname.toLowerCase(Locale.ROOT).contains(key))
                        && (sex.equals("3") || sex.equals(u.gender)) && (country.equals("0") || country.equals(u.countryid))
                        && (age == 0 || years(u.birthday) >= AGES[age] && years(u.birthday) < AGES[age + 1]))
                    found.add(u);
            } else if (script.equals("getusersbyposition.do")) {
                double lat = parse(u.latitude), lng = parse(u.longitude);
                if (!u.latitude.equals("0") && !u.longitude.equals("0")
                        && lat >= parse(p.get("minlat")) && lat <= parse(p.get("maxlat"))
                        && lng >= parse(p.get("minlng")) && lng <= parse(p.get("maxlng")))
                    found.add(u);
            } else if (me == null || !me.friends.contains(u.username)) {
                found.add(u);
            }
        }
        if (script.equals("recomandfriends.do")) // online users first
            found.sort((a, b) -> Boolean.compare(!FrameHub.online.containsKey(a.username), !FrameHub.online.containsKey(b.username)));
        int begin = Math.max(0, parse(p.get("begin"), 0));
        int end = Math.min(found.size(), begin + Math.max(0, parse(p.get("end"), 18)));
        StringBuilder nodes = new StringBuilder();
        for (int i = begin; i < end; i++)
            nodes.append(node(found.get(i), false));
        xml(reply, "success", "0", nodes.toString());
    }

    private static String node(User u, boolean self) {
        String[] a = {"userid", String.valueOf(u.id), "username", u.username, "nickname", u.nickname, "email", u.email,
                "gender", u.gender, "birthday", u.birthday, "signature", u.signature, "introduce", u.introduce,
                "status", FrameHub.online.containsKey(u.username) ? "1" : "0", "countryid", u.countryid,
                "countryname", u.countryname, "longitude", u.longitude, "latitude", u.latitude,
                "language", u.language, "inserttime", u.inserttime, "lastupdatetime", u.lastupdatetime};
        StringBuilder s = new StringBuilder("<node");
        for (int i = 0; i < a.length; i += 2)
            s.append(' ').append(a[i]).append("=\"").append(esc(a[i + 1])).append('"');
        if (self)
            s.append(" password=\"").append(esc(u.password)).append('"');
        return s.append("/>").toString();
    }

    /** ChatRecord names (key, tag, title, subtitle, summary, content, date, url) and the column names. */
    private static String offlineNode(Offline o) {
        String[] a = {"key", String.valueOf(o.id), "tag", String.valueOf(o.to.id), "title", String.valueOf(o.from.id),
                "subtitle", o.from.username, "summary", o.from.nickname, "content", String.valueOf(o.flag),
                "date", o.mes, "url", o.inserttime, "mesid", String.valueOf(o.id), "toid", String.valueOf(o.to.id),
                "tousername", o.to.username, "fromid", String.valueOf(o.from.id), "fromusername", o.from.username,
                "fromnickname", o.from.nickname, "flag", String.valueOf(o.flag), "mes", o.mes, "inserttime", o.inserttime};
        StringBuilder s = new StringBuilder("<node");
        for (int i = 0; i < a.length; i += 2)
            s.append(' ').append(a[i]).append("=\"").append(esc(a[i + 1])).append('"');
        return s.append("/>").toString();
    }

    private static void xml(Reply reply, String result, String code, String nodes) {
        reply.type = "text/xml; charset=UTF-8";
        reply.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data result=\"" + result + "\" resultCode=\"" + code
                + "\">" + nodes + "</data>").getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '&')
                b.append("&amp;");
            else if (c == '<')
                b.append("&lt;");
            else if (c == '>')
                b.append("&gt;");
            else if (c == '"')
                b.append("&quot;");
            else if (c < 0x20)
                b.append("&#").append((int) c).append(';');
            else
                b.append(c);
        }
        return b.toString();
    }

    private static String countryName(int i) {
        return new Locale("", COUNTRIES[i]).getDisplayCountry(Locale.ENGLISH);
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** Whole years since a yyyy-MM-dd birthday, -1 without one. */
    private static int years(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int parse(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /**
     * URL-encoded form: split on & and the first =, values percent-decoded as UTF-8; a piece without =
     * is added to the previous value as it is.
     */
    private static void form(String body, Map<String, String> p) {
        String key = null;
        for (String kv : body.split("&"))
            if (kv.indexOf('=') > 0)
                p.put(key = kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
            else if (key != null && !kv.isEmpty())
                p.put(key, p.get(key) + "&" + kv);
    }

    /** Parts after "--boundary": headers, blank line, value (files keep their bytes; the closing CRLF is dropped). */
    private static void multipart(byte[] raw, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            int next = all.indexOf(delim, start);
            if (next < 0 || all.startsWith("--", start))
                break;
            String part = all.substring(start, next);
            if (part.startsWith("\r\n"))
                part = part.substring(2);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String head = part.substring(0, split);
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n"))
                    value = value.substring(0, value.length() - 2);
                int n = head.indexOf("name=\"");
                if (n >= 0) {
                    String name = head.substring(n + 6, head.indexOf('"', n + 6));
                    byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                    if (head.contains("filename="))
                        files.put(name, bytes);
                    else
                        p.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }
}
