/*
 * PanelStub: a stand-in for the HMI panel device that the Remote HMI app connects to.
 *
 * The real panel is a device we do not have, so this small program plays its part on this
 * machine: it listens on 127.0.0.1 only and speaks the panel side of the app's TCP protocol
 * (also on its own loopback address --address, e.g. 127.0.0.2, which it announces to the app's
 * browse queries on the multicast group 224.1.2.100:11101, joined on the loopback interface only)
 * (described in the comments below): the hello, the login level request, the login,
 * the common key and AES-128-CTR traffic when started with --encrypted, and frames (packet type 5)
 * of a screen image it draws itself. A touch it receives draws a mark at the touched point, which
 * the next frame carries; pause stops the frames, play resumes them. Every reply is computed from
 * the request it answers.
 *
 * Run:   java stubs/PanelStub.java [--port 11102] [--name Panel1] ...   (java stubs/PanelStub.java --help)
 * Output: one line per event it acts on (LISTEN, HELLO, KEY, LEVEL, LOGIN, START, REFRESH, PAUSE,
 * PLAY, TOUCH, SETTINGS, STOP, ...), so tests can follow it.
 */

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class PanelStub {

    // The two protocol values of the hello (header int at 12), selected by the app's ezVerType.
    static final int[] PROTOCOLS = {36175872, 72417280};
    // The app's session key (RemoteSession.passKey, filled by ActivityHandler message 1000).
    static final byte[] PASS_KEY = "PLACEHOLDER_KEY\0".getBytes(StandardCharsets.ISO_8859_1);

    static final String USAGE = String.join("\n",
            "usage: java stubs/PanelStub.java [options]",
            "  --port N          TCP port on 127.0.0.1 (default 11102, the app's PortNo)",
            "  --name NAME       panel name in the hello reply (default Panel1)",
            "  --user NAME --password PW   account the login accepts (sets --level 1)",
            "  --level 0|1|2     login level the panel asks for; 0 = no credentials",
            "  --disabled        the account is disabled (login answers 102)",
            "  --max-users N     more than N logged-in sessions answer 103 (default unlimited)",
            "  --permission 0|1|2  0 Full Control, 1 View Only, 2 View Only Except Screen Change",
            "  --encrypted       CRC flag in the hello: common key and AES-128-CTR traffic",
            "  --protocol 0|1    protocol the panel speaks (the app's ezVerType; default 0)",
            "  --firmware N      firmware version in the hello reply (default 38338560)",
            "  --format raw|jpeg|png   frame encoding (default raw: 16-bit bottom-up rows)",
            "  --size WxH        screen size (default 320x240)",
            "  --interval MS     time between frames (default 1000)",
            "  --address A       loopback address the panel answers discovery from, names as its",
            "                    interface and accepts TCP on too (default 127.0.0.2)",
            "  --remote-access on|off   discovery flag bit 3 (off: the app marks it yellow; default on)");

    static int port = 11102;
    static String panelName = "Panel1";
    static String user = "";
    static String password = "";
    static int level = -1;
    static boolean disabled = false;
    static int maxUsers = 0;
    static int permission = 0;
    static boolean encrypted = false;
    static int protocol = 0;
    static int firmware = 38338560;
    static String format = "raw";
    static int width = 320;
    static int height = 240;
    static int interval = 1000;
    static String address = "127.0.0.2";
    static boolean remoteAccess = true;

    static final AtomicInteger loggedIn = new AtomicInteger();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--help", "-h" -> { System.out.println(USAGE); return; }
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--name" -> panelName = args[++i];
                case "--user" -> user = args[++i];
                case "--password" -> password = args[++i];
                case "--level" -> level = Integer.parseInt(args[++i]);
                case "--disabled" -> disabled = true;
                case "--max-users" -> maxUsers = Integer.parseInt(args[++i]);
                case "--permission" -> permission = Integer.parseInt(args[++i]);
                case "--encrypted" -> encrypted = true;
                case "--protocol" -> protocol = Integer.parseInt(args[++i]);
                case "--firmware" -> firmware = Integer.parseInt(args[++i]);
                case "--format" -> format = args[++i];
                case "--size" -> {
                    String[] wh = args[++i].split("x");
                    width = Integer.parseInt(wh[0]);
                    height = Integer.parseInt(wh[1]);
                }
                case "--interval" -> interval = Integer.parseInt(args[++i]);
                case "--address" -> address = args[++i];
                case "--remote-access" -> remoteAccess = !args[++i].equals("off");
                default -> { System.err.println("unknown option " + a + "\n" + USAGE); System.exit(2); }
            }
        }
        if (level < 0) level = user.isEmpty() ? 0 : 1;

        // Services of the stand-in: the TCP server, and the discovery responder (multicast PANEL /
        // EA9_PANEL queries on 224.1.2.100:11101) with TCP on the address it names.
        new Thread(PanelStub::serveDiscovery, "discovery").start();
        if (!address.equals("127.0.0.1")) new Thread(PanelStub::serveInterfaceTcp, "tcp-interface").start();
        else ready.countDown();
        ready.await();
        Thread tcp = new Thread(PanelStub::serveTcp, "tcp");
        tcp.start();
        tcp.join();
    }

    static void serveTcp() {
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            log("LISTEN 127.0.0.1:" + port + " name=" + panelName + (encrypted ? " encrypted" : ""));
            while (true) {
                Socket socket = server.accept();
                new Thread(new Session(socket), "session").start();
            }
        } catch (IOException e) {
            log("ERROR " + e.getMessage());
            System.exit(1);
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, no reflection, no xorout), as the app. */
    static short crc(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return (short) crc;
    }

    static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    static String ip(int v) {
        // The app keeps IPv4 addresses as ints, most significant byte first.
        return ((v >>> 24) & 255) + "." + ((v >>> 16) & 255) + "." + ((v >>> 8) & 255) + "." + (v & 255);
    }

    /** One TCP connection from the app. */
    static class Session implements Runnable {
        final Socket socket;
        DataInputStream in;
        OutputStream out;
        Cipher rx;   // client to panel
        Cipher tx;   // panel to client
        boolean loggedInHere = false;
        volatile boolean streaming = false;
        volatile boolean paused = false;
        volatile boolean closed = false;
        boolean sendFull = true;
        Rectangle dirty = null;
        int tick = 0;
        final int screenNumber = 1;
        final BufferedImage screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                drawBackground();
                if (!hello()) return;
                loop();
            } catch (EOFException e) {
                // the app closed the connection
            } catch (IOException | GeneralSecurityException e) {
                if (!closed) log("ERROR " + e);
            } finally {
                closed = true;
                if (loggedInHere) loggedIn.decrementAndGet();
                log(streaming ? "STOP" : "CLOSED");
                try { socket.close(); } catch (IOException ignored) {}
            }
        }

        /** Hello: 64-byte request (type 0x0D), 152-byte reply. Then the common key if encrypted. */
        boolean hello() throws IOException, GeneralSecurityException {
            while (true) {
                byte[] req = new byte[64];
                in.readFully(req);
                ByteBuffer r = le(req);
                if (r.getShort(0) != 64 || req[2] != 0x0D) {
                    log("BAD hello");
                    return false;
                }
                int asked = r.getInt(12);
                boolean other = asked != PROTOCOLS[protocol];
                byte[] reply = new byte[152];
                ByteBuffer b = le(reply);
                // Bit 0: the panel speaks the other protocol, ask again with it.
                b.putInt(0, other ? 1 : 0);
                if (!other) {
                    b.putInt(4, firmware);
                    byte[] name = panelName.getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(name, 0, reply, 8, Math.min(name.length, 79));
                    b.putInt(88, 0);   // blockStatus: remote access accepted
                    b.putInt(96, 0);   // waitStatus: no wait
                }
                if (encrypted) {
                    b.putShort(148, (short) 0x8001);
                    b.putShort(150, crc(reply, 150));
                }
                out.write(reply);
                out.flush();
                log("HELLO client=" + ip(r.getInt(16)) + " protocol=" + asked + (other ? " retry" : ""));
                if (!other) break;
            }
            if (encrypted) {
                // Common key: the app sends its 16 id bytes, the panel answers a fresh 16-byte
                // nonce. Panel to client counts from the nonce, client to panel from nonce XOR id
                // with the top bit of byte 0 flipped; both AES-128-CTR with the pass key.
                byte[] id = new byte[16];
                in.readFully(id);
                byte[] nonce = new byte[16];
                random.nextBytes(nonce);
                out.write(nonce);
                out.flush();
                byte[] rxCounter = new byte[16];
                for (int i = 0; i < 16; i++) rxCounter[i] = (byte) (nonce[i] ^ id[i]);
                rxCounter[0] ^= (byte) 0x80;
                rx = Cipher.getInstance("AES/CTR/NoPadding");
                rx.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PASS_KEY, "AES"), new IvParameterSpec(rxCounter));
                tx = Cipher.getInstance("AES/CTR/NoPadding");
                tx.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASS_KEY, "AES"), new IvParameterSpec(nonce));
                log("KEY client=" + ip(le(id).order(ByteOrder.LITTLE_ENDIAN).getInt(0)));
            }
            return true;
        }

        byte[] read(int n) throws IOException {
            byte[] data = new byte[n];
            in.readFully(data);
            if (rx != null) {
                byte[] plain = rx.update(data);
                System.arraycopy(plain, 0, data, 0, n);
                skipToBlock(rx, n);
            }
            return data;
        }

        /**
         * The app's ctrProcess starts every call on a fresh counter block, so each message (one
         * send or receive call of the app) leaves the rest of its last key stream block unused.
         */
        static void skipToBlock(Cipher cipher, int length) {
            if (length % 16 != 0) cipher.update(new byte[16 - length % 16]);
        }

        /** Writes the parts in order, encrypted when the key is set, as one unit. */
        synchronized void write(byte[]... parts) throws IOException {
            for (byte[] part : parts) {
                if (tx != null) {
                    out.write(tx.update(part));
                    skipToBlock(tx, part.length);
                } else {
                    out.write(part);
                }
            }
            out.flush();
        }

        /** A 64-byte panel header; with encryption flagged at 60 and CRC at 62. */
        byte[] header(int type, int arg, int payload) {
            byte[] h = new byte[64];
            ByteBuffer b = le(h);
            b.putShort(0, (short) 64);
            h[2] = (byte) type;
            b.putInt(4, arg);
            b.putInt(20, payload);
            b.putShort(29, (short) screenNumber);
            if (encrypted) {
                b.putShort(60, (short) 0x8001);
                b.putShort(62, crc(h, 62));
            }
            return h;
        }

        /** 16-byte answer (level and login); with encryption flagged at 12 and CRC at 14. */
        byte[] answer(byte[] a) {
            if (encrypted) {
                le(a).putShort(12, (short) 0x8001);
                le(a).putShort(14, crc(a, 14));
            }
            return a;
        }

        void loop() throws IOException {
            while (true) {
                byte[] h = read(64);
                ByteBuffer hb = le(h);
                if ((hb.getShort(60) & 0x8000) != 0 && hb.getShort(62) != crc(h, 62)) {
                    log("CRC error type=" + (h[2] & 255));
                    return;
                }
                int type = h[2] & 255;
                int payload = hb.getInt(20);
                byte[] body = payload > 0 ? read(payload) : new byte[0];
                switch (type) {
                    case 0x0C -> level(h);
                    case 0x0E -> login(body);
                    case 1 -> {
                        log("START quality=" + h[28] + " screen=" + hb.getInt(24) + " object=" + hb.getInt(32));
                        synchronized (this) { sendFull = true; }
                        if (!streaming) {
                            streaming = true;
                            Thread frames = new Thread(this::frames, "frames");
                            frames.setDaemon(true);
                            frames.start();
                        }
                    }
                    case 3 -> {
                        ByteBuffer bb = le(body);
                        log("REFRESH x=" + bb.getInt(8) + " y=" + bb.getInt(12) + " w=" + bb.getInt(16) + " h=" + bb.getInt(20));
                        synchronized (this) {
                            if (bb.getInt(16) > 0 && bb.getInt(20) > 0) {
                                mark(new Rectangle(bb.getInt(8), bb.getInt(12), bb.getInt(16), bb.getInt(20)));
                            } else {
                                sendFull = true;
                            }
                        }
                    }
                    case 7 -> {
                        // Body byte 0 is the requested paused state.
                        if (body[0] != 0) {
                            paused = true;
                            log("PAUSE");
                        } else {
                            synchronized (this) { sendFull = true; }
                            paused = false;
                            log("PLAY");
                        }
                    }
                    case 6 -> input(h, body);
                    default -> log("IGNORED type=" + type + " size=" + payload);
                }
            }
        }

        /** Level request (0x0C): login level and the settings the panel will use. */
        void level(byte[] h) throws IOException {
            ByteBuffer hb = le(h);
            byte[] a = new byte[16];
            ByteBuffer b = le(a);
            a[0] = (byte) level;
            a[1] = h[28];                 // quality, as asked
            b.putInt(2, hb.getInt(24));   // screen, as asked (its upper bytes are read as paused/screenOn)
            b.putInt(6, hb.getInt(32));   // object, as asked
            if (encrypted) a[10] = (byte) level;
            write(answer(a));
            log("LEVEL level=" + level);
        }

        /** Login (0x0E): name in body bytes 0-255, password in 256-511. */
        void login(byte[] body) throws IOException {
            String name = cString(body, 0, 256);
            String pw = cString(body, 256, 256);
            int verdict;
            if (level == 0) {
                verdict = 1;
            } else if (!name.equals(user) || !pw.equals(password)) {
                verdict = 101;
            } else if (disabled) {
                verdict = 102;
            } else if (maxUsers > 0 && loggedIn.get() >= maxUsers) {
                verdict = 103;
            } else {
                verdict = 1;
            }
            if (verdict == 1 && !loggedInHere) {
                loggedInHere = true;
                loggedIn.incrementAndGet();
            }
            byte[] a = new byte[16];
            le(a).putInt(0, verdict);
            a[4] = (byte) permission;
            write(answer(a));
            log("LOGIN " + (verdict == 1 ? "ok" : "fail verdict=" + verdict) + " user=" + name);
        }

        static String cString(byte[] data, int from, int max) {
            int n = 0;
            while (n < max && from + n < data.length && data[from + n] != 0) n++;
            return new String(data, from, n, StandardCharsets.UTF_8);
        }

        /** Input (type 6): code at 0, zero at 4, (y << 16) | x at 8. Code 0: settings changed. */
        void input(byte[] h, byte[] body) throws IOException {
            ByteBuffer bb = le(body);
            int code = bb.getInt(0);
            int pos = bb.getInt(8);
            int x = pos & 0xFFFF;
            int y = pos >>> 16;
            int screen = le(h).getShort(29);
            switch (code) {
                case 513 -> {
                    log("TOUCH press x=" + x + " y=" + y + " screen=" + screen);
                    touch(x, y, 6);
                    // The panel beeps on a press (notice 10, code 1).
                    write(header(10, 1, 0));
                }
                case 512 -> { log("TOUCH move x=" + x + " y=" + y); touch(x, y, 3); }
                case 514 -> { log("TOUCH release x=" + x + " y=" + y); touch(x, y, 3); }
                case 0 -> log("SETTINGS quality=" + h[28] + " screen=" + le(h).getInt(24) + " object=" + le(h).getInt(32));
                default -> log("INPUT code=" + code + " x=" + x + " y=" + y);
            }
        }

        /** Draws a red mark at the touched point; the next frame carries it. */
        synchronized void touch(int x, int y, int r) {
            Graphics2D g = screen.createGraphics();
            g.setColor(Color.RED);
            g.fillOval(x - r, y - r, 2 * r + 1, 2 * r + 1);
            g.dispose();
            mark(new Rectangle(x - r, y - r, 2 * r + 1, 2 * r + 1));
        }

        void mark(Rectangle r) {
            Rectangle clipped = r.intersection(new Rectangle(0, 0, width, height));
            if (clipped.isEmpty()) return;
            dirty = dirty == null ? clipped : dirty.union(clipped);
        }

        void drawBackground() {
            Graphics2D g = screen.createGraphics();
            for (int y = 0; y < height; y++) {
                g.setColor(new Color(0, 40 + 100 * y / height, 120));
                g.drawLine(0, y, width - 1, y);
            }
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(2));
            g.drawRect(1, 1, width - 3, height - 3);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, height / 10)));
            g.drawString(panelName, 10, height / 2);
            g.dispose();
        }

        /** The running counter in the top left corner changes every frame. */
        void drawCounter() {
            Rectangle r = new Rectangle(4, 4, Math.min(100, width - 8), 18);
            Graphics2D g = screen.createGraphics();
            g.setColor(Color.BLACK);
            g.fillRect(r.x, r.y, r.width, r.height);
            g.setColor(Color.YELLOW);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            g.drawString(String.format("%06d", tick), r.x + 2, r.y + 13);
            g.dispose();
            mark(r);
        }

        /** Frame thread: a full frame first, then partial frames of what changed. */
        void frames() {
            try {
                // The stream opens with an empty frame: the app handles its first packet by clearing
                // the old image (and fitting the next one), so the first image comes after it.
                write(header(5, 0, 0));
                while (!closed) {
                    byte[][] packet;
                    synchronized (this) {
                        if (paused) {
                            // No frame: an empty type 5 keeps the app's receive timeout from firing.
                            packet = new byte[][] {header(5, 0, 0)};
                        } else {
                            tick++;
                            drawCounter();
                            packet = frame();
                        }
                    }
                    write(packet);
                    Thread.sleep(interval);
                }
            } catch (IOException | InterruptedException e) {
                // connection gone
            }
        }

        /** Builds the next frame (header and data) from the dirty area, or all of it. */
        byte[][] frame() throws IOException {
            boolean compressed = !format.equals("raw");
            // Without the CRC flag a compressed frame has no sub-header, so it is always full.
            boolean full = sendFull || dirty == null || (compressed && !encrypted);
            Rectangle r = full ? new Rectangle(0, 0, width, height) : dirty;
            sendFull = false;
            dirty = null;
            BufferedImage part = screen.getSubimage(r.x, r.y, r.width, r.height);
            byte[] sub = new byte[24];
            if (!full) {
                ByteBuffer s = le(sub);
                s.putInt(8, r.x);
                s.putInt(12, r.y);
                s.putInt(16, r.width);
                s.putInt(20, r.height);
            }
            byte[] data;
            if (compressed) {
                BufferedImage copy = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(part, 0, 0, null);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(copy, format.equals("png") ? "png" : "jpg", bytes);
                byte[] image = bytes.toByteArray();
                if (encrypted) {
                    data = new byte[24 + image.length];
                    System.arraycopy(sub, 0, data, 0, 24);
                    System.arraycopy(image, 0, data, 24, image.length);
                } else {
                    data = image;
                }
            } else {
                data = raw(part, sub);
            }
            log("FRAME " + (full ? "full" : "partial") + " " + format + " x=" + r.x + " y=" + r.y + " w=" + r.width + " h=" + r.height);
            return new byte[][] {header(5, compressed ? 2 : 0, data.length), data};
        }

        /** Sub-header, 44-byte bitmap info, then 16-bit (5-5-5) rows bottom-up, 4-byte aligned. */
        static byte[] raw(BufferedImage img, byte[] sub) {
            int w = img.getWidth();
            int h = img.getHeight();
            int stride = (w * 2 + 3) / 4 * 4;
            byte[] data = new byte[24 + 44 + stride * h];
            System.arraycopy(sub, 0, data, 0, 24);
            ByteBuffer b = le(data);
            b.putInt(24, 40);
            b.putInt(28, w);
            b.putInt(32, h);
            b.putShort(36, (short) 1);
            b.putShort(38, (short) 16);
            b.putInt(44, stride * h);
            for (int row = 0; row < h; row++) {
                int off = 68 + (h - 1 - row) * stride;
                for (int col = 0; col < w; col++) {
                    int rgb = img.getRGB(col, row);
                    int p = ((rgb >> 19) & 0x1f) << 10 | ((rgb >> 11) & 0x1f) << 5 | ((rgb >> 3) & 0x1f);
                    data[off + col * 2] = (byte) p;
                    data[off + col * 2 + 1] = (byte) (p >> 8);
                }
            }
            return data;
        }
    }

    // ---- Discovery: the app's browse queries (BrowseActivity.sendPanelQuery / sendEa9PanelQuery) ----

    static final String GROUP = "224.1.2.100";
    // Counted down when the group is joined and the interface address bound (or failed), so the
    // LISTEN line comes after both and a test may browse as soon as it sees it.
    static final CountDownLatch ready = new CountDownLatch(2);
    static final int DISCOVERY_PORT = 11101;

    /**
     * Joins the group on the loopback interface only and answers each PANEL and EA9_PANEL query
     * with one reply to the group, sent from the panel's own loopback address (--address), which
     * the reply also names as the panel's interface address. The app drops packets from its own
     * address, so a reply must come from another one. Nothing is sent on any other interface.
     */
    static void serveDiscovery() {
        try {
            InetAddress self = InetAddress.getByName(address);
            InetAddress group = InetAddress.getByName(GROUP);
            NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
            MulticastSocket in = new MulticastSocket(DISCOVERY_PORT);
            in.joinGroup(new InetSocketAddress(group, DISCOVERY_PORT), lo);
            MulticastSocket out = new MulticastSocket(new InetSocketAddress(self, 0));
            out.setNetworkInterface(lo);
            out.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
            log("DISCOVERY " + GROUP + ":" + DISCOVERY_PORT + " address=" + address);
            ready.countDown();
            byte[] buf = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                in.receive(packet);
                // Replies (ours and other panels') are no queries: their client field is filled.
                byte[] reply = answer(Arrays.copyOf(buf, packet.getLength()));
                if (reply != null) out.send(new DatagramPacket(reply, reply.length, group, DISCOVERY_PORT));
            }
        } catch (IOException e) {
            log("ERROR discovery " + e);
            ready.countDown();
        }
    }

    /**
     * The reply to one query, or null when the packet is none. A query's fields (tab separated):
     * 0 size, 1 "PANEL" or "EA9_PANEL", 2 empty, 3 the client's address, 4 index; an EA9_PANEL
     * query has a 16-digit hex header (version, flags, 0, size) and is encoded as
     * NetUtils.transformPacket encodes it; its reply is encoded the same way with the same flags.
     */
    static byte[] answer(byte[] data) {
        String[] f = new String(data, StandardCharsets.UTF_8).split("\t", -1);
        if (f.length > 3 && f[1].equals("PANEL") && f[2].isEmpty()) {
            log("QUERY PANEL client=" + f[3]);
            byte[] body = ("\tPANEL\t" + replyFields(f[3])).getBytes(StandardCharsets.UTF_8);
            return concat(String.format("%04d", body.length + 4).getBytes(StandardCharsets.UTF_8), body);
        }
        if (data.length < 16) return null;
        int flags;
        try {
            flags = transform(data, false);
        } catch (NumberFormatException e) {
            return null;
        }
        f = new String(data, StandardCharsets.UTF_8).split("\t", -1);
        if (f.length > 3 && f[1].equals("EA9_PANEL") && f[2].isEmpty()) {
            log("QUERY EA9_PANEL client=" + f[3]);
            byte[] body = ("\tEA9_PANEL\t" + replyFields(f[3])).getBytes(StandardCharsets.UTF_8);
            byte[] reply = concat(String.format("%04x%04x%04x%04x", 1, flags, 0, body.length + 16)
                    .getBytes(StandardCharsets.UTF_8), body);
            transform(reply, true);
            return reply;
        }
        return null;
    }

    /**
     * Reply fields from 2 on, at the places BrowseActivity.dispatchPanelEntries reads them:
     * 2 the client's address from the query (UdpRecvThread keeps only replies naming its own
     * address), 3 panel name, 4 TCP port, 10 version, 21 interface count, then six fields per
     * interface (name, number, address, ...), then the extended block: "EX", version at +5,
     * status at +7 (0 = listed), flags in hex at +8 (bit 3 = remote access enabled). The version
     * is the firmware as a.b.c.d; the app marks a panel older than 2.73.0.0 red.
     */
    static String replyFields(String client) {
        String version = ((firmware >>> 24) & 255) + "." + ((firmware >>> 16) & 255) + "."
                + ((firmware >>> 8) & 255) + "." + (firmware & 255);
        String[] f = new String[37];
        Arrays.fill(f, "");
        f[2] = client;
        f[3] = panelName;
        f[4] = Integer.toString(port);
        f[10] = version;
        f[21] = "1";
        f[22] = "LAN1";
        f[23] = "1";
        f[24] = address;
        f[28] = "EX";
        f[33] = version;
        f[35] = "0";
        f[36] = Integer.toHexString(remoteAccess ? 8 : 0);
        return String.join("\t", Arrays.copyOfRange(f, 2, f.length));
    }

    /**
     * NetUtils.transformPacket: every byte inverted, and when bit 1 of the flags (header chars
     * 4..7, hex) is set, the bytes after the 16-byte header reversed. Returns the flags.
     */
    static int transform(byte[] data, boolean plain) {
        if (!plain) for (int i = 0; i < data.length; i++) data[i] ^= (byte) 255;
        int flags = Integer.parseInt(new String(data, 4, 4, StandardCharsets.UTF_8), 16);
        if (plain) for (int i = 0; i < data.length; i++) data[i] ^= (byte) 255;
        if ((flags & 2) != 0) {
            for (int i = 16, j = data.length - 1; i < j; i++, j--) {
                byte t = data[i];
                data[i] = data[j];
                data[j] = t;
            }
        }
        return flags;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** The panel also accepts the app's TCP connection on the address its discovery reply names. */
    static void serveInterfaceTcp() {
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
            ready.countDown();
            while (true) {
                Socket socket = server.accept();
                new Thread(new Session(socket), "session").start();
            }
        } catch (IOException e) {
            log("ERROR " + address + ":" + port + " " + e.getMessage());
            ready.countDown();
        }
    }
}
