package adobe.jdbc.postgresql.base;

import java.sql.SQLException;
import java.sql.Types;

/**
 * One set of statement parameters. inputSlots[i] holds the value bound to parameter i+1 (null
 * while unset), outputSlots[i] marks a registered OUT parameter and receives its value, and the
 * descriptors hold what the server or the catalog said of each parameter. Arrays are 0-based; bind
 * and getValue take the 1-based parameter number.
 */
public class ParamBinder
{
    public static final int MODE_IN = 1;
    public static final int MODE_OUT = 2;

    public ParamSlot[] inputSlots;
    public ParamSlot[] outputSlots;
    public FieldDescriptor2[] descriptors;
    public int paramState;
    public BaseConnection connection;
    public BaseExceptions exceptions;

    public ParamBinder(int count, BaseExceptions exceptions, BaseConnection connection)
    {
        inputSlots = new ParamSlot[count];
        outputSlots = new ParamSlot[count];
        descriptors = new FieldDescriptor2[count];
        this.exceptions = exceptions;
        this.connection = connection;
    }

    public int count()
    {
        return inputSlots.length;
    }

    /** The java.sql.Types code a value type code is sent as. */
    public static int sqlTypeOf(int valueType)
    {
        switch (valueType) {
        case ColumnValue.TYPE_BYTE: return Types.TINYINT;
        case ColumnValue.TYPE_BYTES: return Types.VARBINARY;
        case ColumnValue.TYPE_SHORT: return Types.SMALLINT;
        case ColumnValue.TYPE_INT: return Types.INTEGER;
        case ColumnValue.TYPE_LONG: return Types.BIGINT;
        case ColumnValue.TYPE_FLOAT: return Types.REAL;
        case ColumnValue.TYPE_DOUBLE: return Types.DOUBLE;
        case ColumnValue.TYPE_DECIMAL: return Types.NUMERIC;
        case ColumnValue.TYPE_BOOLEAN: return Types.BOOLEAN;
        case ColumnValue.TYPE_DATE: return Types.DATE;
        case ColumnValue.TYPE_TIME: return Types.TIME;
        case ColumnValue.TYPE_TIMESTAMP: return Types.TIMESTAMP;
        case ColumnValue.TYPE_BINARY_STREAM: return Types.LONGVARBINARY;
        case ColumnValue.TYPE_CHAR_STREAM: return Types.LONGVARCHAR;
        case ColumnValue.TYPE_BLOB: return Types.BLOB;
        default: return Types.VARCHAR;
        }
    }

    private void check(int index) throws SQLException
    {
        if (index < 1 || index > inputSlots.length) {
            throw (exceptions != null ? exceptions : new BaseExceptions())
                .createException(6340, new String[] { String.valueOf(index) });
        }
    }

    /** Binds an IN value (mode MODE_IN) or replaces an OUT parameter's value (MODE_OUT). */
    public void bind(int index, int mode, ColumnValue value) throws SQLException
    {
        bind(index, mode, value, value == null ? Types.VARCHAR : sqlTypeOf(value.getType()));
    }

    public void bind(int index, int mode, ColumnValue value, int sqlType) throws SQLException
    {
        check(index);
        if (mode == MODE_OUT) {
            outputSlots[index - 1] = new ParamSlot(value, sqlType);
        } else {
            inputSlots[index - 1] = new ParamSlot(value, sqlType);
        }
    }

    /** Marks parameter index as OUT, to be sent as the given java.sql.Types code. */
    public void registerOutput(int index, int sqlType) throws SQLException
    {
        check(index);
        outputSlots[index - 1] = new ParamSlot(null, sqlType);
    }

    /** The IN value (MODE_IN) or the received OUT value (MODE_OUT) of parameter index, or null. */
    public ColumnValue getValue(int index, int mode) throws SQLException
    {
        check(index);
        ParamSlot s = mode == MODE_OUT ? outputSlots[index - 1] : inputSlots[index - 1];
        return s == null ? null : s.getValue();
    }

    public FieldDescriptor2 getFieldDescriptor(int i)
    {
        return i < descriptors.length ? descriptors[i] : null;
    }

    public void setDescriptor(int i, FieldDescriptor2 descriptor)
    {
        if (i < descriptors.length) {
            descriptors[i] = descriptor;
        }
    }

    /** Forgets the IN values (OUT registrations and descriptors stay). */
    public void clearValues()
    {
        java.util.Arrays.fill(inputSlots, null);
    }

    /** A copy holding the same values, for a batch entry. */
    public ParamBinder copy()
    {
        ParamBinder b = new ParamBinder(0, exceptions, connection);
        b.inputSlots = inputSlots.clone();
        b.outputSlots = outputSlots.clone();
        b.descriptors = descriptors.clone();
        b.paramState = paramState;
        return b;
    }
}
