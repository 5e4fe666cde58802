package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** java.sql.CallableStatement: {call} and {? = call} on functions and procedures, IN, OUT and INOUT. */
class CallableStatementTest
{
    private static final String[] ROUTINES = {
        "FUNCTION call_add(a int, b int) RETURNS int AS 'SELECT a + b' LANGUAGE sql",
        "FUNCTION call_split(a numeric, OUT whole int, OUT txt text) AS 'SELECT trunc(a)::int, a::text' LANGUAGE sql",
        "FUNCTION call_greet(who text) RETURNS text AS $$SELECT 'hi ' || coalesce(who, 'nobody')$$ LANGUAGE sql",
        "PROCEDURE call_twice(a int, INOUT b int) AS $$BEGIN b := b * 2 + a; END$$ LANGUAGE plpgsql",
        "PROCEDURE call_name(a int, OUT s text) AS $$BEGIN s := 'n' || a; END$$ LANGUAGE plpgsql",
        "PROCEDURE call_log(v text) AS $$BEGIN INSERT INTO call_calls VALUES (v); END$$ LANGUAGE plpgsql"};

    @BeforeAll
    static void create() throws SQLException
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS call_calls (v text)");
            for (String r : ROUTINES) {
                s.execute("CREATE OR REPLACE " + r);
            }
        }
    }

    @AfterAll
    static void drop() throws SQLException
    {
        try (Connection c = TestDb.connect(); Statement s = c.createStatement()) {
            for (String r : ROUTINES) {
                s.execute("DROP " + r.substring(0, r.indexOf(')') + 1));
            }
            s.execute("DROP TABLE call_calls");
        }
    }

    @Test
    void functionWithReturnValue() throws Exception
    {
        try (Connection c = TestDb.connect();
             CallableStatement cs = c.prepareCall("{? = call call_add(?, ?)}")) {
            cs.registerOutParameter(1, Types.INTEGER);
            for (int i = 0; i < 3; i++) {
                cs.setInt(2, 40);
                cs.setInt(3, i);
                cs.execute();
                assertEquals(40 + i, cs.getInt(1));
                assertFalse(cs.wasNull());
            }
            CallableStatement greet = c.prepareCall("{? = call call_greet(?)}");
            greet.registerOutParameter(1, Types.VARCHAR);
            greet.setString(2, "you");
            greet.execute();
            assertEquals("hi you", greet.getString(1));
            greet.setNull(2, Types.VARCHAR);
            greet.execute();
            assertEquals("hi nobody", greet.getObject(1));
            // an OUT parameter not registered cannot be read
            assertThrows(SQLException.class, () -> greet.getString(2));
        }
    }

    @Test
    void procedureWithInAndInOutParameters() throws Exception
    {
        try (Connection c = TestDb.connect()) {
            CallableStatement cs = c.prepareCall("{call call_twice(?, ?)}");
            cs.setInt(1, 1);
            cs.setInt(2, 20);
            cs.registerOutParameter(2, Types.INTEGER);
            cs.execute();
            assertEquals(41, cs.getInt(2));
            cs.setInt(2, 5);
            cs.execute();
            assertEquals(11, cs.getInt(2));

            CallableStatement out = c.prepareCall("{call call_name(?, ?)}");
            out.setInt(1, 7);
            out.registerOutParameter(2, Types.VARCHAR);
            out.execute();
            assertEquals("n7", out.getString(2));

            CallableStatement log = c.prepareCall("{call call_log(?)}");
            log.setString(1, "called");
            log.execute();
            try (Statement s = c.createStatement()) {
                java.sql.ResultSet rs = s.executeQuery("SELECT count(*) FROM call_calls WHERE v = 'called'");
                assertTrue(rs.next());
                assertTrue(rs.getInt(1) >= 1);
            }
        }
    }

    @Test
    void functionWithOutParametersNeedsTheSelectForm() throws Exception
    {
        // The default CallEscapeBehavior (CallIfNoReturn) sends {call} as CALL, for procedures.
        try (Connection c = TestDb.connect()) {
            assertEquals("CALL call_split(?, ?, ?)", c.nativeSQL("{call call_split(?, ?, ?)}").trim());
            CallableStatement cs = c.prepareCall("{call call_split(?, ?, ?)}");
            cs.setBigDecimal(1, new BigDecimal("3.75"));
            cs.registerOutParameter(2, Types.INTEGER);
            cs.registerOutParameter(3, Types.VARCHAR);
            assertThrows(SQLException.class, cs::execute);
        }
        for (String props : new String[] {";CallEscapeBehavior=Select",
            ";CallEscapeBehavior=select;useParamBindingsAsHintsForStoredProcCall=false"}) {
            try (Connection c = TestDb.connect(props)) {
                CallableStatement cs = c.prepareCall("{call call_split(?, ?, ?)}");
                // before the first run the catalog gives each parameter its mode and type
                ParameterMetaData pm = cs.getParameterMetaData();
                assertEquals(3, pm.getParameterCount());
                assertEquals(ParameterMetaData.parameterModeIn, pm.getParameterMode(1));
                assertEquals(Types.NUMERIC, pm.getParameterType(1));
                assertEquals(ParameterMetaData.parameterModeOut, pm.getParameterMode(2));
                assertEquals(Types.INTEGER, pm.getParameterType(2));
                assertEquals(ParameterMetaData.parameterModeOut, pm.getParameterMode(3));
                cs.setBigDecimal(1, new BigDecimal("3.75"));
                cs.registerOutParameter(2, Types.INTEGER);
                cs.registerOutParameter(3, Types.VARCHAR);
                cs.execute();
                assertEquals(3, cs.getInt(2), props);
                assertEquals("3.75", cs.getString(3));
                cs.setBigDecimal(1, new BigDecimal("-8.5"));
                cs.execute();
                assertEquals(-8, cs.getInt(2));
                assertEquals("-8.5", cs.getObject(3));
                // a function without OUT parameters through {call}: the result row is the value
                CallableStatement greet = c.prepareCall("{call call_greet(?)}");
                greet.setString(1, "x");
                assertTrue(greet.execute());
                java.sql.ResultSet rs = greet.getResultSet();
                assertTrue(rs.next());
                assertEquals("hi x", rs.getString(1));
            }
        }
        // CallEscapeBehavior=Call sends {? = call} as CALL too
        try (Connection c = TestDb.connect(";CallEscapeBehavior=Call")) {
            assertEquals("CALL call_twice(?, ?)", c.nativeSQL("{call call_twice(?, ?)}").trim());
        }
    }
}
