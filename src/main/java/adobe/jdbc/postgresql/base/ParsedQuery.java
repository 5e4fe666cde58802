/*
 * Parses one SQL string into a SqlNode tree and answers questions about that tree: statement kind,
 * clause presence, select items, INSERT columns and values, UPDATE assignments and '?' parameters.
 * Every parsing constructor calls parse(). parse() runs initialize (character pre-scans, then
 * tokenizing), expands escapes through WildcardRewriter when a protocol connection is set,
 * classifies the statement, and counts parameters. Several lazily built caches derive from the
 * tree and the type, and nextBatchEntry clears most of them before it reparses the next queued
 * statement. A batch-mode instance has no SQL or tree until addBatch has queued entries and
 * nextBatchEntry has parsed one.
 */
package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.ObjectVector;
import adobe.jdbc.postgresql.util.UtilStringStream;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// class for parsing select statement string into list

public final class ParsedQuery {
    private static String footprint = "$Revision$";
    
    /**
     * OPTION_* values are bits ORed into flags; initialize copies UPDATABLE, HOLDABLE and BATCH
     * onto the tokenizer's bits 4, 8 and 0x10.
     */
    public final static int OPTION_NONE = 0;
    public final static int OPTION_DESCRIBE = 1;
    public final static int OPTION_SCROLLABLE = 2;
    public final static int OPTION_UPDATABLE = 4;
    public final static int OPTION_HOLDABLE = 8;
    public final static int OPTION_BATCH = 16;

    /**
     * TYPE_* values are assigned by classifyType, and most query methods check them to decide
     * whether they apply.
     */
    public final static int TYPE_UNKNOWN    = 0;
    public final static int TYPE_SELECT     = 1;
    public final static int TYPE_CREATE_TABLE = 2;
    public final static int TYPE_SPECIAL	 = 3;
    public final static int TYPE_INSERT 		= 4;
    public final static int TYPE_UPDATE		= 5;
    public final static int TYPE_DELETE		= 6;
    
    private String sql;
    /**
     * When setExclusive has set this, hasUniqueKey returns false.
     */
    private boolean exclusive = false;
    private boolean cached = false;
    private boolean pinned = false;
    /**
     * Passed to the tokenizer and, when escapes were seen, to WildcardRewriter; when null, escape
     * expansion is skipped.
     */
    EscapeProcessor protocolConnection;
    /**
     * getParameterTypes reuses this collector, getTableNames replaces it, and nextBatchEntry
     * clears it.
     */
    SelectTextCollector resolver;
    /**
     * OPTION_* bits for the current statement; they must be set before parse(), because initialize
     * reads them.
     */
    private int flags;
    
    private boolean cacheable = false;
    private boolean scrollable = false;
    private boolean updatable = false;
    
    private int type;
    
    /**
     * Root node returned by the tokenizer in initialize; a batch-mode instance has none until
     * nextBatchEntry parses an entry.
     */
    private SqlNode parseTree;
    
    private ObjectVector describeFields;

    /**
     * Built by getSelectItemCount and reused by getSelectItem and setSelectItem, so item indexes
     * refer to the most recent count.
     */
    private ArgumentSplitter selectItems;
    
    /**
     * Only the StatementOptions constructor sets scrollable and updatable; every other constructor
     * leaves both false, and neither one changes flags.
     */
    boolean isScrollable() {
		return scrollable;
	}
	
	boolean isUpdatable() {
		return updatable;
	}
	
	/**
	 * Set when the raw SQL contains '{' or when the tokenizer reports escapes; it gates the
	 * WildcardRewriter pass in parse().
	 */
	private boolean hasEscapes = false;
    /**
     * Any '?' character in the raw text sets this, wherever it appears; it decides whether
     * parameters are collected at all.
     */
    private boolean hasParameters = false;
    
    private boolean hasSubqueries = false;
    /**
     * Marks hasSubqueries as computed for the current tree; nextBatchEntry resets it.
     */
    private boolean subqueries_valid = false;

    /**
     * -1 means not yet computed; getParameterCount stores its result here, and getParameter reads
     * it.
     */
    private int parameterCount = -1;
    
    private boolean batchMode = false;
	/**
	 * Queue of BatchEntry items, read in order by nextBatchEntry through batchIndex.
	 */
	private ObjectVector batchEntries;
	
	/**
	 * One queued statement together with the OPTION_* flags it is parsed with.
	 */
	class BatchEntry {
		String query;
		int flags;
	}
	private int batchIndex = 0;
    
    private BaseExceptions exceptions;
    
    /**
     * These nodes are stored through the package-private setters below; the INSERT and UPDATE
     * helpers read them.
     */
    private SqlNode insertValues;
    private SqlNode insertFields;
    private SqlNode insertQuery;
    private SqlNode orderByList;
    /**
     * Each list is filled lazily by collectNodes: element 0 is the collector it added, and the
     * matching *Count holds the number of groups found.
     */
    private ObjectVector insertFieldList;
    private int insertFieldListCount;
    private ObjectVector insertParamList;
    private int insertParamListCount;
    
    /**
     * Built lazily by getParameterText for UPDATE statements by counting the arguments under the
     * node given to setOrderNode.
     */
    private ArgumentSplitter assignmentList;
    
    private int assignmentListCount;
    private ObjectVector parameterList;
    /**
     * Taken from the tokenizer; each element is an Object[] whose [0] node's children give name
     * parts and whose [1] node, if present, gives an order text.
     */
    private ObjectVector orderByList_ov;
    
    /**
     * Stores the inputs and parses at once; any non-SQLException thrown while parsing is wrapped
     * in an SQLException, so callers see a single exception type.
     */
    public ParsedQuery(String query, int flags, boolean cacheable,
    		EscapeProcessor protocolConnection, BaseExceptions exceptions)
    		throws SQLException  {
    	try {
	    	this.sql = query;
	    	this.flags = flags;
	    	this.cacheable = cacheable;
	    	this.protocolConnection = protocolConnection;
	    	this.exceptions = exceptions;
	        parse();
    	} catch (SQLException se) {
			throw se;
		} catch (Throwable e) {
			throw new SQLException(e);
		}
    }
    
    /**
     * Same as the first constructor, except that cacheable, scrollable and updatable come from a
     * StatementOptions.
     */
    public ParsedQuery(String query, int flags, StatementOptions options,
    			EscapeProcessor protocolConnection, BaseExceptions exceptions)
    		throws SQLException  {
    	try {
	    	this.sql = query;
	    	this.flags = flags;
	    	this.cacheable = options.cacheable;
	    	this.scrollable = options.scrollable;
	    	this.updatable = options.updatable;
	    	this.protocolConnection = protocolConnection;
	    	this.exceptions = exceptions;
	        parse();
    	} catch (SQLException se) {
			throw se;
		} catch (Throwable e) {
			throw new SQLException(e);
		}
    }
    
    /**
     * Parses new text with another instance's flags, cacheability, connection and exception
     * source; scrollable, updatable and batch state are not copied.
     */
    public ParsedQuery(String newname, ParsedQuery cloneObject)
    		throws SQLException {
		sql = newname;
		flags = cloneObject.flags; // Must set flags before parse
    	cacheable = cloneObject.cacheable;
    	protocolConnection = cloneObject.protocolConnection;
    	exceptions = cloneObject.exceptions;
        parse();
	}
    
    /**
     * Reparses another instance's text under different flags; getOrderByList uses this with
     * OPTION_BATCH | OPTION_UPDATABLE when it has no order-by list of its own.
     */
    public ParsedQuery(ParsedQuery query, int flags)
    		throws SQLException {
		this.sql = query.sql;
		this.flags = flags; // Must set flags before parse
    	cacheable = query.cacheable;
    	protocolConnection = query.protocolConnection;
    	exceptions = query.exceptions;
        parse();
	}
    
    /**
     * Batch-mode instance: nothing is parsed here, so sql, flags, parseTree and type stay unset
     * until nextBatchEntry loads a queued entry.
     */
    public ParsedQuery(boolean cacheable, EscapeProcessor protocolConnection,
    		BaseExceptions exceptions) throws SQLException {
    	this.cacheable = cacheable;
    	this.protocolConnection = protocolConnection;
    	this.exceptions = exceptions;
        batchMode = true;       
    }

    public EscapeProcessor getProtocolConnection() {
    	return protocolConnection;
    }
    
    public void setProtocolConnection(EscapeProcessor protocolConnection) {
    	this.protocolConnection = protocolConnection;
    }
    
    /**
     * Walks the whole tree with an IterativeTreeWalker; problems it reports reach the caller as
     * SQLException.
     */
    public void verifyTree() throws SQLException {
        // verify tree
        IterativeTreeWalker tw = new IterativeTreeWalker();
        tw.setExceptions(exceptions);
        tw.walk(parseTree);
    }
    
    /**
     * Order matters: initialize sets parseTree and hasEscapes before the rewrite, and classifyType
     * renders the rewritten tree.
     */
    void parse() throws SQLException {
        // tokenize query
        initialize();
        // rewrite if needed
        if (protocolConnection != null && hasEscapes) {
            WildcardRewriter qifv3 = new WildcardRewriter();
            qifv3.expandEscapes(parseTree, protocolConnection, exceptions);
        }
        // get type
        classifyType();
        if (hasParameters)
        	getParameterCount(); // prepare and extract parameters
    }
    
    /**
     * Returns false when nothing is queued or every entry is used up. Otherwise it loads the next
     * entry, clears state derived from the previous tree, and parses. If parse() throws,
     * batchIndex is not advanced, so the next call retries the same entry.
     */
    public boolean nextBatchEntry() throws SQLException {
    	boolean parsed = false;
    	if (batchEntries != null && batchIndex < batchEntries.size()) {
    		BatchEntry be = (BatchEntry) batchEntries.elementAt(batchIndex);
    		sql = be.query;
    		flags = be.flags;
    		// These caches describe the previous statement; if they were kept, later lookups would
    		// read the old tree.
    		parameterCount = -1;
    		insertFieldList = null;
    		insertParamList = null;
    		insertFields = null;
    		insertQuery = null;
    		assignmentList = null;
    		resolver = null;
    		cachedTupleText = null;
    		subqueries_valid = false;
    		parse();
    		batchIndex++;
    		parsed = true;
    	}
    	return parsed;
    }
    
    public boolean isBatch() {
    	return batchMode;
    }
    
    /**
     * Counts all queued entries, consumed or not; requires a prior addBatch call, because
     * batchEntries is created there.
     */
    public int getBatchSize() {
    	return batchEntries.size();
    }
    
    public void addBatch(String sql, int flags) {
    	if (batchEntries == null)
    		batchEntries = new ObjectVector();
    	BatchEntry be = new BatchEntry();
    	be.query = sql;
    	be.flags = flags;
    	batchEntries.addElement(be);
    }
    
    /**
     * Empties the queue but keeps the vector, and rewinds the index so the next addBatch starts a
     * new batch.
     */
    public void clearBatch() {
    	if (batchEntries != null)
    		batchEntries.setSize(0);
    	batchIndex = 0;
    }
    
    public String getSql() {
        return sql;        
    }
    
    /**
     * Renders the tree through SqlTextBuilder with the flag set to true; classifyType compares the
     * lowercased result against keywords.
     */
    public String getSqlText() throws SQLException {
    	String text;
    	try {
    		text = (new SqlTextBuilder()).toSql(parseTree, true, exceptions);
    	} catch (SQLException se) {
    		throw se;
    	}
    	return text;
    }
    
    public int getType() {
		return type;
	}

    public boolean hasSingleRow() {
        SqlNode c;
        int n = 0;
        // This is true only with OPTION_UPDATABLE set, a root of type ROOT, and at most one child
        // of type STATEMENT_ROOT whose first child is absent or of type 1004. With no such child it returns
        // true.
        if ((flags & OPTION_UPDATABLE) == 0 || parseTree.type != SqlNode.ROOT)
            return false;
        for (c = parseTree.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.type == SqlNode.STATEMENT_ROOT) {
                if (++n > 1)
                    return false;
                if ((c.getFirstChild() != null)
                        && (c.getFirstChild().type != 1004))
                    return false;
            }
        return true;
    }

    /**
     * Requires OPTION_UPDATABLE or OPTION_SCROLLABLE and a ROOT tree; each examined STATEMENT_ROOT
     * must start with a SELECT_STATEMENT, and exclusive must be false. A tree with no
     * STATEMENT_ROOT child yields true unless exclusive is set.
     */
    public boolean hasUniqueKey(boolean singleRow) {
        SqlNode c;
        int n = 0;
        if ((flags & (OPTION_UPDATABLE | OPTION_SCROLLABLE)) == 0 ||
                parseTree.type != SqlNode.ROOT)
            return false;
        for (c = parseTree.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.type == SqlNode.STATEMENT_ROOT) {
                // With singleRow false, only the first child of type STATEMENT_ROOT is checked before the
                // loop stops.
                if ((++n > 1) && singleRow)
                    return false;
                if ((c.getFirstChild() == null) ||
                        (c.getFirstChild().type != SqlNode.SELECT_STATEMENT))
                    return false;
                if (!singleRow)
                    break;
            }
        if (exclusive)
            return false;
        return true;
    }

	/**
	 * Only first children are followed at each level, so a call that is not first, or later
	 * statements, leave the result false.
	 */
	private boolean isBareCall() {
		// checks the first levels of the tree for a single routine call
		boolean bareCall = false;
		if (parseTree.type == SqlNode.ROOT) {
			SqlNode qe = parseTree.getFirstChild();
			if (qe.type == SqlNode.STATEMENT_ROOT) {
				SqlNode qs = qe.getFirstChild();
				if (qs.type == SqlNode.UNKNOWN_STATEMENT){
					SqlNode ic = qs.getFirstChild();
					if (ic.type == SqlNode.CALL_FUNCTION_ESCAPE || ic.type == SqlNode.CALL_PROCEDURE_ESCAPE) {
						bareCall = true;
					}
				}
			}
		}
		return bareCall;
	}
	    
    /**
     * Renders with the flag set to false; a rendering failure yields an empty string instead of an
     * exception.
     */
    public String getRawSql() {
    	String raw = "";
    	try {
    		raw = (new SqlTextBuilder()).toSql(parseTree, false, exceptions);
    	} catch (SQLException se) {
    		raw = "";
    	}
    	return raw;
    }

	/**
	 * Replaces resolver, which getParameterTypes then reuses; on failure the result is an empty
	 * immutable list.
	 */
	public List<String> getTableNames() {
		List<String> names;
		try {
			resolver = new SelectTextCollector();
			names = resolver.collectTextsWithFlag(parseTree, false, exceptions);
		} catch (SQLException se) {
			names = Collections.emptyList();
		}
		return names;
	}
	
	public void writeTo(UtilStringStream ss, CharsetConverter cc)
			throws SQLException {
		(new SqlTextBuilder()).writeTo(parseTree, ss, cc, exceptions);
	}
	
	/**
	 * Non-SELECT statements give null without touching the tree.
	 */
	public String getOrderClause() throws SQLException {
		String clause = null;
		if (getType() == TYPE_SELECT)
			clause = (new SqlTextBuilder()).toEmptyResultSql(parseTree, exceptions);
		return clause;
	}
	
	/**
	 * Uses a fresh splitter, then clears selectItems, so the next getSelectItem call recounts
	 * against the modified tree.
	 */
	void checkSelectItem(String param) throws SQLException {
        selectItems = new ArgumentSplitter();
        selectItems.replaceArgumentList(parseTree, param, exceptions);
        selectItems = null;
	}

	/**
	 * appendValuesNode needs setValuesNode to have run first, since it adds to insertValues.
	 */
	void setValuesNode(SqlNode node) {
		insertValues = node;
	}
	
	void appendValuesNode(SqlNode node) {
		insertValues.addChild(node);
	}
	
	void setSelectNode(SqlNode node) {
		insertQuery = node;
	}
	
	void setColumnsNode(SqlNode node) {
		insertFields = node;
	}
	
	void setOrderNode(SqlNode node) {
		orderByList = node;
	}
	
	/**
	 * Rendering errors are swallowed and give null; otherwise the rendered VALUES text comes back
	 * trimmed.
	 */
	public String getValuesText() {
		String text = null;
    	try {
    		if (insertValues != null)
    			text = (new SqlTextBuilder()).toSql(insertValues, false, exceptions);
    	} catch (SQLException se) {
    	}
    	if (text != null)
    		text = text.trim();
    	return text;
	}

	/**
	 * Only for an INSERT with a value source. Each column group's node texts are concatenated, and
	 * groups are joined by commas, so groups "a" and "b" give "a,b". Zero groups, as with no
	 * column list, give "*".
	 */
	public String getColumnsText() {
    	try {
    		if (type != TYPE_INSERT || insertQuery==null)
    			return null;
			// Built once and shared with getParameterText until nextBatchEntry clears it.
			if (insertFieldList == null) {
				insertFieldList = new ObjectVector();
				insertFieldListCount = collectNodes(insertFields, insertFieldList);
			}
			if (insertFieldListCount == 0)
				return "*";
			String text = null;	        	
	    	StringBuilder sb = new StringBuilder();
			for (int i = 0; i < insertFieldListCount; i++) {
				ObjectVector ov = getNestedValue(insertFieldList, i);
				text = joinUntil(ov, null);
				sb.append(text);
				if (i != insertFieldListCount - 1)
					sb.append(',');
			}
			return sb.toString();
    	} catch (SQLException se) {
    		return null;
    	}
	}

	/**
	 * col is 1-based, and a col above the value count gives null. For VALUES (1, ?), col 2 gives
	 * the concatenated texts of the second group.
	 */
	public String getColumnValue(int col) {
		try {
			if (type != TYPE_INSERT || insertQuery==null)
				return null;
			if (insertParamList == null) {
				insertParamList = new ObjectVector();
				insertParamListCount = collectNodes(insertQuery, insertParamList);
			}
			if (col > insertParamListCount)
				return null;
			String text = null;	        	
			ObjectVector ov = getNestedValue(insertParamList, col-1);
			text = joinUntil(ov, null);
			return text;
    	} catch (SQLException se) {
    		return null;
    	}
	}

	/**
	 * Produces "(v1,...,vn)" from the trimmed column values, so " 1" and "? " give "(1,?)". The
	 * cached text is returned before the insertQuery check, and zero values give null.
	 */
	public String getValuesList() {
		if (type != TYPE_INSERT)
			return null;
		if (cachedTupleText != null)
			return cachedTupleText;
		
		if (insertQuery == null)
			return null;
		
		int c = getValueCount();
		if (c > 0) {
			StringBuilder sb = new StringBuilder("(");
			for (int i = 1; i < c; i++) {
				String v = getColumnValue(i).trim();
				sb.append(v + ',');
			}
			sb.append(getColumnValue(c).trim() + ')');
			cachedTupleText = sb.toString();
			return cachedTupleText;
		}
			
		return null;
	}
	
	/**
	 * Memo for getValuesList; nextBatchEntry resets it.
	 */
	private String cachedTupleText;

	/**
	 * param is a 1-based position among values that hold a PARAMETER node. For UPDATE it returns
	 * that assignment's text before "="; for INSERT it returns the matching column's text, or the
	 * value position when the column list is shorter. Every other case, and any SQLException,
	 * gives null.
	 */
	public String getParameterText(int param) {
		try {
			if (type == TYPE_UPDATE) {
				if (orderByList != null && assignmentList == null) {
					assignmentList = new ArgumentSplitter();
					assignmentListCount = assignmentList.countArguments(orderByList, exceptions);
				}
				// A param above the assignment count cannot match, so the code goes straight to
				// null.
				if (param <= assignmentListCount) {
					int q = 0;
					int a = 0;
					ObjectVector ov = null;
					// Assignments are walked in order, counting those that contain a node of type
					// PARAMETER. ov survives the loop only for the param-th such assignment. For
					// example, if the first and third assignments qualify, param 2 yields the
					// third one's text before "=".
					for (; q < param && a < assignmentListCount; a++) {
						ov = assignmentList.getArgumentNodes(a);
						if (containsNodeType(ov, SqlNode.PARAMETER))
							q++;
						if (q < param)
							ov = null;
					}
					if (ov != null) {
						return joinUntil(ov, "=");
					}
				}
				return null;				
			} else if (type != TYPE_INSERT || insertQuery==null)
				return null;
			if (insertFieldList == null) {
				insertFieldList = new ObjectVector();
				insertFieldListCount = collectNodes(insertFields, insertFieldList);
			}
			if (insertParamList == null) {
				insertParamList = new ObjectVector();
				insertParamListCount = collectNodes(insertQuery, insertParamList);
			}
			ObjectVector ov = null;
			String text = null;	        	
			int i = 0;
			int q = 0;
			// Example: columns (a, b, c) and VALUES (1, ?, ?) with param 2; q reaches 2 at the
			// third value, so i is 3 and column c's text is returned.
			if (param <= insertParamListCount) {
				// i ends as the 1-based position of the param-th value containing type PARAMETER. param
				// 0, or a param beyond the value count, leaves i at 0 and returns null.
				while (q < param) {
					ov = getNestedValue(insertParamList, i++);
					if (ov == null)
						return null;
					if (containsNodeType(ov, SqlNode.PARAMETER))
						q++;
				}
			}
			if (i == 0)
				return null;
			// Example: with no column list the field count is 0, so a parameter at value position
			// 2 returns "2".
			if (i > insertFieldListCount)
				return Integer.toString(i); // no column name for this position
			ov = getNestedValue(insertFieldList, i - 1);
			text = joinUntil(ov, null);
			return text;
    	} catch (SQLException se) {
    		return null;
    	}
	}
    
    /**
     * Builds the tokenizer mask in a local that shadows the field: 1 for '?', 2 for escapes under
     * updatable or scrollable, and 4, 8 and 0x10 copied from the options. For example,
     * OPTION_UPDATABLE|OPTION_BATCH with a '?' and no '{' gives 4|0x10|1 = 0x15.
     */
    private void initialize() throws SQLException {
        ObjectVector list = null;
        int flags = 0;
        hasParameters = containsPlaceholder();
        hasEscapes = containsEscape();
        if ((this.flags & OPTION_UPDATABLE) != 0)
        	flags |= 4;
        if ((this.flags & OPTION_HOLDABLE) != 0)
        	flags |= 8;
        if ((this.flags & OPTION_BATCH) != 0)
        	flags |= 0x10;
        if (hasParameters) {
            flags |= 1;
            parameterList = new ObjectVector();
        }
        if (hasEscapes && ((this.flags & OPTION_UPDATABLE) != 0 || 
        		(this.flags & OPTION_SCROLLABLE) != 0))
            flags |= 2;
        QueryTokenizer tazz = new QueryTokenizer(protocolConnection, flags, cacheable);
        // attach comes before tokenize, so the tokenizer already holds this instance while it
        // builds the tree.
        tazz.attach(this, exceptions);
		parseTree = tazz.tokenize(sql, '"');     
		// The tokenizer can only raise hasEscapes, never clear it; parse() reads the result right
		// after this method returns.
		if (tazz.escapesFound)
			hasEscapes = true;
		orderByList_ov = tazz.orderByList_ov;
    }
    
    /**
     * Computed once per parsed tree; if the check throws, the validity flag stays false and the
     * next call tries again.
     */
    public boolean hasSubqueries() {
        if (!subqueries_valid) {
        	try {
        		hasSubqueries = (new SeparatorTailChecker()).hasTextAfterSeparator(parseTree, exceptions);
        		subqueries_valid = true;
        	} catch (SQLException e) {
        	}
        }
    	return hasSubqueries;
    }

    /**
     * Caches the size of the list collected by ResultColumnCollector; with no '?' the count is 0.
     * An exception returns 0 without caching, so a later call retries. setParameter and
     * getParameter index this list.
     */
    public int getParameterCount() {
    	int c = 0;
    	try {
	    	if (parameterCount == -1) {
	    		if (hasParameters) {    		
			        parameterList = new ObjectVector();
					parameterList = (new ResultColumnCollector()).collectColumnNodes(parseTree, exceptions);
			        c = parameterList == null ? 0 : parameterList.size();
			        parameterCount = c;
	    		} else
	    			parameterCount = c;
	    	} else
	    		c = parameterCount;
    	} catch (SQLException e) {
    		c = 0;
    	}
        return c;
    }
    
    /**
     * Reuses resolver when one exists; statements without '?', and any failure, give an empty
     * list; bindParameters reads each entry as a count of values.
     */
    public List<Integer> getParameterTypes() {
    	List<Integer> types;
    	try {
    		if (hasParameters) {
    			if (resolver == null)
    				resolver = new SelectTextCollector();
    			types = resolver.getParameterIndexes(parseTree, exceptions);
    		} else {
    	        types = Collections.emptyList();
    		}
    	} catch (SQLException e) {
    		types = Collections.emptyList();
    	}
        return types;
    }
    
    /**
     * Each positive entry n gets a ParamBinder of n slots, filled from the caller's binder at
     * running position p; other entries add null. p continues across entries, so counts [2,0,1]
     * give a binder for values 1-2, then null, then a binder for value 3.
     */
    public List<ObjectVector> bindParameters(ParamBinder binder) {
    	List<ObjectVector> bindings;
    	try {
    		if (hasParameters) {
    			bindings = new ArrayList<ObjectVector>();
    			List<Integer> types = getParameterTypes();
    			int p = 1;
    			for (int t = 0; t < types.size(); t++) {
    				ObjectVector oblist = null;
    				if (types.get(t) > 0) {
	    				oblist = new ObjectVector();
	    				ParamBinder bo = new ParamBinder(types.get(t), exceptions, binder.connection);
	    				for (int v = 1; v <= types.get(t); v++) {
							bo.setDescriptor(v - 1, binder.getFieldDescriptor(p - 1));
							bo.bind(v,  1, binder.getValue(p++, 1));
						}
	    				oblist.add(bo);
    				}
    				bindings.add(oblist);
    			}
    		} else {
    	        bindings = Collections.emptyList();
    		}
    	} catch (SQLException e) {
    		bindings = Collections.emptyList();
    	}
        return bindings;
    }

    // collection helper functions
    
	public int getValueCount() {
		try {
			if (type != TYPE_INSERT || insertQuery==null)
				return 0;
			if (insertParamList == null) {
				insertParamList = new ObjectVector();
				insertParamListCount = collectNodes(insertQuery, insertParamList);
			}
			return insertParamListCount;
    	} catch (SQLException se) {
    		return 0;
    	}
	}
	    
    /**
     * Counts top-level STATEMENT_ROOT children; parseTree must exist.
     */
    public int getValueRowCount() {
		int r = 0;
		SqlNode qt = parseTree.getFirstChild();
		while (qt != null) {
			if (qt.type == SqlNode.STATEMENT_ROOT)
				r++;
			qt = qt.getNextSibling();
		}
        return r;
	}
    
    /**
     * param is 0-based; the node's text is changed in place, so later renderings show newname.
     * Nothing happens while parameterList is null.
     */
    public void setParameter(int param, String newname) {
    	if (parameterList != null) {
    		SqlNode node = (SqlNode) parameterList.elementAt(param);
    		node.text = newname;
    	}
    }
    
    /**
     * Works only after getParameterCount has found placeholders; param is 0-based into
     * parameterList.
     */
    public String getParameter(int param) {
    	String parameter = null; 
    	if (parameterCount > 0) {
    		SqlNode node = (SqlNode) parameterList.elementAt(param);
    		node = node.getPreviousSibling();
    		// Preceding siblings of type WHITESPACE are skipped. The first other sibling's text is
    		// returned, or null if there is none.
    		while (node != null && node.type == SqlNode.WHITESPACE) {
    			node = node.getPreviousSibling();
    		}
    		if (node != null)
    			parameter = node.text;
    	}
    	return parameter;
    }
    
    /**
     * Resets type, then picks SPECIAL for a bare call, or compares the whole lowercased rendered
     * text with keywords. Only SPECIAL and SELECT return true: a rendered "SELECT" gives
     * TYPE_SELECT and true, while "Update" gives TYPE_UPDATE and false.
     */
    public boolean classifyType() throws SQLException {
        boolean result=false;
        type = TYPE_UNKNOWN;
        if (isBareCall()) {
			result = true;
			type = TYPE_SPECIAL;
        } else {
	        String text = getSqlText();
	        text = text.toLowerCase();
	        if (text.equals("select") || text.equals("with") || text.equals("xquery") || text.equals("values")) {
	            result=true;
	            type = TYPE_SELECT;
	        } else if (text.equals("create table")) {
	        	type = TYPE_CREATE_TABLE;
	        } else if (text.equals("insert") || text.equals("from")) {
	        	type = TYPE_INSERT;
	        } else if (text.equals("update")) {
	        	type = TYPE_UPDATE;
	        } else if (text.equals("delete")) {
	        	type = TYPE_DELETE;
	        }
        }
        return result;
    }

    /**
     * Applies only to type 2, TYPE_CREATE_TABLE, and returns -1 otherwise. Each call builds a new
     * describeFields, which getDescribeField and setDescribeField then use; a failure gives 0.
     */
    public int countDescribeFields() {
    	if (getType() != 2)
    		return -1;
        try {
        	describeFields = new ObjectVector();
        	return collectNodes(parseTree, describeFields);
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Returns null until countDescribeFields has built describeFields; param indexes its groups.
     */
    public ObjectVector getDescribeField(int param) {
        try {
        	if (describeFields == null)
            	return null;
            return getNestedList(describeFields, param);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Does nothing before countDescribeFields has run, and errors are ignored.
     */
    public void setDescribeField(int param, String value) {
        try {
        	if (describeFields != null)
        		setNestedText(describeFields, param, value);
        } catch (SQLException e) {
        }
    }
    
    /**
     * Appends a new counter and returns its group count; the getNested* methods read element 0
     * only, so the list should be empty on entry.
     */
    public int collectNodes(SqlNode node, ObjectVector list) throws SQLException {
        ParenGroupCounter cts = new ParenGroupCounter();
        list.addElement(cts);
        return cts.countGroups(node, exceptions);
	}
    
    public int collectTreeNodes(ObjectVector list) throws SQLException {
    	return collectNodes(parseTree, list);
    }
    
    public ObjectVector getNestedList(ObjectVector list, int index) throws SQLException {
    	ArgumentCollector cts = (ArgumentCollector) list.elementAt(0);
    	return cts.getArgumentTexts(index);
    }
        
    public ObjectVector getNestedValue(ObjectVector list, int index) throws SQLException {
    	ArgumentCollector cts = (ArgumentCollector) list.elementAt(0);
    	return cts.getArgumentNodes(index);
    }

    /**
     * The replacement gets a trailing space, as in setSelectItem.
     */
    public void setNestedText(ObjectVector list, int index, String value) throws SQLException {
    	ArgumentCollector cts = (ArgumentCollector) list.elementAt(0);
    	cts.replaceArgument(index, value + " ", exceptions);
    }

    /**
     * Item texts are concatenated directly, and items are separated by ", ". A non-SELECT count of
     * -1 skips the loop and gives "", while an SQLException gives null.
     */
    public String getSelectListText() {
    	StringBuilder b = new StringBuilder();
    	int a;
    	try {
    		a = getSelectItemCount();
    		for (int i = 0; i < a; i++) {
    			ObjectVector v = getSelectItem(i);
    			int sz = v.size();
    			for (int x = 0; x < sz; x++) {
    				b.append((String) v.elementAt(x));
    			}
    			if (i < a - 1)
					b.append(", ");
    		}
    	} catch (SQLException e) {
    		return null;
    	}
    	return b.toString();
    }
    
    /*
     * Select list handling
     */
    
    protected String getTableName() {
    	String name = null;
    	NodeFinder nf  = null;
    	if (getType() == ParsedQuery.TYPE_SELECT) {
    		nf = new NodeFinder();
    		try {
    			SqlNode f = nf.findFirstOfType(parseTree, SqlNode.WITH_CLAUSE, exceptions);
    			if (f != null)
    				name = (new SqlTextBuilder()).toSql(f, false, exceptions);
    		} catch (Exception e) {
    			name = null;
    		}
    	}
    	return name;
    }

    /**
     * Non-SELECT statements give -1; otherwise a new splitter replaces selectItems on every call.
     */
    public int getSelectItemCount() throws SQLException {
    	if (getType() != TYPE_SELECT)
    		return -1;
        selectItems = new ArgumentSplitter();
        return selectItems.countArguments(parseTree, exceptions);
    }

    /**
     * Counts first when no splitter exists; a non-SELECT statement then gives null.
     */
    public ObjectVector getSelectItem(int param) throws SQLException
		{
    	if (selectItems == null && getSelectItemCount() == -1)
    		return null;
    	ArgumentSplitter ss = selectItems;
    	return ss.getArgumentTexts(param);
		}

    public void setSelectItem(int param, String value) throws SQLException {
    	if (selectItems == null && getSelectItemCount() == -1)
    		return;
        selectItems.replaceArgument(param, value + " ", exceptions);
    }
    
    /**
     * Elements must be Strings; a match is a case-insensitive comparison of a whole element.
     */
    public boolean containsKeyword(ObjectVector elems, String value) {
        int a = elems.size();
        for (int i = 0; i < a; i++) {
            if (value.equalsIgnoreCase((String) elems.elementAt(i)))
                return true;
        }
        return false;
    }
    
    /**
     * Elements must be SqlNodes; compares each node's type field.
     */
    public boolean containsNodeType(ObjectVector elems, int value) {
        int a = elems.size();
        for (int i = 0; i < a; i++) {
            if (value == ((SqlNode) elems.elementAt(i)).type)
                return true;
        }
        return false;
    }
    
    /**
     * Concatenates non-null texts and stops before the first text exactly equal to until
     * (case-sensitive). For "a", " ", "=", "?" with "=", the result is "a ". A null until joins
     * everything.
     */
    public String joinUntil(ObjectVector elems, String until) {
        StringBuilder b = new StringBuilder();
        SqlNode s;
        String a = null;
        int n = elems.size();
        for (int i = 0; i < n; i++) {
        	s = (SqlNode) elems.elementAt(i);
        	if (s.text != null) {
        		if (until != null && until.equals(s.text))
        			break;
        		b.append(s.text);
        	}
        }
        return b.toString();
    }
    
	/**
	 * For SELECT, joins the FROM items into one name; a comma outside parentheses gives null. With
	 * space false, an unprefixed item at a parity position stops all further appending. Items must
	 * be non-empty, because charAt(0) is read.
	 */
	public String buildText(boolean space, BaseConnection connection) throws SQLException {
		String name = null;
		char c0;
		boolean ac = true;
		int parity = 1;
		boolean inset = false;
		if (getType() == TYPE_SELECT) {
			FromClauseCollector from = new FromClauseCollector();
			from.collectFromItems(parseTree, exceptions);
			int nfc = from.itemCount();
			if (nfc > 0) {
				name = "";
				for (int i = 0; i < nfc; i++) {
					String item = from.getItem(i);
					c0 = item.charAt(0);
					// parity starts at 1 and drops to 0 if an even-indexed item starts with '.' or
					// ':'. With items "s", ".", "t", no item hits parity, so the result is "s.t".
					if (i % 2 == 0 && (c0 == '.' || c0 == ':')) {
						parity = 0;
					}
					if (i % 2 == parity && c0 != '.' && c0 != ':') {
						if (space)
							name = name + " ";
						else
							ac = false;
					}
					// Only one level is tracked: any ')' clears inset, so commas after it end the
					// scan again.
					if (i > 0 && c0 == '(') {
						inset = true;
					} else if (c0 == ')') {
						inset = false;
					}
					if (!inset && c0 == ',') {
						// a comma delimited FROM clause gives no single name
						name = null;
						break;
					}
					if (ac) {
						// add space word delimiter if applicable
						if (name.length() > 0
								&& ".: (,".indexOf(name.charAt(name.length()-1)) < 0
								&& ".: ),".indexOf(c0) < 0)
							name = name + " ";
						name = name + item;
					}
				}
			}
		}
  		// Only identifierCaseMode 1 sends the name through QualifiedName.normalizeCase.
  		if (connection.identifierCaseMode == 1) {
			return QualifiedName.normalizeCase(name, connection);
  		}
		return name;
	}
	
    public String getText(BaseConnection connection) throws SQLException {
        return buildText(false, connection);
    }
    
    /**
     * Searches SELECT trees only; other statement types, and search errors, give false.
     */
    protected boolean hasNodeType(int index) {
    	boolean has = false;
    	NodeFinder nf  = null;
    	if (getType() == ParsedQuery.TYPE_SELECT) {
    		nf = new NodeFinder();
    		try {
    			if (nf.findFirstOfType(parseTree, index, exceptions) != null)
    				has = true;
    		} catch (SQLException e) {
    		}
    	}
        return has;
    }
    
	public boolean isPinned() {
		return pinned;
	}
	
	void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public boolean isExclusive() {
		return exclusive;
	}
	
	public void setCached(boolean cached) {
		this.cached = cached;
	}
	
	public boolean isCached() {
		return cached;
	}
	
	void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}
	
    public boolean hasReturningClause() {
    	boolean has = false;
    	// RETURNING has no node type; the parser keeps it as a token of an insert, update or delete.
    	has = containsToken(parseTree, "RETURNING");
        return has;
    }

    /**
     * Depth-first search over the node, its following siblings and all their descendants, matching
     * a whole token case-insensitively; recursion depth follows the tree's nesting.
     */
    private static boolean containsToken(SqlNode node, String word) {
        for (; node != null; node = node.nextSibling) {
            if (word.equalsIgnoreCase(node.text) || containsToken(node.firstChild, word))
                return true;
        }
        return false;
    }
    
    /**
     * UNKNOWN and INSERT fall back to a substring search of the raw SQL, so any occurrence of the
     * letters, as in a column named nowhere, counts. SELECT, UPDATE and DELETE use the tree, and
     * the remaining types give false.
     */
    public boolean hasWhereClause() {
    	boolean has = false;
    	NodeFinder nf  = null;
    	switch (getType()) {
	    	case TYPE_UNKNOWN:
	    	case TYPE_INSERT:
	    		has = sql.toLowerCase().indexOf("where") != -1;
	    		break;
    		case TYPE_SELECT:
    		case TYPE_UPDATE:
    		case TYPE_DELETE:
    			nf = new NodeFinder();
    			try {
    				SqlNode n = nf.findFirstOfType(parseTree, SqlNode.WHERE_CLAUSE, exceptions);
    				// A WHERE counts only when a node of type WHERE_CLAUSE exists and has a child.
    				if (n != null && n.firstChild != null)
    					has = true;
    			} catch (SQLException e) {
    			}
    			break;
    		case TYPE_CREATE_TABLE:
    		case TYPE_SPECIAL:
    			break;
    		default:
    			break;
    		}
        return has;
    }
    
    /**
     * Like hasOrderBy and hasHaving, this gives true only for SELECT trees containing the clause
     * node.
     */
    public boolean hasGroupBy() {
    	boolean has = false;
    	has = hasNodeType(SqlNode.GROUPBY_CLAUSE);
        return has;
    }
    
    public boolean hasOrderBy() {
    	boolean has = false;
    	has = hasNodeType(SqlNode.ORDERBY_CLAUSE);
        return has;
    }
    
    public boolean hasHaving() {
    	boolean has = false;
    	has = hasNodeType(SqlNode.HAVING_CLAUSE);
        return has;
    }
    
	/**
	 * True when a select item has an element equal, ignoring case, to a listed name or to "?".
	 * Because the "?" test sits in the inner loop, an empty array gives false, and non-SELECT
	 * (count -1) gives false too.
	 */
	public boolean containsAnyColumn(String[] list) throws SQLException {
		if (list == null) 
			return false;
		int sz = getSelectItemCount();
		for (int i = 0; i < sz; i++) {
			ObjectVector item = getSelectItem(i);
			for (int l = 0; l < list.length; l++) {
				if (containsKeyword(item, list[l]) || containsKeyword(item, "?")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * DISTINCT must be a whole element of the first select item.
	 */
	public boolean isDistinct() throws SQLException {
		if (getSelectItemCount() > 0 && containsKeyword(getSelectItem(0), "DISTINCT"))
			return true;
		else
			return false;
	}

    /**
     * A raw character scan; quoting is not considered.
     */
    private boolean containsPlaceholder(){
        return sql.indexOf('?') != -1;
    }

    private boolean containsEscape(){
        return sql.indexOf('{') != -1;
    }
    
    public ObjectVector getFields() {
    	ParamColumnCollector psh = new ParamColumnCollector();
    	return psh.collectParamColumns(parseTree, exceptions);
    }
   		
	/**
	 * For SELECT, when the tokenizer gave no list, reparses with OPTION_BATCH|OPTION_UPDATABLE and
	 * keeps that list. Each entry becomes a QualifiedName built from entry[0]'s child texts, with
	 * entry[1]'s text set as the original name. An empty list gives null.
	 */
	public ObjectVector getOrderByList() {
		try {
			if (getType() != TYPE_SELECT)
				return null;
			if (orderByList_ov == null) {
				orderByList_ov = new ParsedQuery(this, OPTION_BATCH | OPTION_UPDATABLE).orderByList_ov;
			}
			if (orderByList_ov == null || orderByList_ov.size() <= 0)
				return null;
			ObjectVector list = new ObjectVector();
			for (int i = 0, n = orderByList_ov.size(); i < n; i++) {
				String field;
				QualifiedName q = new QualifiedName();
				Object[] qualifiers = (Object[]) orderByList_ov.elementAt(i);
				SqlNode s = (SqlNode) qualifiers[0];
				s = s.firstChild;
				for (; s != null; s = s.nextSibling) {
					q.addPart(s.text);
				}
				s = (SqlNode) qualifiers[1];
				if (s != null) {
					String order;
					order = s.text;
					q.setOriginalName(order);
				}
				list.add(q);
			}
			return list;
		} catch (SQLException se) {
			return null;
		}
	}
    
    /**
     * Builds one RoutineNameParser per select item; non-SELECT statements, zero items and errors
     * give null.
     */
    public RoutineNameParser[] getSelectFields() {
        try {
    		if (getType() != TYPE_SELECT)
    			return null;
        	int sc = getSelectItemCount();
        	if (sc <= 0)
        		return null;
        	RoutineNameParser[] submit = new RoutineNameParser[sc];
        	for (int i = 0; i < sc; i++) {
        		ObjectVector item = getSelectItem(i);
        		submit[i] = new RoutineNameParser(item);
        	}
        	return submit;
        } catch (SQLException e) {
        	return null;
        }
    }
	
	/**
	 * Only CREATE_TABLE and UNKNOWN are not data statements.
	 */
	public boolean isDataStatement() {
		boolean data = false;
    	switch (type) {
	    	case ParsedQuery.TYPE_SELECT:
	    	case ParsedQuery.TYPE_INSERT:
	    	case ParsedQuery.TYPE_UPDATE:
	    	case ParsedQuery.TYPE_DELETE:
	    	case ParsedQuery.TYPE_SPECIAL:
	    		data = true;
	    		break;
    	}
    	return data;
	}

	/**
	 * True unless this is one INSERT INTO t [(columns)] VALUES (row) with nothing after the row, the
	 * only form a batch may turn into a multi-row INSERT or a COPY.
	 */
	public boolean isRewriteBlocked() {
		return type != TYPE_INSERT || insertQuery == null || hasSubqueries();
	}
    
    // class to encapsulate statement options
    
    public static class StatementOptions {
	    // to store selected statement features 
	    boolean cacheable = false;
	    boolean scrollable = false;
	    boolean updatable = false;

	    /**
	     * The second ParsedQuery constructor reads these package-private fields directly.
	     */
	    public StatementOptions (boolean cacheable, 
	    							boolean scrollable, boolean updatable) {
	    	this.cacheable = cacheable;
	    	this.scrollable = scrollable;
	    	this.updatable = updatable;
	    }
	}
    
}
