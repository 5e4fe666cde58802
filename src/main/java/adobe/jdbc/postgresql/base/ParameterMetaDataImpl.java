package adobe.jdbc.postgresql.base;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * The driver's java.sql.ParameterMetaData, read from the FieldDescriptor2 that the server's
 * ParameterDescription (or the catalog, for a call) gave each parameter of a ParamBinder. A
 * parameter without a description reports an unknown type and mode.
 */
public class ParameterMetaDataImpl implements ParameterMetaData
{
    private static String footprint = "$Revision$";

    protected ParamBinder params;
    protected BaseExceptions exceptions;

    public ParameterMetaDataImpl()
    {
    }

    public ParameterMetaDataImpl(ParamBinder params)
    {
        initialize(params);
    }

    public void initialize(ParamBinder params)
    {
        this.params = params;
        this.exceptions = params != null && params.exceptions != null ? params.exceptions : new BaseExceptions();
    }

    /** The description of a 1-based parameter; an empty one when the server gave none. */
    protected FieldDescriptor2 descriptor(int param) throws SQLException
    {
        if (param < 1 || param > getParameterCount()) {
            throw exceptions.createException(6200, new String[] { String.valueOf(param) });
        }
        FieldDescriptor2 d = params.getFieldDescriptor(param - 1);
        if (d == null) {
            d = new FieldDescriptor2();
            d.sqlType = java.sql.Types.OTHER;
            d.nullability = parameterNullableUnknown;
        }
        return d;
    }

    public int getParameterCount() throws SQLException
    {
        return params == null ? 0 : params.count();
    }

    public int isNullable(int param) throws SQLException
    {
        return descriptor(param).nullability;
    }

    public boolean isSigned(int param) throws SQLException
    {
        return ResultSetMetaDataBase.isSignedType(descriptor(param).sqlType);
    }

    public int getPrecision(int param) throws SQLException
    {
        return descriptor(param).precision;
    }

    public int getScale(int param) throws SQLException
    {
        return descriptor(param).scale;
    }

    public int getParameterType(int param) throws SQLException
    {
        return descriptor(param).sqlType;
    }

    public String getParameterTypeName(int param) throws SQLException
    {
        return descriptor(param).typeName;
    }

    public String getParameterClassName(int param) throws SQLException
    {
        return ResultSetMetaDataBase.classNameOf(descriptor(param).sqlType);
    }

    public int getParameterMode(int param) throws SQLException
    {
        return descriptor(param).mode;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface != null && iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptions.createException(6209, new String[] { String.valueOf(iface) });
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface != null && iface.isInstance(this);
    }
}
