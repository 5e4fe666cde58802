/*
 * Runs a batch of parameter sets as one COPY ... FROM STDIN in CSV form, using control bytes as
 * delimiter, quote and NULL marker so ordinary text needs no escaping. executeCopyIn builds and
 * sends the COPY command, waits for the server's CopyInResponse, then has writeBatch stream every
 * parameter set as one CSV line before sending CopyDone and reading the outcome. writeBatch picks
 * a text form for each parameter by its slot type; timestamps go through formatTimestamp and
 * writeDigits into a reused char buffer so all nine fraction digits are kept. Success yields an
 * update-count array, and a server error becomes a BatchUpdateException.
 */
package adobe.jdbc.postgresql.postcore.copy;

import adobe.jdbc.postgresql.base.BaseExceptions;
import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.DateTimeValue;
import adobe.jdbc.postgresql.base.ParamBinder;
import adobe.jdbc.postgresql.base.ParamSlot;
import adobe.jdbc.postgresql.base.ParsedQuery;
import adobe.jdbc.postgresql.postcore.MessageWriter;
import adobe.jdbc.postgresql.postcore.PostgresConnectionImpl;
import adobe.jdbc.postgresql.postcore.wire.FragmentWriter;
import adobe.jdbc.postgresql.postcore.wire.ProtocolReader;
import adobe.jdbc.postgresql.postcore.wire.ProtocolWriter;
import adobe.jdbc.postgresql.postcore.wire.WriteMode;
import adobe.jdbc.postgresql.util.ObjectVector;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

public class BatchCopy
{
    /**
     * These three bytes are written into the COPY options below and into every row written by
     * writeBatch, so both must agree.
     */
    public static final byte FIELD_DELIMITER = 0x1F;
    public static final byte QUOTE_CHAR = 0x7F;

    public static final byte NEWLINE = 0x0A;
    /**
     * A field consisting only of this byte is read by the server as SQL NULL, because the COPY
     * command names it as the NULL string.
     */
    public static final byte NULL_MARKER = 0x01;

    public static final String SQL_STATE_GENERAL = "HY000";

    public static final byte[] HEX_DIGITS_BYTES =
    {
        (byte) '0', (byte) '1', (byte) '2', (byte) '3',
        (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
        (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
    };

    public static final char[] HEX_DIGITS_CHARS =
    {
        '0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f',
    };

    private final PostgresConnectionImpl connection;

    public BatchCopy(PostgresConnectionImpl conn)
    {
        this.connection = conn;
    }

    /**
     * The table text comes from getValuesText and the column list from getColumnsText;
     * useNewModeOptions picks the parenthesized option syntax, which also declares UTF8 encoding,
     * over the older keyword form.
     */
    public int[] executeCopyIn(ProtocolReader protocolReader, ParsedQuery pParsedQuery, ObjectVector pCommands, boolean useNewModeOptions)
        throws SQLException
    {
        final StringBuilder copyQuery = new StringBuilder();
        final String columnsText = pParsedQuery.getColumnsText();

        copyQuery.append("COPY ").append(pParsedQuery.getValuesText());

        // "*" means all columns, so no list is added; columns "a,b" on table t give "COPY t (a,b)
        // FROM STDIN WITH ...".
        if (!"*".equals(columnsText))
        {
            copyQuery.append(" (").append(columnsText).append(')');

        }

        copyQuery.append(" FROM STDIN").append(" WITH ");

        if (useNewModeOptions)
        {
            copyQuery.append("(FORMAT CSV").
                append(",ENCODING 'UTF8'").
                append(",DELIMITER '").append((char) FIELD_DELIMITER).append('\'').
                append(",QUOTE '").append((char) QUOTE_CHAR).append('\'').
                append(",NULL '").append((char) NULL_MARKER).append("')");
        }
        else
        {
            copyQuery.append("CSV DELIMITER '").append((char) FIELD_DELIMITER).append("\' ").
                append("QUOTE '").append((char) QUOTE_CHAR).append("\' ").
                append("NULL '").append((char) NULL_MARKER).append('\'');
        }

        protocolReader
            .sendChar('Q') // Query
            .writeString(copyQuery.toString());
        protocolReader.beginStream();

        byte msg_type = protocolReader.receiveMessage();

        // A ParameterStatus message may arrive before the real reply; it is skipped and the next
        // message is read.
        if (msg_type == 'S')
        {
            protocolReader.skipMessage();
            protocolReader.endStream();
            msg_type = protocolReader.receiveMessage();
        }

        // BindComplete may be followed by a CommandComplete; both are consumed so that msg_type
        // ends up holding the CopyInResponse.
        if (msg_type == '2')
        {
            msg_type = protocolReader.readMessageType();
            if (msg_type == 'C')
            {
                protocolReader.readCommandStatus();
                msg_type = protocolReader.receiveMessage();
            }
        }

        // Discards the rest of the reply, including the column formats of a CopyInResponse.
        protocolReader.skipMessage();
        protocolReader.endStream();

        // Anything but CopyInResponse at this point means the server did not enter copy-in mode;
        // the unexpected type letter is put into error 7018.
        if (msg_type != 'G')
        {
            throw connection.exceptions.createException(7018,
                new String[]
                {
                    Character.toString((char) msg_type),
                },
                SQL_STATE_GENERAL, 0);
        }

        final FragmentWriter fragmentWriter = protocolReader.sendChar('d', WriteMode.PARALLEL, false);
        // The new-mode options declare UTF8, so rows go through a ProtocolWriter wrapper; the
        // older form writes straight into the fragment writer.
        if (useNewModeOptions)
        {
            writeBatch(new ProtocolWriter(fragmentWriter), connection, pCommands, pParsedQuery);
        }
        else
        {
            writeBatch(fragmentWriter, connection, pCommands, pParsedQuery);
        }
        protocolReader.beginStream();
        protocolReader.endStream();
        // CopyDone tells the server the data is complete so that it commits the rows or reports an
        // error.
        protocolReader.sendChar('c');
        protocolReader.beginStream();
        SQLException exception = null;
        try
        {
            // readMessageType reads an error itself (and the ReadyForQuery after it) and throws it.
            msg_type = protocolReader.readMessageType();
        }
        catch (SQLException e)
        {
            exception = e;
        }

        // An error reply is kept rather than thrown at once, so the batch exception below can
        // carry its message and SQL state.
        if (msg_type == 'E')
        {
            exception = protocolReader.readError();
        }
        else if (msg_type == 'N')
        {
            protocolReader.readNotice();
        }
        else if (msg_type == 'C')
        {
            protocolReader.readCommandStatus();
            msg_type = protocolReader.receiveMessage();
        }

        // On success only element 0 holds the row count and the rest stay 0, so three commands
        // give {3, 0, 0}.
        final int[] updateCount = new int[pCommands.size()];
        if (exception == null)
        {
            updateCount[0] = pCommands.size();
            if (msg_type == 'Z')
            {
                // Ready for query
                protocolReader.readReadyIdle();
            }
            return updateCount;
        }
        else
        {
            // On failure every count stays 0, matching the server discarding every row of the
            // COPY.
            throw new BatchUpdateException(exception.getMessage() + " " + "The entire batch operation was rolled back.",
                exception.getSQLState(),
                exception.getErrorCode(),
                updateCount);
        }
    }

    /**
     * Each element of pCommands is a ParamBinder whose first getParameterCount slots become one
     * CSV line; fields are separated by FIELD_DELIMITER and the line ends with NEWLINE. Two
     * commands with three parameters each produce "a,b,c\n" twice, with 0x1F standing for each
     * comma.
     */
    public static void writeBatch(MessageWriter pWriter, PostgresConnectionImpl pConnection, ObjectVector pCommands, ParsedQuery pParsedQuery)
        throws SQLException
    {
        // Dates and times are formatted in the JVM default time zone; the formatters are local to
        // this call and reused for every row.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        // The longest timestamp text, "yyyy-MM-dd HH:mm:ss.nnnnnnnnn", is 29 characters, so 30
        // always fits a four-digit year.
        final char[] datetimeBuffer = new char[30];

        final int nOperations = pCommands.size();
        final int nParameters = pParsedQuery.getParameterCount();

        for (int iCommand = 0; iCommand < nOperations; iCommand++)
        {
            final ParamBinder currentParamBinder = (ParamBinder) pCommands.get(iCommand);
            final ParamSlot[] paramSlots = currentParamBinder.inputSlots;

            for (int iSlot = 0; iSlot < nParameters; iSlot++)
            {
                final ParamSlot paramSlot = paramSlots[iSlot];
                final int paramType = paramSlot.isNull() ? ColumnValue.TYPE_NULL : paramSlot.getType();

                switch (paramType)
                {
                    case ColumnValue.TYPE_NULL:
                        // A NULL is written as the bare marker byte, with no quoting, so the
                        // server reads it as NULL.
                        pWriter.writeType(NULL_MARKER);
                        break;
                    case ColumnValue.TYPE_BYTES:
                        pWriter.writeArray(
                            paramSlot.getBytes(Integer.MAX_VALUE, pConnection.exceptions));
                        break;
                    case ColumnValue.TYPE_SHORT:
                        pWriter.writeString(
                            Short.toString(
                                paramSlot.getShort(pConnection.exceptions)));
                        break;
                    case ColumnValue.TYPE_INT:
                        pWriter.writeString(
                            Integer.toString(
                                paramSlot.getInt(pConnection.exceptions)));
                        break;
                    case ColumnValue.TYPE_LONG:
                        pWriter.writeString(
                            Long.toString(
                                paramSlot.getLong(pConnection.exceptions)));
                        break;
                    case ColumnValue.TYPE_FLOAT:
                        pWriter.writeString(
                            Float.toString(
                                paramSlot.getFloat(pConnection.exceptions)));
                        break;
                    case ColumnValue.TYPE_DOUBLE:
                        pWriter.writeString(
                            Double.toString(
                                paramSlot.getDouble(pConnection.exceptions)));
                        break;
                    case ColumnValue.TYPE_DECIMAL:
                        pWriter.writeString(
                            paramSlot.getBigDecimal(pConnection.exceptions).toPlainString());
                        break;
                    case ColumnValue.TYPE_BOOLEAN:
                        // Booleans become '1' or '0', which the server accepts as boolean input.
                        pWriter.writeType(
                            paramSlot.getBoolean(pConnection.exceptions)
                                ? (byte) '1' : (byte) '0');
                        break;
                    case ColumnValue.TYPE_STRING:
                        // The string length is capped at 1073741823 characters (2^30 - 1).
                        pWriter.writeCString(
                            paramSlot.getString(1073741823, pConnection.exceptions));
                        break;
                    case ColumnValue.TYPE_DATE:
                        pWriter.writeString(
                            dateFormat.format(
                                paramSlot.getDate(pConnection.exceptions)));
                        break;
                    case ColumnValue.TYPE_TIME:
                        pWriter.writeString(
                            timeFormat.format(
                                paramSlot.getTime(pConnection.exceptions)));
                        break;
                    case ColumnValue.TYPE_TIMESTAMP:
                        // formatTimestamp returns the number of characters it filled, and only
                        // that prefix of the shared buffer is written.
                        pWriter.writeString(
                            new String(datetimeBuffer, 0,
                                formatTimestamp(paramSlot, datetimeBuffer, pConnection.exceptions)));
                        break;
                    case ColumnValue.TYPE_CHAR_STREAM:
                        try
                        {
                            pWriter.writeReader(
                                paramSlot.getCharacterStream(Integer.MAX_VALUE, pConnection.connection, pConnection.exceptions));
                        }
                        catch (IOException e)
                        {
                            // A read failure on the character stream is reported as error 7019
                            // with the IOException as cause.
                            throw pConnection.exceptions.createException(7019,
                                new String[]
                                {
                                }, SQL_STATE_GENERAL, 0, e);
                        }
                        break;
                    default:
                        // A slot type with no text form here fails the whole batch with error
                        // 7020, which names the numeric type.
                        throw pConnection.exceptions.createException(7020,
                            new String[]
                            {
                                Integer.toString(paramType),
                            }, SQL_STATE_GENERAL);
                }

                if (iSlot + 1 < nParameters)
                {
                    pWriter.writeByte(FIELD_DELIMITER);
                }
                else
                {
                    pWriter.writeByte(NEWLINE);
                }
            }
        }
    }

    /**
     * Builds "yyyy-MM-dd HH:mm:ss" in the buffer; getMonth is 0-based, hence the +1. A fraction is
     * added only when nanos is positive and is always nine digits, so 5000000 nanos give
     * ".005000000".
     */
    private static int formatTimestamp(ParamSlot pParamSlot, char[] buffer, BaseExceptions exceptions)
        throws SQLException
    {
        int offset = 0;
        final DateTimeValue value = pParamSlot.getDateTimeValue(exceptions);
        offset = writeDigits(buffer, offset, value.getYear(), 4, false);
        buffer[offset++] = '-';
        offset = writeDigits(buffer, offset, value.getMonth()+1, 2, false);
        buffer[offset++] = '-';
        offset = writeDigits(buffer, offset, value.getDay(), 2, false);
        buffer[offset++] = ' ';
        offset = writeDigits(buffer, offset, value.getHour(), 2, false);
        buffer[offset++] = ':';
        offset = writeDigits(buffer, offset, value.getMinute(), 2, false);
        buffer[offset++] = ':';
        offset = writeDigits(buffer, offset, value.getSecond(), 2, false);
        if (value.getNanos() > 0)
        {
            buffer[offset++] = '.';
            offset = writeDigits(buffer, offset, value.getNanos(), 9, false);
        }
        return offset;
    }

/**
 * Writes a number padded to a certain length.
 */
    static int writeDigits(char[] buffer, int offset, int number, int length,
                           boolean clip)   // returns final offset of written part
    {
        int fill = length;

        for ( ; number > 0; number /= 10)
            buffer[offset + --fill] = (char) ('0' + number % 10);

        while (!clip  &&  fill > 0)     // if not clipping, fill the rest with zeroes
            buffer[offset + --fill] = '0';

        int actualLength = length;  // compute actual length, assuming no fill:

        while (clip && actualLength > fill && actualLength > 1 && buffer[offset + actualLength - 1] == '0')
            actualLength--;

        return (actualLength > fill ? offset + actualLength : offset);
    }

} // end class BatchCopy
