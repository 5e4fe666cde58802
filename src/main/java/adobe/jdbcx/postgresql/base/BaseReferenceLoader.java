package adobe.jdbcx.postgresql.base;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * The JNDI ObjectFactory of the driver's data sources: builds the data source class a Reference
 * names, sets the standard properties BaseDataSource.getReference wrote, and lets the subclass
 * read its own (implLoadProperties).
 */
public abstract class BaseReferenceLoader implements ObjectFactory
{
    /** Sets the data source's own properties from the reference. */
    protected abstract void implLoadProperties(Reference ref, BaseDataSource ds);

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
        throws Exception
    {
        if (!(obj instanceof Reference))
            return null;
        Reference ref = (Reference) obj;
        Class<?> type;
        try
        {
            type = Class.forName(ref.getClassName());
        } catch (ClassNotFoundException e)
        {
            return null;
        }
        if (!BaseDataSource.class.isAssignableFrom(type))
            return null;

        BaseDataSource ds = (BaseDataSource) type.getDeclaredConstructor().newInstance();
        String value;
        if ((value = get(ref, "description")) != null)
            ds.setDescription(value);
        if ((value = get(ref, "serverName")) != null)
            ds.setServerName(value);
        if ((value = get(ref, "portNumber")) != null)
            ds.setPortNumber(Integer.parseInt(value));
        if ((value = get(ref, "databaseName")) != null)
            ds.setDatabaseName(value);
        if ((value = get(ref, "user")) != null)
            ds.setUser(value);
        if ((value = get(ref, "password")) != null)
            ds.setPassword(value);
        if ((value = get(ref, "loginTimeout")) != null)
            ds.setLoginTimeout(Integer.parseInt(value));
        implLoadProperties(ref, ds);
        return ds;
    }

    private static String get(Reference ref, String name)
    {
        RefAddr addr = ref.get(name);
        return addr == null ? null : (String) addr.getContent();
    }
}
