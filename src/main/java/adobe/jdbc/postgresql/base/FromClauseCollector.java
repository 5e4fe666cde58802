/*
 * Walks a SQL tree and gathers the texts of nodes placed below the first FROM keyword node,
 * stopping at the next node at that keyword's depth or shallower. If a second FROM appears, the
 * items gathered so far are thrown away and itemCount reports 0. getItem reads fromItems directly,
 * so it is meant for use only after itemCount returns more than 0.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ObjectVector;
import java.sql.SQLException;

public class FromClauseCollector
    implements BaseSQLTreeTraversalVisitor
{
    /**
     * Depth of the FROM node; only deeper nodes count as its items.
     */
    private int fromDepth;
    
    private ObjectVector fromItems;
             
    /**
     * Walks the tree and collects the texts that follow the FROM keyword.
     */
    protected void collectFromItems(SqlNode node, BaseExceptions exceptions)
        throws SQLException
        {
        IterativeTreeWalker walker = new IterativeTreeWalker();
        
        fromDepth = 0;
        
        walker.setExceptions(exceptions);
        walker.setVisitor(this);
        walker.walk(node);
    }
    protected int itemCount()
        {
            int items =0;
            if(fromItems!=null)
            {
                items = fromItems.size();
            }
            return items;
        }
    protected String getItem(int i)
    {
        return  (String)fromItems.get(i);
    }
    
    @Override
    public boolean visitNode(SqlNode node, int depth)
        throws SQLException
    {
        
        boolean nextNode = true;
        
        // Nodes of type WHITESPACE, empty texts and texts starting with ';' neither start nor feed the
        // collection.
        if(node.text != null && node.type != SqlNode.WHITESPACE
             && !node.text.isEmpty() && node.text.charAt(0) != ';')
        {
            if(node.text.equalsIgnoreCase("FROM"))
            {
                if(fromItems == null)
                {
                    fromItems = new ObjectVector();
                    fromDepth = depth;
                }
                else // a second FROM clause: discard the items
                {
                    nextNode = false;
                    fromItems = null;
                }                
            }
            else if(fromItems != null)
            {
                // For example, with FROM at depth 2, a table name at depth 3 is kept, and the next
                // node at depth 2, such as a WHERE keyword, ends the clause.
                if(depth > fromDepth)
                {
                    fromItems.addElement(node.text);
                }
                else
                {
                    nextNode = false;
                }
            }
        }
        return  nextNode;
    }
}
