package adobe.jdbc.postgresql.base;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection properties a driver describes: name, description, default, choices and whether
 * it is required. Gives Driver.getPropertyInfo its answer and a connection its defaults.
 */
public class BaseDriverPropertyInfos
{
    private final List<DriverPropertyInfo> infos = new ArrayList<DriverPropertyInfo>();

    public void add(String name, String description, String defaultValue, String[] choices, boolean required)
    {
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = choices;
        info.required = required;
        infos.add(info);
    }

    /** The non-empty defaults, by property name. */
    public BaseConnectionProperties getDefaults()
    {
        BaseConnectionProperties p = new BaseConnectionProperties();
        for (DriverPropertyInfo d : infos) {
            if (d.value != null && !d.value.isEmpty()) {
                p.setValue(d.name, d.value);
            }
        }
        return p;
    }

    /** False when the property name lists choices and value is none of them (case ignored). */
    public boolean allows(String name, String value)
    {
        for (DriverPropertyInfo d : infos) {
            if (d.name.equalsIgnoreCase(name) && d.choices != null) {
                for (String choice : d.choices) {
                    if (choice.equalsIgnoreCase(value)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /** The descriptions, each with the value given in current, else its default. */
    public DriverPropertyInfo[] toArray(BaseConnectionProperties current)
    {
        DriverPropertyInfo[] result = new DriverPropertyInfo[infos.size()];
        for (int i = 0; i < result.length; i++) {
            DriverPropertyInfo d = infos.get(i);
            String value = current == null ? null : current.getValue(d.name);
            result[i] = new DriverPropertyInfo(d.name, value != null ? value : d.value);
            result[i].description = d.description;
            result[i].choices = d.choices;
            result[i].required = d.required;
        }
        return result;
    }
}
