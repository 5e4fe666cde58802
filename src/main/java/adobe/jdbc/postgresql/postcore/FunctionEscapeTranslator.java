/*
 * Translates escape-syntax nodes into PostgreSQL SQL text. Scalar function escapes become native
 * functions, casts or EXTRACT expressions, date and time escapes become typed literals, and
 * procedure escapes become either a SELECT * FROM call or a CALL statement. Every format method
 * clears and fills the builder from takeBuffer and returns its toString, so each result must be
 * taken as a String before the next call. Connection state picks several forms: version and flags
 * for the hyperbolic functions, a Redshift flag for TIMESTAMPADD, and a connection property for
 * procedures. Forms rejected here throw the SQLException built for code 7003.
 */
package adobe.jdbc.postgresql.postcore;

import adobe.jdbc.postgresql.base.DateTimeText;
import adobe.jdbc.postgresql.base.EscapeProcessor;
import adobe.jdbc.postgresql.base.FunctionEscape;
import adobe.jdbc.postgresql.base.RawEscape;

import java.sql.SQLException;

public class FunctionEscapeTranslator extends EscapeProcessor {
    private static String footprint = "$Revision$";

    /**
     * Scratch builder that takeBuffer sets on first use and clears on later uses. With a statement
     * attached it is the connection's shared builder, so only the returned String should be kept,
     * never the builder itself.
     */
    StringBuilder buffer;

    /**
     * Returns an empty builder. On first use it is a fresh builder with capacity 1024 when no
     * statement is attached, and the connection's shared builder otherwise. On later calls the
     * held builder is emptied with setLength(0), which keeps its grown capacity for reuse.
     */
    private StringBuilder takeBuffer() {
        if (buffer == null) {
            if (expression == null) {
                buffer = new StringBuilder(1024);
            } else {
                buffer = ((PostgresConnectionImpl) expression.connection).getSharedBuilder();
            }
        } else {
            buffer.setLength(0);
        }
        return buffer;
    }

    /**
     * Returns 1 for node types 8208 and 8212 and 2 for every other type, including types not
     * listed; each grouped case gives the same value as the default.
     */
    @Override
    public int getFlagCount(int type) {
        switch (type) {
            case 8193:
            case 8194:
            case 8196:
                return 2;
            case 8200:
                return 2;
            case 8208:
                return 1;
            case 8209:
            case 8210:
                return 2;
            case 8212:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Chooses the procedure form from the CALLESCAPEBEHAVIOR connection property, compared
     * case-insensitively. SELECT or CALL forces that form. Any other value falls back to the node
     * type: 8209 gives a CALL statement and every other type gives the SELECT * FROM form. The
     * property is read on each call and equalsIgnoreCase is called on it directly, so it must be
     * present.
     */
    @Override
    public String formatRawEscape(RawEscape escape) {
        String behavior = expression.connection.connectionProperties.getProperty("CALLESCAPEBEHAVIOR");

        if (behavior.equalsIgnoreCase("SELECT"))
            return buildSelectCall(escape);

        if (behavior.equalsIgnoreCase("CALL"))
            return buildCallStatement(escape);

        if (escape.getNodeType() == 8209)
            return buildCallStatement(escape);

        return buildSelectCall(escape);
    }

    /**
     * Maps the function type to PostgreSQL text, copying parameter texts as given with 1-based
     * indexes. A type with no case leaves the builder empty, so the result is an empty string.
     * Types 26 and 60, the seeded form of 51, the hyperbolic cases without standardForm, unknown
     * CONVERT targets and a WEEK difference throw exception 7003 naming the rejected form.
     */
    @Override
    public String formatFunctionEscape(FunctionEscape function) throws SQLException {
        // True only when the connection's majorVersion is at least 12 and isStandardPostgres is
        // set; only the ATANH, COSH, SINH and TANH cases check it.
        boolean standardForm = ((PostgresConnectionImpl) expression.connection).majorVersion >= 12
                && ((PostgresConnectionImpl) expression.connection).isStandardPostgres;
        StringBuilder builder = takeBuffer();
        switch (function.getFunctionType()) {
            case 0:
                builder.append("ABS(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 1:
                builder.append("ACOS(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 2:
                builder.append("ASCII(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 3:
                builder.append("ASIN(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 4:
                builder.append("ATAN(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 5:
                builder.append("ATAN2(");
                builder.append(function.getParameterText(1));
                builder.append(',');
                builder.append(function.getParameterText(2));
                builder.append(')');
                break;

            case 72:
                if (!standardForm) {
                    throw exceptions.createException(7003,
                            new String[] { "ATANH(exp)" });
                }
                builder.append("ATANH(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 6:
                builder.append("BIT_LENGTH(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 7:
                builder.append("CEILING(");
                builder.append(function.getParameterText(1));
                // The cast makes the result INTEGER; for 2.1 this gives 3.
                builder.append(")::INTEGER");
                break;

            case 8:
                builder.append("CHR(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 9:
            case 10:
                builder.append("CHAR_LENGTH(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 11:
                // The concatenation is parenthesised so the || operator stays one term when the
                // escape sits inside a larger expression.
                builder.append("(");
                builder.append(function.getParameterText(1));
                builder.append("||");
                builder.append(function.getParameterText(2));
                builder.append(')');
                break;

            case 12: {
                // The target type is upper-cased before matching, so the test is case-insensitive.
                // For example sql_decimal becomes SQL_DECIMAL, then DECIMAL, and the output is
                // value::NUMERIC.
                String typeName = function.getParameterText(2).toString().toUpperCase();
                String plainName;

                // Strip SQL_ prefix if present
                if (typeName.startsWith("SQL_")) {
                    plainName = typeName.substring(4);
                } else {
                    plainName = typeName;
                }

                String pgType = null;
                if (plainName.equals("BIGINT")) {
                    pgType = "BIGINT";
                } else if (plainName.equals("BIT")) {
                    pgType = "BIT";
                } else if (plainName.equals("CHAR")) {
                    pgType = "CHARACTER";
                } else if (plainName.equals("DECIMAL")) {
                    pgType = "NUMERIC";
                } else if (plainName.equals("DOUBLE")) {
                    pgType = "DOUBLE PRECISION";
                } else if (plainName.equals("INTEGER")) {
                    pgType = "INTEGER";
                } else if (plainName.equals("LONGVARCHAR")) {
                    pgType = "TEXT";
                } else if (plainName.equals("NUMERIC")) {
                    pgType = "NUMERIC";
                } else if (plainName.equals("REAL")) {
                    pgType = "REAL";
                } else if (plainName.equals("SMALLINT")) {
                    pgType = "SMALLINT";
                } else if (plainName.equals("DATE")) {
                    pgType = "DATE";
                } else if (plainName.equals("TIME")) {
                    pgType = "TIME";
                } else if (plainName.equals("TIMESTAMP")) {
                    pgType = "TIMESTAMP";
                } else if (plainName.equals("VARBINARY")) {
                    pgType = "BYTEA";
                } else if (plainName.equals("VARCHAR")) {
                    pgType = "VARCHAR";
                }

                // A name not in the table above, such as SQL_WVARCHAR, is rejected with the
                // upper-cased name in the message.
                if (pgType == null) {
                    throw exceptions.createException(7003,
                            new String[] { "CONVERT(value_exp, " + typeName + ")" });
                }

                builder.append(function.getParameterText(1));
                builder.append("::");
                builder.append(pgType);
                break;
            }

            case 13:
                builder.append("COS(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 73:
                if (!standardForm) {
                    throw exceptions.createException(7003,
                            new String[] { "COSH(exp)" });
                }
                builder.append("COSH(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 14:
                builder.append("COT(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            // Types 15 and 16 both emit CURRENT_DATE. Types 17 and 19 both emit LOCALTIME, and 18
            // and 44 both emit LOCALTIMESTAMP.
            case 15:
                builder.append("CURRENT_DATE");
                break;

            case 16:
                builder.append("CURRENT_DATE");
                break;

            case 17:
                builder.append("LOCALTIME");
                break;

            case 18:
                builder.append("LOCALTIMESTAMP");
                break;

            case 19:
                builder.append("LOCALTIME");
                break;

            case 20:
                builder.append("CURRENT_DATABASE()");
                break;

            case 21:
                // Types 21 and 43 share the TO_CHAR helper, which appends into and returns the
                // same builder.
                builder = appendDayOrMonthName(builder, 21, function);
                break;

            case 22:
                builder.append("EXTRACT(DAY FROM ");
                builder.append(function.getParameterText(1));
                builder.append(")");
                break;

            case 23:
                builder.append("EXTRACT(DOW FROM ");
                builder.append(function.getParameterText(1));
                // EXTRACT(DOW) counts from 0, so shift the result by one
                builder.append(")+1");
                break;

            case 24:
                builder.append("EXTRACT(DOY FROM ");
                builder.append(function.getParameterText(1));
                builder.append(")");
                break;

            case 25:
                builder.append("DEGREES(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 26:
                throw exceptions.createException(7003, new String[] { "DIFFERENCE(expr1, expr2)" });

            case 27:
                builder.append("EXP(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 28:
                // Parameter 1 is emitted as the entire EXTRACT argument, so its text must already
                // hold the field and the source together.
                builder.append("EXTRACT(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 29:
                builder.append("FLOOR(");
                builder.append(function.getParameterText(1));
                // The cast makes the result INTEGER; -2.5 gives -3.
                builder.append(")::INTEGER");
                break;

            case 30:
                builder.append("EXTRACT(HOUR FROM ");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 31:
                // Yields parameter 1 unless it is NULL, and then parameter 2.
                builder.append("COALESCE(");
                builder.append(function.getParameterText(1));
                builder.append(',');
                builder.append(function.getParameterText(2));
                builder.append(')');
                break;

            case 32:
                // Parameters arrive as source, start, length, replacement and are reordered into
                // OVERLAY's PLACING/FROM/FOR syntax. For ('abcdef', 2, 3, 'XY') the three
                // characters from position 2 are replaced, giving 'aXYef'.
                builder.append("OVERLAY(");
                builder.append(function.getParameterText(1));
                builder.append(" PLACING ");
                builder.append(function.getParameterText(4));
                builder.append(" FROM ");
                builder.append(function.getParameterText(2));
                builder.append(" FOR ");
                builder.append(function.getParameterText(3));
                builder.append(')');
                break;

            case 33:
                builder.append("LOWER(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 34:
                // SUBSTRING with only FOR takes the leftmost n characters; for ('hello', 2) it
                // yields 'he'.
                builder.append("SUBSTRING(");
                builder.append(function.getParameterText(1));
                builder.append(" FOR ");
                builder.append(function.getParameterText(2));
                builder.append(')');
                break;

            case 35:
                // length of the string without trailing spaces
                builder.append("LENGTH(RTRIM(");
                builder.append(function.getParameterText(1));
                builder.append("))");
                break;

            case 36: {
                builder.append("POSITION(");
                builder.append(function.getParameterText(1));
                builder.append(" IN ");
                StringBuilder third = function.getParameterText(3);
                if (third == null) {
                    builder.append(function.getParameterText(2));
                    builder.append(')');
                } else { // support third param by substring expression; no match stays 0
                    // With a start position, the search runs on SUBSTRING(s FROM n) and a hit is
                    // shifted back with p-1+n. For 'c' in 'abcabc' from 4, the substring 'cabc'
                    // gives p = 1, so the result is 1-1+4 = 4. Inserting the prefix at index 0
                    // works because the builder holds only this escape's text. The start
                    // expression is appended twice, so it is evaluated twice.
                    builder.insert(0, "(SELECT CASE p WHEN 0 THEN 0 ELSE p-1+n END FROM (VALUES (");
                    builder.append(" SUBSTRING(");
                    builder.append(function.getParameterText(2));
                    builder.append(" FROM ");
                    builder.append(third);
                    builder.append(")), ");
                    builder.append(third);
                    builder.append(")) v(p, n))");
                }

                break;
            }

            case 37:
                builder.append("LN(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 38:
                builder.append("LOG(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 39:
                builder.append("LTRIM(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 40:
                builder.append("EXTRACT(MINUTE FROM ");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 41:
                builder.append("MOD(");
                builder.append(function.getParameterText(1));
                builder.append(',');
                builder.append(function.getParameterText(2));
                builder.append(')');
                break;

            case 42:
                builder.append("EXTRACT(MONTH FROM ");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 43:
                builder = appendDayOrMonthName(builder, 43, function);
                break;

            case 44:
                builder.append("LOCALTIMESTAMP");
                break;

            case 45:
                builder.append("OCTET_LENGTH(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 46:
                builder.append("PI()");
                break;

            case 47:
                // Parameter 1 is emitted as the whole POSITION argument, so its text must already
                // contain both the search text and the IN source.
                builder.append("POSITION(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 48:
                builder.append("POWER(");
                builder.append(function.getParameterText(1));
                builder.append(',');
                builder.append(function.getParameterText(2));
                builder.append(')');
                break;

            case 49:
                builder.append("EXTRACT(QUARTER FROM ");
                builder.append(function.getParameterText(1));
                builder.append(")");
                break;

            case 50:
                builder.append("RADIANS(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 51:
                // Only the unseeded form is supported. A null first parameter means no seed was
                // given, and RANDOM() is emitted.
                if (function.getParameterText(1) == null) {
                    builder.append("RANDOM()");
                } else {
                    throw exceptions.createException(7003, new String[] { "RAND(seed)" });
                }
                break;

            case 52:
                builder.append("REPEAT(");
                builder.append(function.getParameterText(1));
                builder.append(',');
                builder.append(function.getParameterText(2));
                builder.append(')');
                break;

            case 53:
                builder.append("REPLACE(");
                builder.append(function.getParameterText(1));
                builder.append(',');
                builder.append(function.getParameterText(2));
                builder.append(',');
                builder.append(function.getParameterText(3));
                builder.append(')');
                break;

            case 54: {
                // Takes the last n characters by starting at LENGTH(s)-n+1. For ('hello', 3) the
                // start is 5-3+1 = 3 FOR 3, giving 'llo'. The string text appears twice in the
                // output, so it is evaluated twice.
                String stringText = function.getParameterText(1).toString();
                String numberText = function.getParameterText(2).toString();
                builder.append("SUBSTRING(");
                builder.append(stringText);
                builder.append(" FROM (LENGTH(");
                builder.append(stringText);
                builder.append(")-");
                builder.append(numberText);
                builder.append("+1) FOR ");
                builder.append(function.getParameterText(2));
                builder.append(")");
            }
                break;

            case 55:
                builder.append("ROUND(");
                builder.append(function.getParameterText(1));
                builder.append(',');
                builder.append(function.getParameterText(2));
                builder.append(')');
                break;

            case 56:
                builder.append("RTRIM(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 57:
                builder.append("EXTRACT(SECOND FROM ");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 58:
                builder.append("SIGN(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 59:
                builder.append("SIN(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 74:
                if (!standardForm) {
                    throw exceptions.createException(7003,
                            new String[] { "SINH(exp)" });
                }
                builder.append("SINH(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 60:
                throw exceptions.createException(7003,
                        new String[] { "SOUNDEX(exp)" });

            case 61:
                // Builds a string of n blanks; for 3 it yields three spaces.
                builder.append("REPEAT(' ',");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 62:
                builder.append("SQRT(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 63:

                // JDBC-style SUBSTRING.
                builder.append("SUBSTR(");
                builder.append(function.getParameterText(1));
                builder.append(',');
                builder.append(function.getParameterText(2));
                builder.append(',');
                builder.append(function.getParameterText(3));
                builder.append(')');
                break;

            case 64:
                builder.append("TAN(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 75:
                if (!standardForm) {
                    throw exceptions.createException(7003,
                            new String[] { "TANH(exp)" });
                }
                builder.append("TANH(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 65:
            case 66: {
                String intervalText = function.getParameterText(1).toString();
                String intervalType;

                // The interval name loses its first eight characters, the SQL_TSI_ prefix, so
                // SQL_TSI_HOUR becomes HOUR. SQL_TSI_FRAC_SECOND is matched first and becomes
                // MICROSECONDS rather than FRAC_SECOND.
                if (intervalText.equals("SQL_TSI_FRAC_SECOND")) {
                    intervalType = "MICROSECONDS";
                } else {
                    intervalType = intervalText.substring(8);
                }
                if (function.getFunctionType() == 65) { // TIMESTAMPADD
                    // On Redshift the DATEADD form, such as DATEADD( HOUR, 2, ts), is emitted and
                    // the break leaves the case before the generic form.
                    if (((PostgresConnectionImpl) expression.connection).isRedshift) {
                        builder.append("DATEADD( ").append(intervalType).append(", ").append(function.getParameterText(2))
                                .append(", ").append(function.getParameterText(3)).append(")");
                        break;
                    }

                    // Elsewhere the count is concatenated with the unit name and cast to an
                    // interval, then added to the timestamp: 2 and HOUR give (CAST(2 || ' HOUR' as
                    // interval)+ts). For MICROSECONDS the count is first wrapped and divided by
                    // 1000.
                    builder.append(intervalType.equals("MICROSECONDS") ? "(CAST(((" : "(CAST(")
                            .append(function.getParameterText(2))
                            .append(intervalType.equals("MICROSECONDS") ? ")/1000) || ' " : " || ' ").append(intervalType)
                            .append("' as interval)+")
                            .append(function.getParameterText(3)).append(')');
                } else { // TIMESTAMPDIFF

                    // Each helper emits the negation of parameter 2 minus parameter 3, which is
                    // the span from the first timestamp to the second. An interval name that
                    // matches none of these branches and is not WEEK appends nothing, so the
                    // result is an empty string.
                    if (intervalType.equals("YEAR")) {
                        appendYearDiff(builder, function);
                    } else if (intervalType.equals("QUARTER")) {
                        appendQuarterDiff(builder, function);
                    } else if (intervalType.equals("MONTH")) {
                        appendMonthDiff(builder, function);
                    } else if (intervalType.equals("SECOND")) {
                        appendSecondDiff(builder, function);
                    } else if (intervalType.equals("MICROSECONDS")) {
                        appendMicrosecondsDiff(builder, function);
                    } else if (intervalType.equals("MINUTE")) {
                        appendMinuteDiff(builder, function);
                    } else if (intervalType.equals("HOUR")) {
                        appendHourDiff(builder, function);
                    } else if (intervalType.equals("DAY")) {
                        appendDayDiff(builder, function);
                    } else if (intervalType.equals("WEEK")) {
                        throw exceptions.createException(7003,
                                new String[] { "TIMESTAMPDIFF(SQL_TSI_WEEK, TS1, TS2)" });
                    }
                }
                break;
            }

            case 67:
                builder.append("TRUNC(");
                builder.append(function.getParameterText(1));
                builder.append(',');
                builder.append(function.getParameterText(2));
                builder.append(')');
                break;

            case 68:
                builder.append("UPPER(");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 69:
                builder.append("USER");
                break;

            case 70:
                builder.append("EXTRACT(WEEK FROM ");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

            case 71:
                builder.append("EXTRACT(YEAR FROM ");
                builder.append(function.getParameterText(1));
                builder.append(')');
                break;

        }

        return builder.toString();
    }

    /**
     * Emits parameter 3 minus parameter 2 in epoch seconds, scaled by 1000000000, with .3 added
     * before the BIGINT cast.
     */
    protected void appendMicrosecondsDiff(StringBuilder builder, FunctionEscape function) {
        builder.append("-(((EXTRACT (EPOCH FROM ");
        builder.append(function.getParameterText(2));
        builder.append("::TIMESTAMP) - EXTRACT (EPOCH FROM ");
        builder.append(function.getParameterText(3));
        builder.append("::TIMESTAMP))*1000000000 + .3)::BIGINT) ");
    }

    /**
     * Counts day boundaries crossed rather than elapsed 24-hour spans, because each epoch is
     * floored to whole days before subtracting. From 23:00 on one day to 01:00 the next, the
     * floored values differ by 1, so the result is 1 after only two hours.
     */
    protected void appendDayDiff(StringBuilder builder, FunctionEscape function) {
        builder.append("-((FLOOR(EXTRACT (EPOCH FROM ");
        builder.append(function.getParameterText(2));
        builder.append("::TIMESTAMP) / 86400) - FLOOR(EXTRACT (EPOCH FROM ");
        builder.append(function.getParameterText(3));
        builder.append("::TIMESTAMP) / 86400))::INTEGER) ");
    }

    /**
     * Same scheme as appendDayDiff with 3600-second buckets, so 10:59 to 11:01 counts as 1.
     */
    protected void appendHourDiff(StringBuilder builder, FunctionEscape function) {
        builder.append("-((FLOOR(EXTRACT (EPOCH FROM ");
        builder.append(function.getParameterText(2));
        builder.append("::TIMESTAMP) / 3600) - FLOOR(EXTRACT (EPOCH FROM ");
        builder.append(function.getParameterText(3));
        builder.append("::TIMESTAMP) / 3600))::INTEGER) ");
    }

    /**
     * Same scheme with 60-second buckets, so 10:00:59 to 10:01:00 counts as 1.
     */
    protected void appendMinuteDiff(StringBuilder builder, FunctionEscape function) {
        builder.append("-((FLOOR(EXTRACT (EPOCH FROM ");
        builder.append(function.getParameterText(2));
        builder.append("::TIMESTAMP) / 60) - FLOOR(EXTRACT (EPOCH FROM ");
        builder.append(function.getParameterText(3));
        builder.append("::TIMESTAMP) / 60))::INTEGER) ");
    }

    /**
     * Divides the elapsed seconds by 86400*30*3, a 90-day quarter, with no integer cast, so the
     * result can be fractional: timestamps 135 days apart give 1.5.
     */
    protected void appendQuarterDiff(StringBuilder builder, FunctionEscape function) {
        builder.append("-(EXTRACT(EPOCH FROM (");
        builder.append(function.getParameterText(2));
        builder.append("::TIMESTAMP - ");
        builder.append(function.getParameterText(3));
        builder.append("::TIMESTAMP))/(86400*30*3)) ");
    }

    /**
     * Compares calendar year and month only and ignores days. From month 11 of one year to month 1
     * of the next, the result is -((-1)*12 + 11 - 1) = 2.
     */
    protected void appendMonthDiff(StringBuilder builder, FunctionEscape function) {
        builder.append("-(((EXTRACT(YEAR FROM ");
        builder.append(function.getParameterText(2));
        builder.append("::TIMESTAMP) - EXTRACT(YEAR FROM ");
        builder.append(function.getParameterText(3));
        builder.append("::TIMESTAMP))*12 + EXTRACT(MONTH FROM ");
        builder.append(function.getParameterText(2));
        builder.append("::TIMESTAMP) - EXTRACT(MONTH FROM ");
        builder.append(function.getParameterText(3));
        builder.append("::TIMESTAMP))::INTEGER) ");
    }

    /**
     * Both epochs are floored to whole seconds before subtracting, so fractional seconds do not
     * change the count.
     */
    protected void appendSecondDiff(StringBuilder builder, FunctionEscape function) {
        builder.append("-((FLOOR(EXTRACT (EPOCH FROM ");
        builder.append(function.getParameterText(2));
        builder.append("::TIMESTAMP)) - FLOOR(EXTRACT (EPOCH FROM ");
        builder.append(function.getParameterText(3));
        builder.append("::TIMESTAMP)))::BIGINT) ");
    }

    /**
     * Compares year numbers only, so from the last day of one year to the first day of the next
     * the result is 1.
     */
    protected void appendYearDiff(StringBuilder builder, FunctionEscape function) {
        builder.append("-((EXTRACT(YEAR FROM ");
        builder.append(function.getParameterText(2));
        builder.append("::Timestamp) - EXTRACT(YEAR FROM ");
        builder.append(function.getParameterText(3));
        builder.append("::Timestamp))::INTEGER) ");
    }

    /**
     * Emits RTRIM(TO_CHAR(value::DATE,'Month' or 'Day')). TO_CHAR pads these names to a fixed
     * width, and RTRIM removes the padding.
     */
    protected StringBuilder appendDayOrMonthName(StringBuilder builder, int functionType, FunctionEscape function) {
        builder.append("RTRIM(TO_CHAR(");
        builder.append(function.getParameterText(1));
        builder.append("::DATE");
        // 43 is the MONTHNAME function, anything else is DAYNAME
        builder.append(",'" + (functionType == 43 ? "Month" : "Day") + "'))");
        return builder;
    }

    @Override
    public String formatStringEscape(DateTimeText dateTime) {
        StringBuilder builder = takeBuffer();
        switch (dateTime.getNodeType()) {
            case 8194:
                builder.append("DATE '");
                break;

            case 8193:
                builder.append("TIME '");
                break;

            case 8196:
                builder.append("TIMESTAMP '");
                break;
        }

        builder.append(dateTime.getText());
        builder.append('\'');

        return builder.toString();
    }

    /**
     * Builds SELECT * FROM name(args) and, when a statement is attached, records the lower-cased
     * name as its cursorName and fills a per-parameter flag mask. For node type 8210 with
     * parameters ? and 5 on procedure f, the result is '? SELECT * FROM f(?,5)' and the flags are
     * false, false, true. With zero parameters the output is f().
     */
    protected String buildSelectCall(RawEscape escape) {
        StringBuilder builder = takeBuffer();
        int parameterCount = escape.getParameterCount();
        boolean[] literalFlags = null;

        if (expression != null) {
            String name = escape.getProcedureName().toString();
            // Unquoted names are lower-cased to match PostgreSQL's folding of unquoted
            // identifiers; a name starting with a double quote keeps its case.
            if (name.charAt(0) != '"')
                name = name.toLowerCase();
            ((ServerPreparedStatement) expression).cursorName = name;
            // The mask has one slot per parameter plus slot 0 for the return value.
            literalFlags = ((ServerPreparedStatement) expression).createColumnMask(parameterCount + 1);
            // For node type 8210 a '? ' placeholder for the return value is prepended,
            // hasReturnValue is set and slot 0 is false; otherwise slot 0 is true.
            if (escape.getNodeType() == 8210) {
                builder.append("? ");
                ((ServerPreparedStatement) expression).hasReturnValue = true;
                literalFlags[0] = false;
            } else {
                literalFlags[0] = true;
            }
        }
        builder.append("SELECT * FROM ");
        builder.append(escape.getProcedureName());
        builder.append('(');

        for (int i = 1; i <= parameterCount; ++i) {
            String s = escape.getParameterText(i).toString();

            if (literalFlags != null)
                literalFlags[i] = (s.charAt(0) != '?');

            builder.append(s);

            if (i != parameterCount)
                builder.append(',');
        }

        builder.append(")");

        return builder.toString();
    }

    /**
     * Emits CALL name(list) with the parameter list copied as one piece. Unlike buildSelectCall,
     * no cursor name or flag mask is set.
     */
    protected String buildCallStatement(RawEscape escape) {
        return takeBuffer().append("CALL ").append(escape.getProcedureName()).append("(").append(escape.getParameterList()).append(")").toString();
    }
}
