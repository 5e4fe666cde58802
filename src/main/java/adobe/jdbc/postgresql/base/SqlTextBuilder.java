/*
 * Rebuilds SQL text from a parse tree by visiting nodes in pre-order with IterativeTreeWalker and
 * emitting each non-null text, into a StringBuilder for toSql or into a UtilStringStream for
 * writeTo. toSql can instead stop after the first meaningful token and return a normalized leading
 * keyword, and toEmptyResultSql replaces a WHERE clause's subtree with " where 0 = 1 ".
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.UtilStringStream;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class SqlTextBuilder implements BaseSQLTreeTraversalVisitor {
    private static String footprint = "$Revision$";
    private boolean firstTokenOnly;
    private boolean emptyResultMode;
    /**
     * -1 when not skipping; otherwise the depth of the WHERE node whose subtree is being dropped.
     */
    int whereSkipDepth;
    private StringBuilder buffer;
    private UtilStringStream outStream;
    private CharsetConverter writeContext;
    private BaseExceptions exceptions;

    public SqlTextBuilder()
    {
        whereSkipDepth = -1;
    }

    public String toSql(SqlNode root, boolean fFirst, BaseExceptions e)
                throws SQLException
    {
        IterativeTreeWalker walker = new IterativeTreeWalker();
        firstTokenOnly = fFirst;

        buffer = new StringBuilder();

        walker.setExceptions(e);
        walker.setVisitor(this);
        walker.walk(root);
        try {

            // The text is split on whitespace and "(": for "(select a" the first token gives
            // "select"; if the nodes are create, a space and table, the walk stops at table and
            // the result is "create table".
            if(fFirst){
                StringTokenizer st = new StringTokenizer(buffer.toString(), " \t\n\r\f(");
                String sTemp = st.nextToken();

                if(sTemp.toUpperCase().startsWith("SELECT"))
                    sTemp = "select";

                else
                if(sTemp.toUpperCase().startsWith("CREATE"))
                    sTemp = sTemp + " " + st.nextToken();

                return sTemp;
            } else
                return buffer.toString();
        }

        catch(Exception ex) {
            // Any failure here, including no token at all or nothing after CREATE, becomes error
            // 6018.
            throw e.createException(6018);
        }
    }

    public void writeTo(SqlNode root, UtilStringStream outStream,
            CharsetConverter writeContext, BaseExceptions e)
                throws SQLException
    {
        IterativeTreeWalker walker = new IterativeTreeWalker();
        // A null buffer routes visit output to the stream.
        buffer = null;
        this.outStream = outStream;
        this.writeContext = writeContext;
        exceptions = e;
        walker.setExceptions(e);
        walker.setVisitor(this);
        walker.walk(root);
    }

    public String toEmptyResultSql(SqlNode root, BaseExceptions e)
                throws SQLException
    {
        // The flag is cleared when this call returns, so later toSql calls on this instance keep
        // their WHERE clauses.
        emptyResultMode = true;
        try {
            return toSql(root, false, e);
        }
        finally {
            emptyResultMode = false;
        }
    }

    @Override
    public boolean visit(SqlNode currNode, int depth)
                throws SQLException
    {
        boolean fReturn = true;

        if(emptyResultMode){
            // The first WHERE node met while not skipping emits the replacement condition instead
            // of its own text and marks its depth.
            if(currNode.type == SqlNode.WHERE_CLAUSE && whereSkipDepth == -1){
                if(buffer != null)
                    buffer.append(" where 0 = 1 ");
                else
                    try {
                        outStream.writeString(" where 0 = 1 ", writeContext);
                    }
                    catch(Exception ex) {
                        if(ex instanceof SQLException)
                            throw (SQLException) ex;
                        throw exceptions.wrapException(ex);
                    }
    
                whereSkipDepth = depth;
            } else {
                // A node at or above the marked depth lies outside the WHERE subtree, so output
                // resumes with it; deeper nodes, nested WHEREs included, are dropped.
                if(whereSkipDepth >= depth){
                    whereSkipDepth = -1;
                }
    
                if(whereSkipDepth == -1 && currNode.text != null)
                    buffer.append(currNode.text);
            }
        } else if(currNode.text != null) {
            if(buffer != null)
                buffer.append(currNode.text);
            else
                try {
                    outStream.writeString(currNode.text, writeContext);
                }
                catch(Exception ex) {
                    if(ex instanceof SQLException)
                        throw (SQLException) ex;
                    throw exceptions.wrapException(ex);
                }
        }
        // Text is emitted before this check, so the stopping token is in the buffer; whitespace,
        // "create" and "(" let the walk go on.
        if(firstTokenOnly && currNode.text != null && currNode.type != SqlNode.WHITESPACE && !currNode.text.equalsIgnoreCase("create") && !currNode.text.equalsIgnoreCase("("))
            fReturn = false;

        return fReturn;
    }
}
