/*
 * Part of the SQL Server stand-in (see TdsServer): turns the T-SQL that jTDS and the app send
 * into statements H2 (MODE=MSSQLServer) runs, one by one, and writes their results as TDS tokens.
 * Handled here: batches without ';' split into statements, DECLARE @X AS type, SET @X = expr,
 * BEGIN/END, variables and RPC parameters used later in the batch (their values substituted),
 * session SETs (ignored, but SET IMPLICIT_TRANSACTIONS and jTDS's COMMIT / ROLLBACK TRAN drive the
 * H2 connection's transaction), @@MAX_PRECISION, CONVERT(type, x, 103) as dd/mm/yyyy, and string
 * literals read as dates the way SQL Server does under SET DATEFORMAT dmy
 * ('dd-mm-yyyy[ hh:mm:ss]' and 'yyyy-dd-mm[ hh:mm:ss[.f]]'). ISNULL, GETDATE, RTRIM and [names]
 * are H2's own in MSSQLServer mode.
 */
package tdsstub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TSql {
    private static final Set<String> STARTERS = new HashSet<String>(Arrays.asList(
            "SELECT", "INSERT", "UPDATE", "DELETE", "DECLARE", "SET", "BEGIN", "END", "EXEC", "EXECUTE"));
    private static final Pattern SET_VAR = Pattern.compile("(?is)SET\\s+(@\\w+)\\s*=\\s*(.*)");
    private static final Pattern DECLARED = Pattern.compile("(?is)\\s*(@\\w+)\\s+(?:AS\\s+)?(.*?)\\s*");
    private static final Pattern DMY = Pattern.compile("(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{4})(.*)");
    private static final Pattern YDM = Pattern.compile("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(.*)");
    private static final Pattern TIME = Pattern.compile("(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2})(\\.\\d{1,7})?)?)?\\s*");
    private static final Pattern CONVERT = Pattern.compile("(?i)\\bCONVERT\\s*\\(");

    /** Runs a batch; each statement's result or row count goes to out, an error ends the batch. */
    static void run(Connection db, String batch, Map<String, String> vars, TdsServer.Tds out, boolean inProc) {
        int token = inProc ? 0xFF : 0xFD;
        Map<String, String> types = new HashMap<String, String>();
        try {
            for (String st : split(batch)) {
                String word = st.split("[^\\w@]", 2)[0].toUpperCase();
                Matcher set = SET_VAR.matcher(st);
                // The whole statement is dropped, so BEGIN TRAN or BEGIN TRANSACTION opens no
                // transaction here, unlike SQL Server.
                if (word.equals("BEGIN") || word.equals("END")) {
                    continue;
                } else if (word.equals("DECLARE")) {
                    for (String d : args(st.substring(7))) {
                        Matcher m = DECLARED.matcher(d);
                        if (!m.matches()) throw new SQLException("Incorrect syntax near '" + d.trim() + "'.", "42000", 102);
                        vars.put(m.group(1).toUpperCase(), "NULL");
                        types.put(m.group(1).toUpperCase(), m.group(2));
                    }
                } else if (set.matches()) {
                    String name = set.group(1).toUpperCase();
                    // Only names DECLAREd in this batch can be assigned, so SET on an RPC
                    // parameter passed through sp_executesql fails here as undeclared, while SQL
                    // Server lets SET assign a parameter.
                    if (!types.containsKey(name)) throw undeclared(set.group(1));
                    vars.put(name, scalar(db, "SELECT CAST((" + h2(set.group(2), vars) + ") AS " + types.get(name) + ")"));
                } else if (word.equals("SET") || word.startsWith("EXEC") && st.toLowerCase().contains("sp_unprepare")) {
                    // session options and handle clean-up: nothing to do here, but for jTDS's setAutoCommit
                    if (st.toUpperCase().startsWith("SET IMPLICIT_TRANSACTIONS")) db.setAutoCommit(st.toUpperCase().endsWith("OFF"));
                    out.done(token, 0x01, 0, 0);
                } else if (st.toUpperCase().matches("IF @@TRANCOUNT > 0 (COMMIT|ROLLBACK) TRAN")) {
                    if (st.toUpperCase().contains("COMMIT")) db.commit(); else db.rollback(); // jTDS's commit / rollback
                    out.done(token, 0x01, 0, 0);
                } else {
                    Statement s = db.createStatement();
                    try {
                        if (s.execute(h2(st, vars))) {
                            out.rows(s.getResultSet(), token);
                        } else {
                            out.done(token, 0x11, 0, s.getUpdateCount());
                        }
                    } finally {
                        s.close();
                    }
                }
            }
        } catch (SQLException e) {
            // The first failing statement stops the rest of the batch, while SQL Server goes on to
            // the next statement after most severity-16 errors, such as a duplicate key.
            out.error(e);
            out.done(token, 0x03, 0, 0);
        }
    }

    /** Splits a batch into statements at ';' or where a statement keyword starts a new one. */
    static List<String> split(String sql) {
        List<String> r = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        String first = null, prev = "";
        boolean values = false, set = false;
        int depth = 0, cases = 0;
        for (int i = 0, n = sql.length(); i < n; ) {
            char c = sql.charAt(i);
            int e = end(sql, i);
            if (e > 0) {
                cur.append(sql, i, e);
                i = e;
                continue;
            }
            if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
                int j = i;
                while (j < n && ident(sql.charAt(j))) j++;
                String w = sql.substring(i, j).toUpperCase();
                if (depth == 0) {
                    boolean endsCase = w.equals("END") && cases > 0;
                    if (w.equals("CASE")) cases++;
                    if (endsCase) cases--;
                    boolean same = first == null || endsCase || !STARTERS.contains(w)
                            || w.equals("SELECT") && (first.equals("INSERT") && !values || prev.matches("UNION|ALL|EXCEPT|INTERSECT"))
                            || w.equals("SET") && first.equals("UPDATE") && !set;
                    if (!same) {
                        add(r, cur);
                        first = null;
                        values = set = false;
                    }
                    if (first == null) first = w;
                    values |= w.equals("VALUES");
                    set |= w.equals("SET");
                    prev = w;
                }
                cur.append(sql, i, j);
                i = j;
                continue;
            }
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ';' && depth == 0) {
                add(r, cur);
                first = null;
                values = set = false;
            } else {
                cur.append(c);
            }
            i++;
        }
        add(r, cur);
        return r;
    }

    private static void add(List<String> r, StringBuilder cur) {
        String s = cur.toString().trim();
        if (s.length() > 0) r.add(s);
        cur.setLength(0);
    }

    private static boolean ident(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    /** End of the quoted name, string literal or comment starting at i, or -1 if none starts there. */
    private static int end(String s, int i) {
        char c = s.charAt(i);
        int n = s.length();
        if (c == '\'' || c == '"' || c == '[') {
            char q = c == '[' ? ']' : c;
            for (int j = i + 1; j < n; j++) {
                if (s.charAt(j) == q) {
                    if (j + 1 < n && s.charAt(j + 1) == q) j++;
                    else return j + 1;
                }
            }
            return n;
        }
        if (s.startsWith("--", i)) {
            int j = s.indexOf('\n', i);
            return j < 0 ? n : j;
        }
        if (s.startsWith("/*", i)) {
            int j = s.indexOf("*/", i + 2);
            return j < 0 ? n : j + 2;
        }
        return -1;
    }

    /** Splits on commas outside parentheses and quotes. */
    static List<String> args(String s) {
        List<String> r = new ArrayList<String>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            int e = end(s, i);
            if (e > 0) {
                i = e - 1;
                continue;
            }
            char c = s.charAt(i);
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ',' && depth == 0) {
                r.add(s.substring(start, i));
                start = i + 1;
            }
        }
        r.add(s.substring(start));
        return r;
    }

    /** The statement as H2 takes it: variables substituted, date literals read dmy, CONVERT styles. */
    private static String h2(String st, Map<String, String> vars) throws SQLException {
        StringBuilder b = new StringBuilder();
        for (int i = 0, n = st.length(); i < n; ) {
            char c = st.charAt(i);
            int e = end(st, i);
            if (e > 0) {
                // Each quoted string that matches DMY or YDM is rewritten wherever it stands:
                // inserting '10-01-2024' into a character column stores '2024-01-10 00:00:00', and
                // '32-01-2024' raises error 242 even in a plain SELECT, where SQL Server keeps
                // both as strings.
                boolean literal = c == '\'' && e - i >= 2 && st.charAt(e - 1) == '\'';
                b.append(literal ? lit(st.substring(i + 1, e - 1).replace("''", "'"), true) : st.substring(i, e));
                i = e;
            } else if (c == '@') {
                int j = i + 1;
                while (j < n && ident(st.charAt(j))) j++;
                String name = st.substring(i, j).toUpperCase();
                if (name.equals("@@MAX_PRECISION")) b.append("38");
                else if (name.startsWith("@@")) b.append(name);
                else if (vars.containsKey(name)) b.append(vars.get(name));
                else throw undeclared(st.substring(i, j));
                i = j;
            } else {
                b.append(c);
                i++;
            }
        }
        return convert(b.toString());
    }

    /** CONVERT(type, x, 103) becomes dd/mm/yyyy text; other styles are dropped (H2 has CONVERT(type, x)). */
    private static String convert(String s) {
        Matcher m = CONVERT.matcher(s);
        if (!m.find()) return s;
        int depth = 1, j = m.end();
        for (; j < s.length() && depth > 0; j++) {
            int e = end(s, j);
            if (e > 0) {
                j = e - 1;
            } else if (s.charAt(j) == '(') {
                depth++;
            } else if (s.charAt(j) == ')') {
                depth--;
            }
        }
        List<String> a = args(s.substring(m.end(), j - 1));
        if (depth > 0 || a.size() < 2) return s;
        String x = convert(a.get(1));
        String r = a.size() == 3 && a.get(2).trim().equals("103")
                ? "FORMATDATETIME(" + x + ", 'dd/MM/yyyy')" : "CONVERT(" + a.get(0) + "," + x + ")";
        return s.substring(0, m.start()) + r + convert(s.substring(j));
    }

    private static String scalar(Connection db, String sql) throws SQLException {
        Statement s = db.createStatement();
        try {
            ResultSet rs = s.executeQuery(sql);
            return rs.next() ? lit(rs.getObject(1), false) : "NULL";
        } finally {
            s.close();
        }
    }

    /** A value as an H2 literal; with dates, text SQL Server would read as a date is written ISO. */
    static String lit(Object o, boolean dates) throws SQLException {
        if (o == null) return "NULL";
        if (o instanceof Boolean) return (Boolean) o ? "1" : "0";
        if (o instanceof Double || o instanceof Float) return BigDecimal.valueOf(((Number) o).doubleValue()).toPlainString();
        if (o instanceof BigDecimal) return ((BigDecimal) o).toPlainString();
        if (o instanceof Number) return o.toString();
        if (o instanceof java.util.Date) return "TIMESTAMP '" + new Timestamp(((java.util.Date) o).getTime()) + "'";
        if (o instanceof byte[]) {
            StringBuilder h = new StringBuilder("X'");
            for (byte x : (byte[]) o) h.append(String.format("%02X", x));
            return h.append("'").toString();
        }
        String s = o.toString(), d = dates ? isoDate(s) : null;
        return "'" + (d != null ? d : s.replace("'", "''")) + "'";
    }

    /** 'dd-mm-yyyy[ time]' and 'yyyy-dd-mm[ time]' (DATEFORMAT dmy) as ISO text, or null if not such a date. */
    private static String isoDate(String s) throws SQLException {
        Matcher m = DMY.matcher(s.trim());
        int d = 1, mo = 2, y = 3;
        if (!m.matches()) {
            m = YDM.matcher(s.trim());
            y = 1;
            d = 2;
            mo = 3;
            if (!m.matches()) return null;
        }
        Matcher t = TIME.matcher(m.group(4));
        if (!t.matches()) return null;
        int year = Integer.parseInt(m.group(y)), month = Integer.parseInt(m.group(mo)), day = Integer.parseInt(m.group(d));
        int hh = t.group(1) == null ? 0 : Integer.parseInt(t.group(1)), mi = t.group(2) == null ? 0 : Integer.parseInt(t.group(2));
        int ss = t.group(3) == null ? 0 : Integer.parseInt(t.group(3));
        try {
            LocalDate.of(year, month, day);
            if (hh > 23 || mi > 59 || ss > 59) throw new DateTimeException(s);
        } catch (DateTimeException e) {
            throw new SQLException("The conversion of a varchar data type to a datetime data type resulted in an out-of-range value.", "22007", 242);
        }
        return String.format("%04d-%02d-%02d %02d:%02d:%02d%s", year, month, day, hh, mi, ss, t.group(4) == null ? "" : t.group(4));
    }

    private static SQLException undeclared(String name) {
        return new SQLException("Must declare the scalar variable \"" + name + "\".", "42000", 137);
    }
}
