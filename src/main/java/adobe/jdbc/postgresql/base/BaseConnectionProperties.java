package adobe.jdbc.postgresql.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The connection properties, from the URL, the caller's Properties and the defaults. Keys are
 * matched without regard to case and keep the spelling they were first set with.
 */
public class BaseConnectionProperties
{
    private final Map<String, String> keys = new LinkedHashMap<String, String>();
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public BaseConnectionProperties()
    {
    }

    /** The value of key, null when it is not set. */
    public String getValue(String key)
    {
        return key == null ? null : values.get(key.toUpperCase(Locale.ROOT));
    }

    public String getPropertyValue(String key)
    {
        return getValue(key);
    }

    public String getProperty(String key)
    {
        return getValue(key);
    }

    /** Sets key to value; a null value removes the key. */
    public void setValue(String key, String value)
    {
        String upper = key.toUpperCase(Locale.ROOT);
        if (value == null) {
            keys.remove(upper);
            values.remove(upper);
        } else {
            keys.putIfAbsent(upper, key);
            values.put(upper, value);
        }
    }

    public void setProperty(String key, String value)
    {
        setValue(key, value);
    }

    public void remove(String key)
    {
        setValue(key, null);
    }

    /** True for "true", "yes", "on" or "1" in any case. */
    public boolean getBoolean(String key)
    {
        String v = getValue(key);
        if (v == null) {
            return false;
        }
        v = v.trim();
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
    }

    /** The user name, empty when none is set. */
    public char[] getUserChars()
    {
        String v = getValue("user");
        return v == null ? new char[0] : v.toCharArray();
    }

    /** The password, empty when none is set. */
    public char[] getPasswordChars()
    {
        String v = getValue("password");
        return v == null ? new char[0] : v.toCharArray();
    }

    /** The keys that are set, as first spelled. */
    public List<String> keys()
    {
        return new ArrayList<String>(keys.values());
    }

    /** Sets every entry of p (string keys and values only). */
    public void putAll(Properties p)
    {
        for (String name : p.stringPropertyNames()) {
            setValue(name, p.getProperty(name));
        }
    }

    public Properties toProperties()
    {
        Properties p = new Properties();
        for (Map.Entry<String, String> e : keys.entrySet()) {
            p.setProperty(e.getValue(), values.get(e.getKey()));
        }
        return p;
    }
}
