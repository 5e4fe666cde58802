package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.DateTimeValue;
import adobe.jdbc.postgresql.base.ParamBinder;
import adobe.jdbc.postgresql.base.ParamSlot;
import adobe.jdbc.postgresql.base.ParsedQuery;
import adobe.jdbc.postgresql.postcore.wire.FragmentWriter;
import adobe.jdbc.postgresql.postcore.wire.ProtocolReader;
import adobe.jdbc.postgresql.postcore.wire.ProtocolWriter;
import adobe.jdbc.postgresql.postcore.wire.WriteMode;
import adobe.jdbc.postgresql.util.ObjectVector;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

public class CopyInWriter
{
    public static final byte UNIT_SEPARATOR = 31;
    public static final byte DELETE_CHAR = 127;
    public static final byte SOH_CHAR = 1;
    public static final byte NEWLINE = 10;
    public static final String SQLSTATE_GENERAL_ERROR = "HY000";
    private final PostgresConnectionImpl context;
    public static final byte HEX_DIGITS_BYTES[] = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
    public static final char HEX_DIGITS[] = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };

    CopyInWriter(PostgresConnectionImpl ctx)
    {
        context = ctx;
    }

    int[] copyFromStdin(ProtocolReader reader, ParsedQuery query, ObjectVector rows, boolean flag)
        throws SQLException
    {
        StringBuilder sql = new StringBuilder();
        String columns = query.getColumnsText();
        sql.append("COPY ").append(query.getValuesText());
        if (!"*".equals(columns))
            sql.append(" (").append(columns).append(")");
        sql.append(" FROM STDIN WITH ");
        if (flag)
        {
            sql.append("(FORMAT CSV,");
            sql.append("ENCODING 'UTF8',");
            sql.append("DELIMITER '").append('\u001f');
            sql.append("',");
            sql.append("QUOTE '").append('\u007f');
            sql.append("',");
            sql.append("NULL '").append('\u0001');
            sql.append("')");
        } else
        {
            sql.append("CSV DELIMITER '").append('\u001f');
            sql.append("' QUOTE '").append('\u007f');
            sql.append("' NULL '").append('\u0001');
            sql.append('\'');
        }
        reader.sendChar('Q').writeString(sql.toString());
        reader.beginStream();
        int responseCode = reader.receiveMessage();
        if (responseCode == 50)
        {
            responseCode = reader.readMessageType();
            if (responseCode == 67)
            {
                reader.readCommandStatus();
                responseCode = reader.receiveMessage();
            }
        }
        reader.skipMessage();
        reader.endStream();
        if (responseCode != 71)
            throw context.exceptions.buildException(7018, new String[] {
                Character.toString((char)responseCode)
            }, "HY000", 0);
        FragmentWriter writer = reader.openWriter('d', WriteMode.PARALLEL, false);
        if (flag)
        {
            writeParameters(new ProtocolWriter(writer), context, rows, query);
        } else
        {
            writeParameters(writer, context, rows, query);
        }
        reader.beginStream();
        reader.endStream();
        reader.sendChar('c');
        reader.beginStream();
        responseCode = reader.readMessageType();
        SQLException insertError = null;
        if (responseCode == 69)
        {
            insertError = reader.readError();
        } else
        if (responseCode == 78)
        {
            reader.readNotice();
        } else
        if (responseCode == 67)
        {
            reader.readCommandStatus();
            responseCode = reader.receiveMessage();
        }
        int updateCounts[] = new int[rows.size()];
        if (insertError == null)
        {
            updateCounts[0] = rows.size();
            if (responseCode == 90)
                reader.readReadyIdle();
            return updateCounts;
        } else
        {
            throw new BatchUpdateException(insertError.getMessage() + " The entire batch operation was rolled back.", insertError.getSQLState(), insertError.getErrorCode(), updateCounts);
        }
    }

    static void writeParameters(DataWriter writer, PostgresConnectionImpl ctx, ObjectVector rows, ParsedQuery query)
        throws SQLException
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        char timestampBuf[] = new char[30];
        int rowCount = rows.size();
        int paramCount = query.getParameterCount();
        for (int rowIdx = 0; rowIdx < rowCount; rowIdx++)
        {
            ParamSlot params[] = ((ParamBinder)rows.get(rowIdx)).inputSlots;
            for (int paramIdx = 0; paramIdx < paramCount; paramIdx++)
            {
                ParamSlot param = params[paramIdx];
                int jdbcType = param.isNull() ? ColumnValue.TYPE_NULL : param.getType();
                switch (jdbcType)
                {
                default:
                    throw ctx.exceptions.buildStateException(7020, new String[] {
                        Integer.toString(jdbcType)
                    }, "HY000");

                // a null parameter is written as the NULL marker byte
                case ColumnValue.TYPE_NULL: 
                    writer.writeType(SOH_CHAR);
                    break;

                case ColumnValue.TYPE_SHORT:
                    writer.writeString(Short.toString(param.getShort(ctx.exceptions)));
                    break;

                case ColumnValue.TYPE_INT:
                    writer.writeString(Integer.toString(param.getInt(ctx.exceptions)));
                    break;

                case ColumnValue.TYPE_LONG:
                    writer.writeString(Long.toString(param.getLong(ctx.exceptions)));
                    break;

                case ColumnValue.TYPE_FLOAT:
                    writer.writeString(Float.toString(param.getFloat(ctx.exceptions)));
                    break;

                case ColumnValue.TYPE_DOUBLE:
                    writer.writeString(Double.toString(param.getDouble(ctx.exceptions)));
                    break;

                case ColumnValue.TYPE_DECIMAL:
                    writer.writeString(param.getBigDecimal(ctx.exceptions).toPlainString());
                    break;

                case ColumnValue.TYPE_BOOLEAN:
                    writer.writeType(param.getBoolean(ctx.exceptions) ? (byte)49 : (byte)48);
                    break;

                case ColumnValue.TYPE_BYTES:
                    writer.writeArray(param.getBytes(0x7fffffff, ctx.exceptions));
                    break;

                case ColumnValue.TYPE_STRING:
                    writer.writeCString(param.getString(0x3fffffff, ctx.exceptions));
                    break;

                case ColumnValue.TYPE_CHAR_STREAM:
                    try
                    {
                        writer.writeReader(param.getCharacterStream(0x7fffffff, ctx.connection, ctx.exceptions));
                    }
                    catch (IOException e)
                    {
                        throw ctx.exceptions.buildChainedException(7019, new String[0], "HY000", 0, e);
                    }
                    break;

                case ColumnValue.TYPE_DATE:
                    writer.writeString(dateFormat.format(param.getDate(ctx.exceptions)));
                    break;

                case ColumnValue.TYPE_TIME:
                    writer.writeString(timeFormat.format(param.getTime(ctx.exceptions)));
                    break;

                case ColumnValue.TYPE_TIMESTAMP:
                    writer.writeString(new String(timestampBuf, 0, formatTimestamp(param.getDateTimeValue(ctx.exceptions), timestampBuf)));
                    break;
                }
                writer.writeByte(paramIdx + 1 < paramCount ? UNIT_SEPARATOR : NEWLINE);
            }

        }

    }

    public static int formatTimestamp(DateTimeValue val, char buf[])
    {
        int pos = 0;
        pos = writeDigits(buf, pos, val.getYear(), 4, false);
        buf[pos++] = '-';
        pos = writeDigits(buf, pos, val.getMonth() + 1, 2, false);
        buf[pos++] = '-';
        pos = writeDigits(buf, pos, val.getDay(), 2, false);
        buf[pos++] = ' ';
        pos = writeDigits(buf, pos, val.getHour(), 2, false);
        buf[pos++] = ':';
        pos = writeDigits(buf, pos, val.getMinute(), 2, false);
        buf[pos++] = ':';
        pos = writeDigits(buf, pos, val.getSecond(), 2, false);
        if (val.getNanos() > 0)
        {
            buf[pos++] = '.';
            pos = writeDigits(buf, pos, val.getNanos(), 9, true);
        }
        return pos;
    }

    static int writeDigits(char buf[], int pos, int value, int digits, boolean clip)
    {
        int remaining = digits;
        for (int v = value; v > 0 && remaining > 0; v /= 10)
            buf[pos + --remaining] = (char)(48 + v % 10);

        for (; remaining > 0; buf[pos + --remaining] = '0');
        // when clip is set, trailing zeros are dropped (at least one digit is kept)
        while (clip && remaining < digits - 1 && buf[pos + (digits - 1)] == '0')
            digits--;
        return pos + digits;
    }
}
