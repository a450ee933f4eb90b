/*
 * Stand-in for the company's Microsoft SQL Server, for tests and local runs only.
 * It speaks just enough TDS 7.1 for the jTDS 1.3.1 driver with its default settings (LOGIN7,
 * SQL batches, the RPCs sp_prepare / sp_execute / sp_executesql) and hands every statement to an
 * in-memory H2 database (MODE=MSSQLServer) seeded from /seed.sql; TSql translates the T-SQL.
 * It is not SQL Server: no security, only jTDS's transactions (setAutoCommit / commit / rollback;
 * a connection dropped mid-transaction rolls back), results go back as NVARCHAR text.
 */
package tdsstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TdsServer {
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final Charset UCS2 = Charset.forName("UTF-16LE");
    private static final Charset CP1252 = Charset.forName("windows-1252");

    private final int port;
    private final String url = "jdbc:h2:mem:tdsstub" + SEQ.incrementAndGet() + ";MODE=MSSQLServer";
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private Connection keeper;

    public TdsServer(int port) {
        this.port = port;
    }

    /** Creates and seeds the database, listens on 127.0.0.1 and returns the bound port. */
    public int start() {
        try {
            keeper = h2();
            InputStreamReader seed = new InputStreamReader(TdsServer.class.getResourceAsStream("/seed.sql"), "UTF-8");
            org.h2.tools.RunScript.execute(keeper, seed);
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (Exception e) {
            throw new IllegalStateException("tdsstub: cannot start", e);
        }
        daemon(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket c = server.accept();
                        clients.add(c);
                        daemon(new Runnable() {
                            public void run() {
                                serve(c);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        return server.getLocalPort();
    }

    public void stop() {
        try {
            if (server != null) server.close();
            for (Socket c : clients) c.close();
            if (keeper != null) keeper.close();
        } catch (Exception e) {
            // stopping anyway
        }
    }

    /** A new connection to the backing H2 database (valid until stop()). */
    public Connection h2() {
        try {
            return new org.h2.Driver().connect(url, new Properties());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] a) throws Exception {
        TdsServer s = new TdsServer(a.length > 0 ? Integer.parseInt(a[0]) : 1433);
        System.out.println("tdsstub (SQL Server stand-in on H2) listening on 127.0.0.1:" + s.start());
        Thread.currentThread().join();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "tdsstub");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket c) {
        Connection db = null;
        try {
            db = h2();
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            Map<Integer, String[]> prepared = new HashMap<Integer, String[]>();
            int[] type = new int[1];
            for (byte[] m; (m = read(in, type)) != null; ) {
                Tds r = new Tds();
                if (type[0] == 0x10) {
                    login(m, r);
                } else if (type[0] == 1) {
                    TSql.run(db, new String(m, UCS2), new HashMap<String, String>(), r, false);
                    r.done(0xFD, 0, 0, 0);
                } else if (type[0] == 3) {
                    rpc(db, new In(m), prepared, r);
                } else {
                    // Requests are handled one at a time on this thread, so an attention arrives
                    // only after the previous reply is sent and nothing is cancelled, while SQL
                    // Server would stop a request that is still running.
                    r.done(0xFD, 0x20, 0, 0); // attention (cancel) acknowledged
                }
                send(out, r.o.toByteArray());
            }
        } catch (Exception e) {
            // client gone or protocol we do not speak: drop the connection
        } finally {
            clients.remove(c);
            try {
                c.close();
                if (db != null) db.close();
            } catch (Exception e) {
                // closing anyway
            }
        }
    }

    /** Reads one TDS message (all packets up to the end-of-message flag). */
    private static byte[] read(InputStream in, int[] type) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        byte[] h = new byte[8];
        while (true) {
            if (!fill(in, h)) return null;
            type[0] = h[0] & 0xFF;
            byte[] p = new byte[((h[2] & 0xFF) << 8 | (h[3] & 0xFF)) - 8];
            if (!fill(in, p)) return null;
            msg.write(p, 0, p.length);
            if ((h[1] & 1) != 0) return msg.toByteArray();
        }
    }

    private static boolean fill(InputStream in, byte[] b) throws IOException {
        for (int n = 0, k; n < b.length; n += k) {
            if ((k = in.read(b, n, b.length - n)) < 0) return false;
        }
        return true;
    }

    /** Sends a reply message in packets of at most 4096 bytes. */
    private static void send(OutputStream out, byte[] d) throws IOException {
        int off = 0;
        do {
            int n = Math.min(4096 - 8, d.length - off);
            boolean last = off + n >= d.length;
            out.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, 1, 0});
            out.write(d, off, n);
            off += n;
        } while (off < d.length);
        out.flush();
    }

    private static void login(byte[] m, Tds r) {
        In in = new In(m);
        in.p = 68;
        int at = in.s(), len = in.s();
        in.p = at;
        // Any database name the client sends is accepted and echoed in the ENVCHANGE, though every
        // connection uses the same H2 database, whereas SQL Server refuses a login to a database
        // that does not exist.
        String db = len > 0 ? in.u(len) : "master";
        r.envchange(1, db, "master");
        r.b(0xE3).s(8).b(7).b(5).raw(Tds.COLLATION).b(0);
        String prog = "Microsoft SQL Server";
        r.b(0xAD).s(10 + prog.length() * 2).b(1).b(0x71).b(0).b(0).b(1).bv(prog).b(8).b(0).b(0x07).b(0xF7);
        // The packet size is always reported as 4096, and send always splits replies at that size,
        // whatever size the client asked for at login, while SQL Server reports the size the
        // client requested, within its limits.
        r.envchange(4, "4096", "4096");
        r.done(0xFD, 0, 0, 0);
    }

    private static void rpc(Connection db, In in, Map<Integer, String[]> prepared, Tds r) throws IOException {
        while (in.more()) {
            int len = in.s();
            String proc = len == 0xFFFF ? "#" + in.s() : in.u(len).toLowerCase();
            in.s(); // option flags
            List<String> names = new ArrayList<String>();
            List<Object> vals = new ArrayList<Object>();
            while (in.more() && in.peek() != 0x80 && in.peek() != 0xFF) {
                names.add(in.u(in.b()));
                in.b(); // status (output flag)
                vals.add(in.value());
            }
            if (in.more()) in.b(); // separator of batched RPCs
            call(db, proc, names, vals, prepared, r);
        }
    }

    private static void call(Connection db, String proc, List<String> names, List<Object> vals,
                             Map<Integer, String[]> prepared, Tds r) {
        try {
            String sql, defs = "";
            int first;
            if (proc.equals("#11") || proc.equals("sp_prepare")) {
                int handle = prepared.size() + 1;
                prepared.put(handle, new String[]{(String) vals.get(1), (String) vals.get(2)});
                r.b(0x79).i(0);
                r.b(0xAC).s(0).bv("").b(1).i(0).b(0x26).b(4).b(4).i(handle);
                r.done(0xFE, 0, 0, 0);
                return;
            } else if (proc.equals("#12") || proc.equals("sp_execute")) {
                String[] p = prepared.get(((Number) vals.get(0)).intValue());
                if (p == null) throw new SQLException("Could not find prepared statement with handle " + vals.get(0) + ".", "HY000", 8179);
                defs = p[0];
                sql = p[1];
                first = 1;
            } else if (proc.equals("#10") || proc.equals("sp_executesql")) {
                sql = (String) vals.get(0);
                if (vals.size() > 1) defs = (String) vals.get(1);
                first = 2;
            } else if (proc.equals("#15") || proc.equals("sp_unprepare")) {
                sql = "";
                first = vals.size();
            } else {
                throw new SQLException("Could not find stored procedure '" + proc + "'.", "42000", 2812);
            }
            List<String> defNames = new ArrayList<String>();
            for (String d : TSql.args(defs == null ? "" : defs)) {
                if (d.trim().length() > 0) defNames.add(d.trim().split("\\s+")[0]);
            }
            Map<String, String> vars = new HashMap<String, String>();
            for (int k = first; k < vals.size(); k++) {
                String name = names.get(k).length() > 0 ? names.get(k) : defNames.get(k - first);
                // Parameters become literals pasted into the statement text, with date rewriting
                // on, so a string parameter '10-01-2024' reaches H2 as '2024-01-10 00:00:00',
                // where SQL Server would pass the nvarchar value unchanged.
                vars.put(name.toUpperCase(), TSql.lit(vals.get(k), true));
            }
            TSql.run(db, sql, vars, r, true);
        } catch (SQLException e) {
            r.error(e);
            r.done(0xFF, 0x03, 0, 0);
        }
        r.b(0x79).i(0);
        r.done(0xFE, 0, 0, 0);
    }

    /** Reader over a request message (little-endian). */
    private static class In {
        final byte[] d;
        int p;

        In(byte[] d) {
            this.d = d;
        }

        boolean more() {
            return p < d.length;
        }

        int peek() {
            return d[p] & 0xFF;
        }

        int b() {
            return d[p++] & 0xFF;
        }

        int s() {
            return b() | b() << 8;
        }

        int i() {
            return s() | s() << 16;
        }

        byte[] raw(int n) {
            p += n;
            return Arrays.copyOfRange(d, p - n, p);
        }

        String u(int chars) {
            return new String(raw(chars * 2), UCS2);
        }

        /** One RPC parameter value: TYPE_INFO then the data, as jTDS TdsData.writeParam sends them. */
        Object value() throws IOException {
            int t = b();
            switch (t) {
                case 0x26: case 0x6D: case 0x68: case 0x6F: { // INTN FLTN BITN DATETIMN
                    b();
                    int len = b();
                    if (len == 0) return null;
                    if (t == 0x68) return b() != 0;
                    if (t == 0x26) return len == 8 ? (Object) ((i() & 0xFFFFFFFFL) | (long) i() << 32) : len == 4 ? i() : len == 2 ? (short) s() : b();
                    if (t == 0x6D) return len == 8 ? Double.longBitsToDouble((i() & 0xFFFFFFFFL) | (long) i() << 32) : (double) Float.intBitsToFloat(i());
                    LocalDateTime base = LocalDateTime.of(1900, 1, 1, 0, 0);
                    if (len == 4) return Timestamp.valueOf(base.plusDays(s()).plusMinutes(s()));
                    int days = i();
                    return Timestamp.valueOf(base.plusDays(days).plusNanos(Math.round(i() * 10 / 3.0) * 1000000L));
                }
                case 0x6A: case 0x6C: { // DECIMAL NUMERIC
                    b();
                    b();
                    int scale = b(), len = b();
                    if (len == 0) return null;
                    boolean positive = b() == 1;
                    byte[] mag = raw(len - 1);
                    for (int a = 0, z = mag.length - 1; a < z; a++, z--) {
                        byte x = mag[a];
                        mag[a] = mag[z];
                        mag[z] = x;
                    }
                    BigInteger v = new BigInteger(1, mag);
                    return new BigDecimal(positive ? v : v.negate(), scale);
                }
                case 0xE7: case 0xEF: case 0xA7: case 0xAF: { // NVARCHAR NCHAR VARCHAR CHAR
                    s();
                    raw(5);
                    int len = s();
                    if (len == 0xFFFF) return null;
                    return new String(raw(len), t == 0xE7 || t == 0xEF ? UCS2 : CP1252);
                }
                case 0x63: case 0x23: { // NTEXT TEXT
                    i();
                    raw(5);
                    return new String(raw(i()), t == 0x63 ? UCS2 : CP1252);
                }
                case 0xA5: case 0xAD: { // VARBINARY BINARY
                    s();
                    int len = s();
                    return len == 0xFFFF ? null : raw(len);
                }
                case 0x22: // IMAGE
                    i();
                    return raw(i());
                default:
                    throw new IOException("tdsstub: unsupported parameter type 0x" + Integer.toHexString(t));
            }
        }
    }

    /** Writer of reply tokens (little-endian). */
    static class Tds {
        static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x00}; // LCID 1033, Cp1252
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Tds b(int v) {
            o.write(v);
            return this;
        }

        Tds s(int v) {
            return b(v).b(v >> 8);
        }

        Tds i(int v) {
            return s(v).s(v >> 16);
        }

        Tds raw(byte[] v) {
            o.write(v, 0, v.length);
            return this;
        }

        Tds u(String v) {
            for (int k = 0; k < v.length(); k++) s(v.charAt(k));
            return this;
        }

        Tds bv(String v) {
            return b(v.length()).u(v);
        }

        void envchange(int type, String now, String before) {
            b(0xE3).s(3 + 2 * (now.length() + before.length())).b(type).bv(now).bv(before);
        }

        /** DONE / DONEPROC / DONEINPROC; status 0x01 more, 0x02 error, 0x10 count valid. */
        void done(int token, int status, int op, int count) {
            b(token).s(status).s(op).i(count);
        }

        void error(SQLException e) {
            String msg = String.valueOf(e.getMessage());
            if (msg.length() > 2000) msg = msg.substring(0, 2000);
            String server = "TDSSTUB";
            // Every error goes out with state 1, severity 16 and server name TDSSTUB, whereas SQL
            // Server sends each error's own state and severity.
            b(0xAA).s(12 + 2 * (msg.length() + server.length())).i(e.getErrorCode()).b(1).b(16);
            s(msg.length()).u(msg).bv(server).bv("").s(1);
        }

        /** The whole result set, every column as nullable NVARCHAR(4000) text. */
        void rows(ResultSet rs, int token) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            b(0x81).s(n);
            for (int k = 1; k <= n; k++) {
                String name = md.getColumnLabel(k);
                s(0).s(1).b(0xE7).s(8000).raw(COLLATION).bv(name.length() > 128 ? name.substring(0, 128) : name);
            }
            int count = 0;
            for (; rs.next(); count++) {
                b(0xD1);
                for (int k = 1; k <= n; k++) {
                    Object v = rs.getObject(k);
                    String t = v == null ? null : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
                    if (t == null) {
                        s(0xFFFF);
                    } else {
                        // Values longer than 4000 characters are cut to 4000, and column names to
                        // 128, so long text comes back shorter than SQL Server would send it.
                        if (t.length() > 4000) t = t.substring(0, 4000);
                        s(t.length() * 2).u(t);
                    }
                }
            }
            done(token, 0x11, 0xC1, count);
        }
    }
}
