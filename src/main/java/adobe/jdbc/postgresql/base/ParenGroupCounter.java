/*
 * Counts comma-separated groups inside the first parenthesized list of a SQL tree and records each
 * group's nodes in the inherited pair list under a zero-based index, ending the walk at the
 * parenthesis that closes the list.
 */
package adobe.jdbc.postgresql.base;

import java.sql.SQLException;

public class ParenGroupCounter
    extends ArgumentCollector
{    
    private static String footprint = "$Revision$";
    
    private int parenDepth;
    private int groupCount;
    
    public int countGroups(SqlNode node,
                                               BaseExceptions exceptions)
        throws SQLException
    {
        IterativeTreeWalker walker = new IterativeTreeWalker();

        // -1 means outside the list; the opening parenthesis brings it to 0, where commas split
        // groups.
        parenDepth = -1;
        groupCount = 0;
        
        walker.setExceptions(exceptions);
        walker.setVisitor(this);
        walker.walk(node);

        // An opening parenthesis with nothing recorded after it, as in (), counts as no groups.
        if(groupCount == 1 && arguments.size() == 0)
        {
            groupCount = 0;
        }
        
        return groupCount;   
    }
    
    @Override
    public boolean visitNode(SqlNode node, int depth)
        throws SQLException
    {
        boolean nextNode = true;
        boolean validArg = true;
        char c;

        if (node.text!=null)
        {
            c = node.text.charAt(0);

            if(c == '(')
            {
                parenDepth++;
                
                if(groupCount==0)
                {
                    groupCount = 1;
                    validArg = false;
                }
            }
            else if(c == ')')
            {
                parenDepth--;
                if (parenDepth == -1)
                {
                    validArg = false;
                    nextNode = false;
                }
            }
            else if ( parenDepth==0 && c == ',')
            {
                validArg = false;
                // For example, ( a , b ) records a under 0, the comma raises the count to 2, b
                // goes under 1, and the closing parenthesis returns depth to -1 and stops the
                // walk, giving 2.
                groupCount++;
            }

            if (groupCount > 0 && validArg)
            {
                arguments.addElement(new Integer(groupCount - 1));
                arguments.addElement(node);
            }
        }
        return nextNode;
    }
}
