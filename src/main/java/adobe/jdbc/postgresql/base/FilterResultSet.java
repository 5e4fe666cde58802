/*
 * Filters the rows of an underlying cursor on the client side. nextRow keeps advancing rowCursor
 * until rowMatches accepts the current row. rowMatches takes each filter value from the ResultRow
 * given to setRowSource and checks it against that column's raw value. The static matchesFilter
 * compares by the filter's Java type: numbers and booleans by equality, and strings either exactly
 * or as a pattern with '%', '_' and '\' escapes. A String[] filter matches if any element equals
 * the value, ignoring case. setRowSource must be called before the first nextRow, because
 * rowMatches reads every filter from rowSource.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.UtilDebug;

import java.sql.SQLException;

public final class FilterResultSet extends BaseResultSet{
    private static String footprint = "$Revision$";

    ResultRow rowSource;
    boolean filterFlag = false;

	/**
	 * Supplies the filter count, values, column indexes and partial-match flags that rowMatches
	 * reads.
	 */
	public void setRowSource(ResultRow rs){
		rowSource = rs;
	}

    @Override
    public boolean nextRow(int move) throws SQLException {
        // The move argument is not used: every step is a plain rowCursor.next(0). Rows that fail
        // the filter are skipped, so one call may read many rows, and it returns false only when
        // the cursor runs out.
        while(true) {
            if(!rowCursor.next(0)) return false;
            if(rowMatches()) return true;
        }
    }

    private boolean rowMatches() throws SQLException {
        boolean match = true;
        int filterFields = rowSource.getFilterCount();
        // The loop also stops as soon as match turns false, so filters after the first failing one
        // are never evaluated.
        for(int match_index = 0;match_index < filterFields && match;match_index++) {
            Object keyValue = rowSource.getFilterValue(match_index);
            // A null filter value places no condition on its column; matchesFilter would also
            // accept it.
            if(keyValue != null) {
                int clientFieldIndex = rowSource.getColumnIndex(match_index);

                boolean partialMatch = rowSource.isPartialMatch(match_index);

                // here we need to use the row cursor so we get the raw data types for the match
                ColumnValue rawValue = rowCursor.getValue(clientFieldIndex, ColumnValue.rawTypeOf(fieldDescriptors.getField(clientFieldIndex).getType()));
                match = matchesFilter(rawValue, keyValue, partialMatch, exceptions);

            }
        }
        return match;
    }

    public static boolean matchesFilter(ColumnValue cv, Object keyValue, boolean partialMatch, BaseExceptions exceptions) {
        if(keyValue == null) {
            // not doing any filtering
            return true;
        }

        // A missing value or an SQL NULL never matches, whatever the filter type.
        if(cv == null) {
            return false;
        }

        if(cv.isNull()) {
            return false;
        }

        int s_ptr = 0;
        int p_ptr = 0;
        int backtrack_ptr = 0;
        int backtrack_pattern_ptr = -1;
        int wildcard_match_one = '_';
        int wildcard_match_many = '%';
        int escape_value = '\\';
        // Partial matching also turns on case sensitivity and keeps whitespace. An exact-mode
        // string is trimmed, and both sides are upper-cased before comparing.
        boolean case_sensitive = partialMatch;
        boolean preserve_whitespace = partialMatch;

        // short circuit if this is not the type where we have implemented
        // client side filtering;
        try {
            if(keyValue instanceof Integer) {
                int valueInt = cv.getInt(exceptions);
                return (((Integer)keyValue).intValue() == valueInt);
            } else if(keyValue instanceof Short) {
                short valueShort = cv.getShort(exceptions);
                return (((Short)keyValue).shortValue() == valueShort);
            } else if(keyValue instanceof Long) {
                long valueLong = cv.getLong(exceptions);
                return (((Long)keyValue).longValue() == valueLong);

            } else if(keyValue instanceof Boolean) {
                // partial matching does not apply to a boolean filter parameter
                boolean valueBoolean = cv.getBoolean(exceptions);

                return (((Boolean)keyValue).booleanValue() == valueBoolean);
            } else if(keyValue instanceof String) {
                String pattern = (String) keyValue;
                String source = cv.getString(-1, exceptions);

                // if the length of the string does not handle whitespace, then
                // we should trim the data, otherwise do not
                if(!preserve_whitespace)
                    source = source.trim();

                if(!case_sensitive) {
                    source = source.toUpperCase();
                    pattern = pattern.toUpperCase();
                }

                // Exact mode example: source " abc " with filter "ABC" becomes "ABC" against
                // "ABC", which matches.
                if(!partialMatch) {
                    return (source.compareTo(pattern) == 0);
                }

                int s_len = source.length();
                int p_len = pattern.length();

                // This is pattern matching. s_ptr and p_ptr walk the source and the pattern, and
                // the backtrack pointers record where the last '%' may resume. Trace of "a%c"
                // against "abbc": 'a' matches; '%' records backtrack_ptr=1 and
                // backtrack_pattern_ptr=2. 'c' fails against 'b' at 1 and again at 2, each time
                // retrying one character later. 'c' then matches at 3, the source ends with
                // p_ptr==p_len, and the result is true.
                while(s_ptr != s_len) {

                    // The pattern is used up but source characters remain. After a '%', the '%' is
                    // retried to absorb one more source character; otherwise the match fails.
                    if(p_ptr == p_len) {
                        if(backtrack_pattern_ptr != -1) {
                            backtrack_ptr++;
                            p_ptr = backtrack_pattern_ptr;
                            s_ptr = backtrack_ptr;
                        } else
                            return false;
                    } else if(pattern.charAt(p_ptr) == wildcard_match_many) {
                        // skip down past the wildcard character, and the optional
                        // match one characters.
                        while((p_ptr < p_len) && (pattern.charAt(p_ptr) == wildcard_match_many))
                            p_ptr++;

                        while((p_ptr < p_len) && (pattern.charAt(p_ptr) == wildcard_match_one)
                        && (s_ptr < s_len)) {
                            p_ptr++;
                            s_ptr++;
                        }

                        // a one match followed by a many match
                        // should be optimized to one
                        // or more match characters followed by a many

                        if((p_ptr < p_len) && (pattern.charAt(p_ptr) == wildcard_match_many))
                            continue;

                        // if the first "many" was at the end, we matched
                        // but if not, we need to record the backtracking pointer

                        if(p_ptr == p_len)
                            break;
                        else {
                            // Records a restart point: the source position just after what '%' and
                            // any following '_' consumed, and the first pattern character after
                            // them.
                            backtrack_ptr = s_ptr;
                            backtrack_pattern_ptr = p_ptr;
                        }
                    } else if(pattern.charAt(p_ptr) == wildcard_match_one) {
                        // '_' consumes exactly one source character, whatever it is.
                        p_ptr++;
                        s_ptr++;
                    } else if(pattern.charAt(p_ptr) == escape_value && ++p_ptr == p_len) {
                        // bad pattern
                        if(backtrack_pattern_ptr != -1) {
                            backtrack_ptr++;
                            p_ptr = backtrack_pattern_ptr;
                            s_ptr = backtrack_ptr;
                        } else
                            return false;
                    } else if(pattern.charAt(p_ptr) == source.charAt(s_ptr)) {
                        // This branch is also reached after a '\', whose test above has already
                        // moved p_ptr past the backslash, so the escaped character is compared
                        // literally.
                        s_ptr++;
                        p_ptr++;
                    } else {
                        // On a mismatch with no earlier '%', the loop stops, and the check below
                        // then fails unless only '%' remained.
                        if(backtrack_pattern_ptr != -1) {
                            backtrack_ptr++;
                            p_ptr = backtrack_pattern_ptr;
                            s_ptr = backtrack_ptr;
                        } else
                            break;
                    }
                }

                // Trailing '%' characters match an empty rest of the source, so "ab%" accepts
                // "ab".
                while((p_ptr < p_len) && (pattern.charAt(p_ptr) == wildcard_match_many))
                    p_ptr++;

                return (p_ptr == p_len);
            } else
                if(keyValue instanceof String[]) {
                String[] values = (String[]) keyValue;
                // The list form ignores case and whitespace is not trimmed, so "abc" matches {"X",
                // "ABC"} but " abc" does not.
                String source = cv.getString(-1, exceptions).toUpperCase();

                for(int i = 0;i < values.length;i++) {
                    if(values[i].toUpperCase().equals(source))
                        return true;
                }
                return false;
            } else {
                // not handled.  ;--)
                UtilDebug.check("Unhandled data type in client side result set filter!",false);
                return false;
            }
        } catch(Exception exception) {
            // A conversion error from the ColumnValue getters counts as no match rather than
            // failing the fetch.
            return false;
        }
    }
}
