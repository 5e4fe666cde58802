package adobe.jdbc.postgresql;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Long text, bytea, bit strings and XML written through JDBC and read back as Clob, Blob,
 * SQLXML and bounded streams, and scrollable results moved in every direction.
 * A value that breaks the protocol stream hangs the connection, so each test has a time limit.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LobScrollTest
{
    static final int N = 600_000;
    static final String MARK = "<<LOB-MARK>>";
    static final int MARK_AT = 500_000;
    /** Row-cache reloads keep 64 KB of a text value in memory, so a long value spills. */
    static final String SMALL_CACHE = ";LongDataCacheSize=64";

    static String text()
    {
        StringBuilder b = new StringBuilder(N);
        for (int i = 0; b.length() < N; i++) {
            b.append((char) ('a' + i % 26)).append(i % 1000 == 0 ? "\n" : "");
        }
        b.setLength(N);
        return b.replace(MARK_AT, MARK_AT + MARK.length(), MARK).toString();
    }

    static byte[] bytes(int n)
    {
        byte[] b = new byte[n];
        new Random(7).nextBytes(b);
        return b;
    }

    static String read(Reader r) throws Exception
    {
        StringWriter w = new StringWriter();
        r.transferTo(w);
        return w.toString();
    }

    static byte[] read(InputStream in) throws Exception
    {
        return in.readAllBytes();
    }

    /** Open files of this JVM whose name starts with prefix (the driver's temporary files). */
    static long openFiles(String prefix) throws Exception
    {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(p -> {
                try {
                    return Files.readSymbolicLink(p).getFileName().toString().startsWith(prefix);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    static void exec(Connection c, String sql) throws SQLException
    {
        try (Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** A table of this test class, made afresh (a run that was killed may have left it). */
    static void create(Connection c, String table) throws SQLException
    {
        exec(c, "DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        exec(c, "CREATE TABLE " + table);
    }

    /** assertEquals for long strings, without printing them. */
    static void same(String expected, String actual, String what)
    {
        int i = 0;
        while (actual != null && i < Math.min(expected.length(), actual.length()) && expected.charAt(i) == actual.charAt(i)) {
            i++;
        }
        if (actual == null || i < Math.max(expected.length(), actual.length())) {
            fail(what + ": " + (actual == null ? "null" : actual.length() + " chars, expected " + expected.length()
                + ", first difference at " + i));
        }
    }

    static Statement scrolling(Connection c) throws SQLException
    {
        return c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    /** Every Clob read of a long text value, then free(). */
    static void checkClob(Connection c, Clob clob, String s) throws Exception
    {
        assertEquals(s.length(), clob.length());
        assertEquals(s.substring(499_990, 500_020), clob.getSubString(499_991, 30));
        assertEquals(s.substring(N - 5), clob.getSubString(N - 4, 100));
        assertEquals(MARK_AT + 1, clob.position(MARK, 1));
        assertEquals(-1, clob.position(MARK, MARK_AT + 2));
        assertEquals(s.indexOf("ab", 1) + 1, clob.position("ab", 2));
        Clob pattern = c.createClob();
        pattern.setString(1, MARK);
        assertEquals(MARK_AT + 1, clob.position(pattern, 1000));
        same(s, read(clob.getCharacterStream()), "Clob reader");
        same(s.substring(100, 70_100), read(clob.getCharacterStream(101, 70_000)), "Clob reader(pos, len)");
        same(s, new String(read(clob.getAsciiStream()), US_ASCII), "Clob ASCII stream");
        clob.free();
        assertThrows(SQLException.class, clob::length);
        assertThrows(SQLException.class, () -> clob.getSubString(1, 1));
    }

    @Test
    void longTextAsClobSpillsToTemporaryStore() throws Exception
    {
        String s = text();
        try (Connection c = TestDb.connect(SMALL_CACHE)) {
            create(c, "lob_text (t text, v varchar)");
            try {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO lob_text VALUES (?, ?)")) {
                    ps.setString(1, s);
                    ps.setString(2, s);
                    ps.executeUpdate();
                }
                // forward only: text (CharLobValue) and unbounded varchar (ClobStreamValue)
                try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT t, v FROM lob_text")) {
                    assertTrue(rs.next());
                    checkClob(c, rs.getClob(1), s);
                    checkClob(c, rs.getObject(2, Clob.class), s);
                    same(s, rs.getString(1), "getString");
                }
                // scrollable: values reloaded from the row cache keep 64 KB in memory, the rest
                // goes to a ddtb temporary file, which is closed when nothing holds the value
                long before = openFiles("ddtb");
                try (Statement st = scrolling(c); ResultSet rs = st.executeQuery("SELECT t, v FROM lob_text")) {
                    assertTrue(rs.last());
                    Clob t = rs.getClob(1);
                    assertTrue(openFiles("ddtb") >= before + 2, "text and varchar values spilled");
                    checkClob(c, t, s);
                    checkClob(c, rs.getClob(2), s);
                    same(s, read(rs.getCharacterStream(1)), "getCharacterStream");
                    same(s, rs.getString(2), "varchar getString");
                }
                assertEquals(before, openFiles("ddtb"));
            } finally {
                exec(c, "DROP TABLE lob_text");
            }
        }
    }

    @Test
    void byteaAsBlobBytesAndStreams() throws Exception
    {
        byte[] b = bytes(N);
        byte[] pattern = Arrays.copyOfRange(b, 450_000, 450_020);
        try (Connection c = TestDb.connect(";ThresholdForDiskOverflow=64")) {
            create(c, "lob_bytea (id int, b bytea)");
            try {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO lob_bytea VALUES (?, ?)")) {
                    ps.setInt(1, 1);
                    ps.setBytes(2, b);
                    ps.executeUpdate();
                    ps.setInt(1, 2);
                    ps.setBytes(2, new byte[0]);
                    ps.executeUpdate();
                }
                // created LOBs keep ThresholdForDiskOverflow KB in memory
                long ddcb = openFiles("ddcb");
                c.createClob().setString(1, "x".repeat(20_000));
                assertEquals(ddcb, openFiles("ddcb"), "40 KB of text stay in memory");
                Blob spilled = c.createBlob();
                spilled.setBytes(1, b, 0, 100_000);
                assertEquals(ddcb + 1, openFiles("ddcb"), "100 KB of bytes spill");
                spilled.free();
                for (Statement st : new Statement[] { c.createStatement(), scrolling(c) }) {
                    try (st; ResultSet rs = st.executeQuery("SELECT b FROM lob_bytea ORDER BY id")) {
                        assertTrue(rs.next());
                        Blob blob = rs.getBlob(1);
                        assertEquals(N, blob.length());
                        assertArrayEquals(Arrays.copyOfRange(b, 300_000, 300_050), blob.getBytes(300_001, 50));
                        assertArrayEquals(Arrays.copyOfRange(b, N - 3, N), blob.getBytes(N - 2, 10));
                        assertEquals(450_001, blob.position(pattern, 1));
                        assertEquals(-1, blob.position(pattern, 450_002));
                        assertArrayEquals(b, read(blob.getBinaryStream()));
                        assertArrayEquals(Arrays.copyOfRange(b, 999, 6_999), read(blob.getBinaryStream(1000, 6000)));
                        assertThrows(SQLException.class, () -> blob.getBinaryStream(N, 2));
                        blob.free();
                        assertThrows(SQLException.class, blob::length);
                        // the freed Blob held a copy: the column still reads
                        assertArrayEquals(b, rs.getBytes(1));
                        assertArrayEquals(b, read(rs.getBinaryStream(1)));
                        assertArrayEquals(b, rs.getObject(1, byte[].class));
                        assertTrue(rs.next());
                        assertEquals(0, rs.getBlob(1).length());
                        assertArrayEquals(new byte[0], rs.getBytes(1));
                    }
                    assertEquals(ddcb, openFiles("ddcb"), "the bytea value's file closed with its result");
                }
            } finally {
                exec(c, "DROP TABLE lob_bytea");
            }
        }
    }

    @Test
    void scrollingLargeByteaKeepsOneTemporaryFile() throws Exception
    {
        try (Connection c = TestDb.connect()) {
            create(c, "lob_big (id int, b bytea)");
            try {
                // past the 2 MB of a bytea value reloaded from the row cache that stay in memory
                exec(c, "INSERT INTO lob_big SELECT i, decode(repeat(md5(i::text), 140000), 'hex')"
                    + " FROM generate_series(1, 2) i");
                long ddcb = openFiles("ddcb");
                try (Statement st = scrolling(c); ResultSet rs = st.executeQuery("SELECT b FROM lob_big ORDER BY id")) {
                    for (int i = 0; i < 6; i++) {
                        assertTrue(rs.absolute(1 + i % 2));
                        assertEquals(2_240_000, rs.getBytes(1).length);
                    }
                    assertEquals(ddcb + 1, openFiles("ddcb"), "each move frees the previous row's file");
                }
                assertEquals(ddcb, openFiles("ddcb"));
            } finally {
                exec(c, "DROP TABLE lob_big");
            }
        }
    }

    @Test
    void bitStringsOfEveryLength() throws Exception
    {
        StringBuilder longBits = new StringBuilder();
        for (int i = 0; i < 40_000; i++) {
            longBits.append(i % 3 == 0 ? '1' : '0');
        }
        String[] values = { "1", "0", "", "101100111000", "10101010", longBits.toString(), null };
        try (Connection c = TestDb.connect()) {
            create(c, "lob_bits (id int, v varbit)");
            try {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO lob_bits VALUES (?, ?::varbit)")) {
                    for (int i = 0; i < values.length; i++) {
                        ps.setInt(1, i);
                        ps.setString(2, values[i]);
                        ps.executeUpdate();
                    }
                }
                for (Statement st : new Statement[] { c.createStatement(), scrolling(c) }) {
                    try (st; ResultSet rs = st.executeQuery("SELECT v, id FROM lob_bits ORDER BY id")) {
                        for (String v : values) {
                            assertTrue(rs.next());
                            assertEquals(v, rs.getString(1));
                            // a 1-bit value once desynchronised the protocol: the next column must read right
                            assertEquals(Arrays.asList(values).indexOf(v), rs.getInt(2));
                            if (v != null) {
                                byte[] packed = new java.math.BigInteger("0" + v, 2).toByteArray();
                                int len = (v.length() + 7) / 8;
                                byte[] expect = new byte[len];
                                System.arraycopy(packed, Math.max(0, packed.length - len), expect,
                                    Math.max(0, len - packed.length), Math.min(len, packed.length));
                                assertArrayEquals(expect, rs.getBytes(1), v);
                                assertArrayEquals(expect, read(rs.getBinaryStream(1)));
                            } else {
                                assertNull(rs.getBytes(1));
                                assertTrue(rs.wasNull());
                            }
                        }
                        assertFalse(rs.next());
                    }
                }
            } finally {
                exec(c, "DROP TABLE lob_bits");
            }
        }
    }

    @Test
    void streamsStopAtMaxFieldSize() throws Exception
    {
        String s = text();
        byte[] b = bytes(100_000);
        try (Connection c = TestDb.connect()) {
            create(c, "lob_bound (t text, b bytea)");
            try {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO lob_bound VALUES (?, ?)")) {
                    ps.setString(1, s);
                    ps.setBytes(2, b);
                    ps.executeUpdate();
                }
                for (Statement st : new Statement[] { c.createStatement(), scrolling(c) }) {
                    st.setMaxFieldSize(1000);
                    try (st; ResultSet rs = st.executeQuery("SELECT t, b FROM lob_bound")) {
                        assertTrue(rs.next());
                        assertEquals(s.substring(0, 1000), rs.getString(1));
                        // the limit counts bytes: two per character of a character stream
                        assertEquals(s.substring(0, 500), read(rs.getCharacterStream(1)));
                        assertEquals(s.substring(0, 1000), new String(read(rs.getAsciiStream(1)), US_ASCII));
                        assertArrayEquals(Arrays.copyOf(b, 1000), read(rs.getBinaryStream(2)));
                        assertArrayEquals(Arrays.copyOf(b, 1000), rs.getBytes(2));
                        // a Clob is not bounded
                        assertEquals(N, rs.getClob(1).length());
                    }
                }
            } finally {
                exec(c, "DROP TABLE lob_bound");
            }
        }
    }

    static String xmlDoc()
    {
        StringBuilder b = new StringBuilder("<doc>");
        for (int i = 0; i < 25_000; i++) {
            b.append("<item>").append(i).append(i % 100 == 0 ? " caf\u00e9 \u20ac" : "").append("</item>");
        }
        return b.append("</doc>").toString();
    }

    static Transformer identity() throws Exception
    {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        return t;
    }

    /** The document's text without an XML declaration the server or a serializer may add. */
    static String body(String xml)
    {
        return xml.startsWith("<?xml") ? xml.substring(xml.indexOf("?>") + 2).trim() : xml;
    }

    static String serialize(Source src) throws Exception
    {
        StringWriter w = new StringWriter();
        identity().transform(src, new StreamResult(w));
        return body(w.toString());
    }

    @Test
    void sqlxmlWrittenAndReadInEveryForm() throws Exception
    {
        String doc = xmlDoc();
        try (Connection c = TestDb.connect()) {
            create(c, "lob_xml (id int, x xml)");
            try {
                SQLXML[] in = new SQLXML[8];
                for (int i = 0; i < in.length; i++) {
                    in[i] = c.createSQLXML();
                }
                in[0].setString(doc);
                try (Writer w = in[1].setCharacterStream()) {
                    w.write(doc);
                }
                try (OutputStream os = in[2].setBinaryStream()) {
                    os.write(doc.getBytes(UTF_8));
                }
                Class<?>[] results = { StreamResult.class, DOMResult.class, SAXResult.class, StAXResult.class };
                for (int i = 0; i < results.length; i++) {
                    @SuppressWarnings("unchecked")
                    Result r = in[3 + i].setResult((Class<Result>) results[i]);
                    identity().transform(new StreamSource(new StringReader(doc)), r);
                }
                in[7] = null;
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO lob_xml VALUES (?, ?)")) {
                    for (int i = 0; i < in.length; i++) {
                        ps.setInt(1, i);
                        ps.setSQLXML(2, in[i]);
                        ps.executeUpdate();
                    }
                }
                // a written SQLXML takes one setter only
                SQLXML once = c.createSQLXML();
                once.setString(doc);
                assertThrows(SQLException.class, () -> once.setString(doc));
                assertThrows(SQLException.class, () -> c.createSQLXML().getString());
                try (Statement st = c.createStatement();
                     ResultSet rs = st.executeQuery("SELECT x, id FROM lob_xml ORDER BY id")) {
                    for (int i = 0; i < 7; i++) {
                        assertTrue(rs.next());
                        SQLXML x = rs.getSQLXML(1);
                        String got;
                        switch (i) {
                        case 0: got = x.getString(); break;
                        case 1: got = read(x.getCharacterStream()); break;
                        case 2: got = new String(read(x.getBinaryStream()), UTF_8); break;
                        case 3: got = serialize(x.getSource(StreamSource.class)); break;
                        case 4: got = serialize(x.getSource(DOMSource.class)); break;
                        case 5: got = serialize(x.getSource(SAXSource.class)); break;
                        default: got = serialize(x.getSource(StAXSource.class)); break;
                        }
                        same(doc, body(got), "row " + i);
                        // readable once; not writable; free() ends it
                        assertThrows(SQLException.class, x::getString);
                        assertThrows(SQLException.class, () -> x.setString(doc));
                        x.free();
                        assertThrows(SQLException.class, x::getString);
                        same(doc, body(((SQLXML) rs.getObject(1)).getString()), "getObject");
                    }
                    assertTrue(rs.next());
                    assertNull(rs.getSQLXML(1));
                    assertTrue(rs.wasNull());
                }
            } finally {
                exec(c, "DROP TABLE lob_xml");
            }
        }
    }

    @Test
    void createdLobsThroughPreparedStatementSetters() throws Exception
    {
        String s = text();
        byte[] b = bytes(N);
        try (Connection c = TestDb.connect()) {
            create(c, "lob_set (id int, t text, b bytea)");
            try {
                Clob clob = c.createClob();
                assertEquals(0, clob.length());
                assertEquals(5, clob.setString(1, "hello"));
                try (Writer w = clob.setCharacterStream(6)) {
                    w.write(s, 5, N - 5);
                }
                assertEquals("hello", clob.getSubString(1, 5));
                clob.setString(1, s.substring(0, 5));
                assertEquals(N, clob.length());
                assertEquals(MARK_AT + 1, clob.position(MARK, 1));
                try (OutputStream os = clob.setAsciiStream(N + 1)) {
                    os.write("tail".getBytes(US_ASCII));
                }
                same(s + "tail", clob.getSubString(1, N + 4), "Clob with tail");
                clob.truncate(N);
                Blob blob = c.createBlob();
                assertEquals(3, blob.setBytes(1, b, 0, 3));
                try (OutputStream os = blob.setBinaryStream(4)) {
                    os.write(b, 3, N - 3);
                }
                assertEquals(N, blob.length());
                blob.truncate(N - 1);
                assertEquals(N - 1, blob.length());
                blob.setBytes(N, b, N - 1, 1);
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO lob_set VALUES (?, ?, ?)")) {
                    ps.setInt(1, 1);
                    ps.setClob(2, clob);
                    ps.setBlob(3, blob);
                    ps.executeUpdate();
                    ps.setInt(1, 2);
                    ps.setClob(2, new StringReader(s));
                    ps.setBlob(3, new java.io.ByteArrayInputStream(b));
                    ps.executeUpdate();
                    ps.setInt(1, 3);
                    ps.setCharacterStream(2, new StringReader(s + "ignored"), N);
                    ps.setBinaryStream(3, new java.io.ByteArrayInputStream(b), (long) N);
                    ps.executeUpdate();
                    ps.setInt(1, 4);
                    ps.setAsciiStream(2, new java.io.ByteArrayInputStream(s.getBytes(US_ASCII)), N);
                    ps.setObject(3, blob);
                    ps.executeUpdate();
                    ps.setInt(1, 5);
                    ps.setObject(2, clob);
                    ps.setBlob(3, new java.io.ByteArrayInputStream(b), N);
                    ps.executeUpdate();
                }
                clob.free();
                blob.free();
                assertThrows(SQLException.class, clob::length);
                assertThrows(SQLException.class, blob::length);
                try (Statement st = c.createStatement();
                     ResultSet rs = st.executeQuery("SELECT id, t, b FROM lob_set ORDER BY id")) {
                    for (int id = 1; id <= 5; id++) {
                        assertTrue(rs.next());
                        assertEquals(id, rs.getInt(1));
                        same(s, rs.getString(2), "row " + id);
                        assertArrayEquals(b, rs.getBytes(3), "row " + id);
                    }
                    assertFalse(rs.next());
                }
            } finally {
                exec(c, "DROP TABLE lob_set");
            }
        }
    }

    static final int ROWS = 2000;
    static final int LONG_ROW = 1000;
    static final String LONG_TEXT = "abcdefghij".repeat(30_000);

    /** Every column of row i, read as values, LOBs and streams. */
    static void checkRow(ResultSet rs, int i) throws Exception
    {
        String t = i == LONG_ROW ? LONG_TEXT : "t" + i;
        byte[] b = ByteBuffer.allocate(4).putInt(i).array();
        assertEquals(i, rs.getRow());
        assertEquals(i, rs.getInt(1));
        same(t, rs.getClob(2).getSubString(1, t.length()), "Clob");
        same(t, read(rs.getCharacterStream(2)), "reader");
        same(t, new String(read(rs.getAsciiStream(2)), US_ASCII), "ASCII stream");
        assertArrayEquals(b, rs.getBlob(3).getBytes(1, 4));
        assertArrayEquals(b, read(rs.getBinaryStream(3)));
        assertEquals("<r>" + i + "</r>", rs.getSQLXML(4).getString());
        assertEquals(String.format("%12s", Integer.toBinaryString(i)).replace(' ', '0'), rs.getString(5));
        same(t, rs.getString(2), "getString");
    }

    @Test
    void scrollInsensitiveResultMovesEveryWay() throws Exception
    {
        try (Connection c = TestDb.connect(SMALL_CACHE)) {
            create(c, "lob_scroll (id int, t text, b bytea, x xml, bits varbit)");
            try {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO lob_scroll SELECT i, CASE WHEN i = ? THEN"
                    + " repeat(?, ?) ELSE 't' || i END, int4send(i), ('<r>' || i || '</r>')::xml, i::bit(12)"
                    + " FROM generate_series(1, ?) i")) {
                    ps.setInt(1, LONG_ROW);
                    ps.setString(2, "abcdefghij");
                    ps.setInt(3, 30_000);
                    ps.setInt(4, ROWS);
                    ps.executeUpdate();
                }
                long scb = openFiles("scb_");
                try (Statement st = scrolling(c); ResultSet rs = st.executeQuery("SELECT * FROM lob_scroll ORDER BY id")) {
                    assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
                    assertEquals(scb + 1, openFiles("scb_"), "stream columns cached in a scb_ file");
                    assertTrue(rs.isBeforeFirst());
                    assertEquals(0, rs.getRow());
                    assertTrue(rs.last());
                    assertTrue(rs.isLast());
                    checkRow(rs, ROWS);
                    int[][] moves = { { 40 }, { 3 }, { LONG_ROW }, { 999 }, { -1 }, { -ROWS }, { 1 } };
                    for (int[] m : moves) {
                        assertTrue(rs.absolute(m[0]));
                        checkRow(rs, m[0] < 0 ? ROWS + 1 + m[0] : m[0]);
                    }
                    assertTrue(rs.isFirst());
                    assertTrue(rs.relative(LONG_ROW - 1));
                    checkRow(rs, LONG_ROW);
                    assertTrue(rs.relative(-2));
                    checkRow(rs, LONG_ROW - 2);
                    assertTrue(rs.relative(0));
                    assertEquals(LONG_ROW - 2, rs.getRow());
                    assertTrue(rs.previous());
                    checkRow(rs, LONG_ROW - 3);
                    assertTrue(rs.next());
                    checkRow(rs, LONG_ROW - 2);
                    assertFalse(rs.relative(ROWS));
                    assertTrue(rs.isAfterLast());
                    assertEquals(0, rs.getRow());
                    assertTrue(rs.previous());
                    checkRow(rs, ROWS);
                    assertFalse(rs.relative(-ROWS));
                    assertTrue(rs.isBeforeFirst());
                    assertTrue(rs.first());
                    checkRow(rs, 1);
                    assertFalse(rs.previous());
                    assertTrue(rs.isBeforeFirst());
                    assertFalse(rs.absolute(ROWS + 1));
                    assertTrue(rs.isAfterLast());
                    assertFalse(rs.absolute(0));
                    assertTrue(rs.isBeforeFirst());
                    rs.afterLast();
                    for (int i = ROWS; i >= 1; i--) {
                        assertTrue(rs.previous());
                        assertEquals(i, rs.getInt(1));
                    }
                    assertFalse(rs.previous());
                    rs.beforeFirst();
                    for (int i = 1; i <= ROWS; i++) {
                        assertTrue(rs.next());
                        assertEquals(i, rs.getInt(1));
                    }
                    assertFalse(rs.next());
                }
                assertEquals(scb, openFiles("scb_"), "scb_ file closed with the result");
                // forward-only results refuse to move back
                try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT id FROM lob_scroll")) {
                    assertTrue(rs.next());
                    assertThrows(SQLException.class, rs::previous);
                    assertThrows(SQLException.class, () -> rs.absolute(5));
                }
            } finally {
                exec(c, "DROP TABLE lob_scroll");
            }
        }
    }
}
