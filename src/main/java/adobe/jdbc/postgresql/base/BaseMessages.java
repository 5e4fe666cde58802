package adobe.jdbc.postgresql.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The driver's message texts, by error number, from messages.properties beside this class. A text
 * may hold %1, %2, ... for its arguments; an entry "n.state" gives the SQL state of number n.
 */
public class BaseMessages
{
    private static final Properties TEXTS = new Properties();

    static {
        try (InputStream in = BaseMessages.class.getResourceAsStream("messages.properties")) {
            if (in != null) {
                TEXTS.load(in);
            }
        } catch (IOException e) {
            // No texts: getMessage falls back to the number itself.
        }
    }

    public BaseMessages getInstance()
    {
        return this;
    }

    public String getMessage(int id, String[] args)
    {
        return getMessage(id, args, false);
    }

    public String getMessage(int id, String[] args, boolean isOdbc)
    {
        String text = TEXTS.getProperty(Integer.toString(id));
        if (text == null) {
            text = "Error " + id + (args == null ? "" : ": %1");
        }
        for (int i = 0; args != null && i < args.length; i++) {
            text = text.replace("%" + (i + 1), args[i] == null ? "null" : args[i]);
        }
        return text;
    }

    /** The SQL state of a number, HY000 when none is given. */
    public String getState(int id)
    {
        return TEXTS.getProperty(id + ".state", "HY000");
    }
}
