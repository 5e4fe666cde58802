package adobe.jdbc.postgresql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** The first query through DriverManager, with the URL form the console and the portal build. */
class DriverManagerTest
{
    @Test
    void selectOneThroughDriverManager() throws Exception
    {
        try (Connection c = TestDb.connect(); ResultSet rs = c.createStatement().executeQuery("SELECT 1")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertFalse(rs.next());
        }
    }
}
