// Stand-in server replacement for the app's server (TCP/UDP 727, HTTP 8080), for tests and local runs.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** Starts the three listeners and holds the in-memory data they share (guarded by LOCK). */
public final class MobieTalkieServer {
    static final Object LOCK = new Object();

    static final class User {
        int id;
        String username, password = "", nickname = "", email = "", gender = "0", birthday = "",
                signature = "", introduce = "", language = "1", countryid = "0", countryname = "",
                longitude = "0", latitude = "0", inserttime, lastupdatetime;
        byte[] photo = new byte[0];
        final Set<String> friends = new HashSet<>();
    }

    /** A frame for a user who was offline, served by getuserofflinemessage.do. */
    static final class Offline {
        int id, flag;
        User to, from;
        String mes, inserttime;
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<Integer, Offline> offline = new LinkedHashMap<>();
    /** Friend requests not yet answered, as "from\nto". */
    static final Set<String> friendRequests = new HashSet<>();
    static final Map<String, byte[]> files = new LinkedHashMap<>();
    static final List<String> suggestions = new ArrayList<>();
    static int nextUserId = 1, nextMesId = 1, nextFileId = 1;

    private static boolean started;

    private MobieTalkieServer() {
    }

    public static synchronized void start() {
        if (started)
            return;
        try {
            FrameHub.start();
            WebScripts.start();
        } catch (Exception e) {
            throw new IllegalStateException("server start failed", e);
        }
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("MobieTalkieServer: TCP/UDP 727, HTTP 8080 /IMWebServer/");
        new CountDownLatch(1).await();
    }

    static User userById(String id) {
        for (User u : users.values())
            if (String.valueOf(u.id).equals(id))
                return u;
        return null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static void storeOffline(User from, User to, int flag, String mes) {
        Offline o = new Offline();
        o.id = nextMesId++;
        o.from = from;
        o.to = to;
        o.flag = flag;
        o.mes = mes;
        o.inserttime = now();
        offline.put(o.id, o);
    }

    static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
