// Stand-in server replacement for the app's server, for tests and local runs: TCP frames, rooms and UDP voice (port 727).
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.MobieTalkieServer.User;

/** Frame layout: type, BE16 body length, two zero bytes, fixed-size body (names are 30-byte UTF-8 fields). */
final class FrameHub {
    // room codes, as added to the client's ClientSession
    static final int NO_PLACE = 48, CREATE_ROOM = 80, ROOM_CREATED = 81, INVITE = 82, INVITE_RESPONSE = 83,
            INVITE_REJECTED = 84, MEMBER_OFFLINE = 85, MEMBER_BUSY = 86, JOIN = 87, ROOM_JOINED = 88,
            ROOM_FULL = 89, RANDOM = 90, MEMBER_LIST = 91, NOTICE = 92, TALK = 93, TALK_GRANTED = 94,
            TALK_DENIED = 95, TALK_START = 96, VOICE = 97, TALK_STOP = 98, REMOVE_MEMBER = 99,
            ROOM_END = 100, ROOM_DELETED = 101, NO_ROOM = 102;

    static final class Conn {
        final Socket socket;
        final OutputStream out;
        User user;
        int anonId;
        Room room;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }
    }

    static final class Room {
        final int id;
        final byte kind;
        final User owner;
        final List<Conn> members = new ArrayList<>();
        Conn talker;
        long encoder;
        final short[] pcm = new short[240];
        int pcmLen, frames;
        byte[] voice;

        Room(int id, byte kind, User owner) {
            this.id = id;
            this.kind = kind;
            this.owner = owner;
        }
    }

    static final List<Conn> conns = new ArrayList<>();
    static final Map<String, Conn> online = new HashMap<>();
    static final Map<Integer, Conn> anons = new HashMap<>();
    static final Map<Integer, Room> channels = new HashMap<>();
    static final Map<String, Room> personal = new HashMap<>();
    static int nextRoomId = 1, nextAnonId = 1;

    private FrameHub() {
    }

    static void start() throws IOException {
        ServerSocket server = new ServerSocket(727);
        DatagramSocket udp = new DatagramSocket(727);
        MobieTalkieServer.daemon("frames-accept", () -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    Conn c = new Conn(s);
                    synchronized (MobieTalkieServer.LOCK) {
                        conns.add(c);
                        MobieTalkieServer.LOCK.notifyAll();
                    }
                    MobieTalkieServer.daemon("frames-" + s.getRemoteSocketAddress(), () -> read(c));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        MobieTalkieServer.daemon("voice-udp", () -> {
            byte[] buf = new byte[2048];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            while (true) {
                try {
                    udp.receive(p);
                    voice(buf, p.getLength());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** login.do: the newest connection from that address not yet tied to a user becomes the user's. */
    static boolean bind(User u, InetAddress from) {
        Conn found = null;
        for (int wait = 0; found == null && wait < 20; wait++) { // the connect may not be accepted yet
            for (Conn c : conns)
                if (c.user == null && c.socket.getInetAddress().equals(from))
                    found = c;
            if (found == null)
                try {
                    MobieTalkieServer.LOCK.wait(50);
                } catch (InterruptedException e) {
                    return false;
                }
        }
        if (found == null)
            return false;
        Conn old = online.get(u.username);
        if (old != null && old != found) {
            leave(old);
            old.user = null;
        }
        found.user = u;
        online.put(u.username, found);
        return true;
    }

    private static void read(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            byte[] head = new byte[5];
            while (true) {
                in.readFully(head);
                byte[] frame = new byte[5 + ((head[1] & 0xff) << 8 | (head[2] & 0xff))];
                System.arraycopy(head, 0, frame, 0, 5);
                in.readFully(frame, 5, frame.length - 5);
                synchronized (MobieTalkieServer.LOCK) {
                    handle(c, frame);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            synchronized (MobieTalkieServer.LOCK) {
                leave(c);
                if (c.user != null && online.get(c.user.username) == c)
                    online.remove(c.user.username);
                anons.remove(c.anonId);
                conns.remove(c);
            }
            try {
                c.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void handle(Conn c, byte[] f) {
        int type = f[0];
        User me = c.user;
        String name = f.length >= 35 ? name(f, 5) : "";
        Conn peer = online.get(name);
        Room r = c.room;
        switch (type) {
        case 50: // 1:1 chat request
            if (me == null)
                break;
            if (peer == null)
                send(c, frame(57, 0));
            else if (peer.room != null)
                send(c, frame(55, 0));
            else
                send(peer, nameFrame(50, me.username));
            break;
        case 51: case 52: case 53: case 54: case 56: case 58: // chat answers, open, cancel, close
        case INVITE_RESPONSE: case INVITE_REJECTED:
            if (me != null && peer != null)
                send(peer, nameFrame(type, me.username));
            break;
        case 59: // 1:1 message: the receiver gets the sender's name in its place
            if (me == null)
                break;
            if (peer != null) {
                byte[] out = f.clone();
                putName(out, 5, me.username);
                send(peer, out);
            } else if (MobieTalkieServer.users.containsKey(name)) {
                MobieTalkieServer.storeOffline(me, MobieTalkieServer.users.get(name), f[36], text(f, 37, 300));
            }
            break;
        case 64: // friend request
        case 65: // accepted (the friendship itself is made by addfriends.do)
        case 66: // rejected
            if (me == null || !MobieTalkieServer.users.containsKey(name))
                break;
            if (type == 64)
                MobieTalkieServer.friendRequests.add(me.username + "\n" + name);
            else
                MobieTalkieServer.friendRequests.remove(name + "\n" + me.username);
            if (peer != null)
                send(peer, nameFrame(type, me.username));
            else
                MobieTalkieServer.storeOffline(me, MobieTalkieServer.users.get(name), type - 64 + 11, "");
            break;
        case INVITE: // owner invites a friend into the personal room
            if (me == null)
                break;
            if (peer == null)
                send(c, nameFrame(MEMBER_OFFLINE, name));
            else if (peer.room != null)
                send(c, nameFrame(MEMBER_BUSY, name));
            else
                send(peer, nameFrame(INVITE, me.username));
            break;
        case RANDOM: // anonymous random mode: hand out an id, the client then joins
            if (c.anonId == 0) {
                c.anonId = nextAnonId++;
                anons.put(c.anonId, c);
            }
            byte[] id = frame(49, 4);
            putLe32(id, 5, c.anonId);
            send(c, id);
            break;
        case JOIN:
            join(c, name, f[35]);
            break;
        case CREATE_ROOM:
            if (me == null)
                break;
            leave(c);
            Room room = new Room(nextRoomId++, f[5], me);
            personal.put(me.username, room);
            room.members.add(c);
            c.room = room;
            send(c, frame(ROOM_CREATED, 0));
            break;
        case NOTICE: // room text goes to the other members as it is
            if (r != null)
                for (Conn m : r.members)
                    if (m != c)
                        send(m, f);
            break;
        case TALK:
            if (r == null || (r.talker != null && r.talker != c)) {
                send(c, frame(TALK_DENIED, 0));
                break;
            }
            if (r.talker == null) {
                r.talker = c;
                if (r.encoder == 0)
                    r.encoder = G723Encoder.open();
                r.pcmLen = 0;
                r.frames = 0;
            }
            send(c, frame(TALK_GRANTED, 0));
            byte[] start = f.clone();
            start[0] = TALK_START;
            putName(start, 5, nameOf(c));
            for (Conn m : r.members)
                if (m != c)
                    send(m, start);
            break;
        case TALK_STOP:
            if (r != null && r.talker == c)
                stopTalk(r);
            break;
        case REMOVE_MEMBER:
            if (r != null && me != null && r.owner == me && peer != null && peer.room == r && peer != c) {
                send(peer, nameFrame(REMOVE_MEMBER, name));
                leave(peer);
            }
            break;
        case ROOM_END:
            leave(c);
            break;
        default: // 17 heartbeat and anything unknown
            break;
        }
    }

    /** name: the inviter's name when the byte is 0xFF (personal room), else the channel is the language byte. */
    private static void join(Conn c, String name, byte b) {
        leave(c);
        Room r;
        if (b == (byte) 0xFF) {
            r = personal.get(name);
            if (r == null) {
                send(c, frame(NO_ROOM, 0));
                return;
            }
        } else {
            r = channels.get(b & 0xff);
            if (r == null) {
                r = new Room(nextRoomId++, b, null);
                channels.put(b & 0xff, r);
            }
        }
        List<String> present = new ArrayList<>();
        for (Conn m : r.members)
            if (m.user != null)
                present.add(m.user.username);
        r.members.add(c);
        c.room = r;
        byte[] joined = nameFrame(ROOM_JOINED, nameOf(c), 5);
        putLe32(joined, 35, r.id);
        joined[39] = r.kind;
        for (Conn m : r.members)
            send(m, joined);
        if (!present.isEmpty()) {
            byte[] list = frame(MEMBER_LIST, 30 * present.size());
            for (int i = 0; i < present.size(); i++)
                putName(list, 5 + 30 * i, present.get(i));
            send(c, list);
        }
        if (r.talker != null) {
            byte[] start = nameFrame(TALK_START, nameOf(r.talker));
            send(c, start);
        }
    }

    /** Takes c out of its room; an owner leaving ends the personal room for everyone. */
    static void leave(Conn c) {
        Room r = c.room;
        if (r == null)
            return;
        if (r.talker == c)
            stopTalk(r);
        r.members.remove(c);
        c.room = null;
        if (r.owner != null && r.owner == c.user) {
            for (Conn m : r.members) {
                send(m, frame(ROOM_DELETED, 0));
                m.room = null;
            }
            r.members.clear();
        } else {
            for (Conn m : r.members)
                send(m, nameFrame(ROOM_END, nameOf(c)));
        }
        if (r.members.isEmpty()) {
            if (r.owner != null)
                personal.remove(r.owner.username, r);
            else
                channels.remove(r.kind & 0xff, r);
            if (r.encoder != 0)
                G723Encoder.close(r.encoder);
            r.encoder = 0;
        }
    }

    private static void stopTalk(Room r) {
        while (r.pcmLen > 0 || r.frames > 0) { // the last voice frame is filled up with silence
            Arrays.fill(r.pcm, r.pcmLen, 240, (short) 0);
            r.pcmLen = 240;
            if (!encodeFrame(r))
                break;
        }
        Conn talker = r.talker;
        r.talker = null;
        for (Conn m : r.members)
            if (m != talker)
                send(m, nameFrame(TALK_STOP, nameOf(talker)));
    }

    /**
     * UDP from the talker: [6..35] own name (logged in) or "" with [40..43] the random-mode id,
     * [44..] 16-bit little-endian PCM, 8 kHz mono.
     */
    private static void voice(byte[] d, int len) {
        if (len < 44 || d[0] != VOICE)
            return;
        String name = name(d, 6);
        synchronized (MobieTalkieServer.LOCK) {
            Conn c = name.isEmpty() ? anons.get(le32(d, 40)) : online.get(name);
            Room r = c == null ? null : c.room;
            if (r == null || r.talker != c || r.encoder == 0)
                return;
            for (int i = 44; i + 1 < len; i += 2) {
                r.pcm[r.pcmLen++] = (short) ((d[i] & 0xff) | d[i + 1] << 8);
                if (r.pcmLen == 240)
                    encodeFrame(r);
            }
        }
    }

    /** Encodes the 240 buffered samples; every 20 frames go to the listeners as one voice frame. */
    private static boolean encodeFrame(Room r) {
        byte[] coded = G723Encoder.encode(r.encoder, r.pcm);
        r.pcmLen = 0;
        if (coded == null || coded.length != 24)
            return false;
        if (r.frames == 0)
            r.voice = frame(VOICE, 480);
        System.arraycopy(coded, 0, r.voice, 5 + 24 * r.frames, 24);
        if (++r.frames == 20) {
            r.frames = 0;
            for (Conn m : r.members)
                if (m != r.talker)
                    send(m, r.voice);
        }
        return true;
    }

    static void send(Conn c, byte[] frame) {
        try {
            c.out.write(frame);
            c.out.flush();
        } catch (IOException e) {
            try {
                c.socket.close();
            } catch (IOException e2) {
                // already closed
            }
        }
    }

    static byte[] frame(int type, int bodyLen) {
        byte[] f = new byte[5 + bodyLen];
        f[0] = (byte) type;
        f[1] = (byte) (bodyLen >> 8);
        f[2] = (byte) bodyLen;
        return f;
    }

    static byte[] nameFrame(int type, String name) {
        return nameFrame(type, name, 0);
    }

    private static byte[] nameFrame(int type, String name, int extra) {
        byte[] f = frame(type, 30 + extra);
        putName(f, 5, name);
        return f;
    }

    private static String nameOf(Conn c) {
        return c.user != null ? c.user.username : "";
    }

    private static void putName(byte[] f, int off, String name) {
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 30; i++)
            f[off + i] = i < b.length ? b[i] : 0;
    }

    private static String name(byte[] f, int off) {
        return text(f, off, 30);
    }

    private static String text(byte[] f, int off, int max) {
        int n = 0;
        while (n < max && off + n < f.length && f[off + n] != 0)
            n++;
        return new String(f, off, n, StandardCharsets.UTF_8);
    }

    private static void putLe32(byte[] f, int off, int v) {
        for (int i = 0; i < 4; i++)
            f[off + i] = (byte) (v >> (8 * i));
    }

    private static int le32(byte[] f, int off) {
        return (f[off] & 0xff) | (f[off + 1] & 0xff) << 8 | (f[off + 2] & 0xff) << 16 | (f[off + 3] & 0xff) << 24;
    }
}
