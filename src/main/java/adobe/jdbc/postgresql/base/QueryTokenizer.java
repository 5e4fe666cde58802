package adobe.jdbc.postgresql.base;

import adobe.jdbc.postgresql.util.ObjectVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns SQL text into the SqlNode tree that the visitors walk. Only leaves carry text, and the text
 * of the leaves in pre-order is the statement as written. Literals, quoted names, dollar quotes and
 * comments are single leaves, so a '?' or ';' inside them has no meaning. Statements are split at
 * ';', parentheses form PAREN_ROOT groups and JDBC escapes form escape nodes (types 8193 to 8214).
 * SELECT, INSERT, UPDATE and DELETE get their clause nodes; a SELECT, UPDATE or DELETE always has a
 * WHERE_CLAUSE node, empty when the text has no WHERE.
 */
final class QueryTokenizer
{
  private static final Set<String> CLAUSE_WORDS = new HashSet<String>(Arrays.asList(
      "from", "where", "group", "having", "window", "union", "intersect", "except", "order",
      "limit", "offset", "fetch", "for"));
  private static final Set<String> SET_OPERATORS = new HashSet<String>(Arrays.asList(
      "union", "intersect", "except"));
  private static final Set<String> TAIL_WORDS = new HashSet<String>(Arrays.asList(
      "limit", "offset", "fetch", "for"));
  private static final Set<String> MAIN_WORDS = new HashSet<String>(Arrays.asList(
      "select", "values", "insert", "update", "delete", "table"));

  public boolean escapesFound;
  public ObjectVector orderByList_ov;

  private EscapeProcessor escapes;
  private int flags;
  private boolean cacheable;
  private ParsedQuery owner;
  private BaseExceptions exceptions;

  private List<SqlNode> tokens;
  private int next;

  QueryTokenizer()
  {
  }

  QueryTokenizer(EscapeProcessor escapes, int flags)
  {
    this(escapes, flags, false);
  }

  QueryTokenizer(EscapeProcessor escapes, int flags, boolean cacheable)
  {
    this.escapes = escapes;
    this.flags = flags;
    this.cacheable = cacheable;
  }

  /**
   * Sets the query that receives the INSERT and UPDATE parts found by tokenize.
   */
  void attach(ParsedQuery owner, BaseExceptions exceptions)
  {
    this.owner = owner;
    this.exceptions = exceptions;
  }

  /**
   * Same as attach, used before parse.
   */
  void initialize(ParsedQuery owner, BaseExceptions exceptions)
  {
    attach(owner, exceptions);
  }

  /**
   * Builds the tree of whole statements: ROOT, then a STATEMENT_ROOT per statement with a
   * STATEMENT_SEPARATOR (holding the ';' leaf) between them.
   */
  SqlNode tokenize(String sql, char identQuote)
  {
    orderByList_ov = new ObjectVector();
    List<SqlNode> items = readAll(sql, identQuote);
    List<SqlNode> rootKids = new ArrayList<SqlNode>();
    List<SqlNode> current = new ArrayList<SqlNode>();

    for (SqlNode item : items) {
      if (isPunct(item, ";")) {
        flushStatement(current, rootKids);
        SqlNode sep = new SqlNode(SqlNode.STATEMENT_SEPARATOR);
        link(sep, Arrays.asList(item));
        rootKids.add(sep);
        current = new ArrayList<SqlNode>();
      } else {
        current.add(item);
      }
    }
    flushStatement(current, rootKids);

    SqlNode root = new SqlNode(SqlNode.ROOT);
    link(root, rootKids);
    return root;
  }

  /**
   * Builds a flat tree for a piece of SQL: one node holding the leaves, groups and escapes.
   */
  SqlNode parse(String sql, char identQuote)
  {
    SqlNode top = new SqlNode(SqlNode.UNKNOWN);
    link(top, readAll(sql, identQuote));
    return top;
  }

  private List<SqlNode> readAll(String sql, char identQuote)
  {
    lex(sql, identQuote);
    List<SqlNode> items = new ArrayList<SqlNode>();
    while (next < tokens.size()) {
      readItems(items, null);
      // a stray closing token ends no group here
      if (next < tokens.size())
        items.add(tokens.get(next++));
    }
    return items;
  }

  // ---------------------------------------------------------------------------------------------
  // Lexer: the text as a list of leaves.

  private void lex(String sql, char q)
  {
    tokens = new ArrayList<SqlNode>();
    next = 0;
    int n = sql.length();
    int pos = 0;

    while (pos < n) {
      int start = pos;
      char c = sql.charAt(pos);
      char c1 = pos + 1 < n ? sql.charAt(pos + 1) : '\0';
      int type = SqlNode.UNKNOWN;

      if (Character.isWhitespace(c)) {
        while (pos < n && Character.isWhitespace(sql.charAt(pos)))
          pos++;
        type = SqlNode.WHITESPACE;
      } else if (c == '-' && c1 == '-') {
        while (pos < n && sql.charAt(pos) != '\n' && sql.charAt(pos) != '\r')
          pos++;
        type = SqlNode.WHITESPACE;
      } else if (c == '/' && c1 == '*') {
        int depth = 1;
        pos += 2;
        while (pos < n && depth > 0) {
          if (sql.startsWith("/*", pos)) {
            depth++;
            pos += 2;
          } else if (sql.startsWith("*/", pos)) {
            depth--;
            pos += 2;
          } else {
            pos++;
          }
        }
        pos = Math.min(pos, n);
        type = SqlNode.WHITESPACE;
      } else if (c == '\'') {
        pos = endOfQuoted(sql, pos, '\'', false);
      } else if ((c == 'E' || c == 'e') && c1 == '\'') {
        pos = endOfQuoted(sql, pos + 1, '\'', true);
      } else if (c == q) {
        pos = endOfQuoted(sql, pos, q, false);
      } else if (c == '$') {
        pos = endOfDollar(sql, pos);
      } else if (c == '?') {
        pos++;
        type = SqlNode.PARAMETER;
      } else if (c == ',') {
        pos++;
        type = SqlNode.COMMA;
      } else if (CharClassifier.isIdentifierStart(c)) {
        while (pos < n && CharClassifier.isIdentifierPart(sql.charAt(pos)))
          pos++;
      } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(c1))) {
        pos++;
        while (pos < n && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'
            || ((sql.charAt(pos) == '+' || sql.charAt(pos) == '-')
                && (sql.charAt(pos - 1) == 'e' || sql.charAt(pos - 1) == 'E'))))
          pos++;
      } else if ((c == ':' && c1 == ':') || (c == '<' && (c1 == '>' || c1 == '=')) || (c == '>' && c1 == '=')
          || (c == '!' && c1 == '=') || (c == '|' && c1 == '|')) {
        pos += 2;
      } else {
        pos++;
      }
      tokens.add(new SqlNode(type, sql.substring(start, pos)));
    }
  }

  // Returns the position after a quoted item starting at pos. Unterminated items run to the end.
  private static int endOfQuoted(String sql, int pos, char quote, boolean backslash)
  {
    int n = sql.length();
    pos++;
    while (pos < n) {
      char c = sql.charAt(pos);
      if (backslash && c == '\\') {
        pos += 2;
      } else if (c == quote) {
        if (pos + 1 < n && sql.charAt(pos + 1) == quote)
          pos += 2;
        else
          return pos + 1;
      } else {
        pos++;
      }
    }
    return n;
  }

  // A $tag$...$tag$ string, or a $n parameter reference, or a lone '$'.
  private static int endOfDollar(String sql, int pos)
  {
    int n = sql.length();
    int j = pos + 1;
    if (j < n && Character.isDigit(sql.charAt(j))) {
      while (j < n && Character.isDigit(sql.charAt(j)))
        j++;
      return j;
    }
    while (j < n && sql.charAt(j) != '$' && CharClassifier.isIdentifierPart(sql.charAt(j)))
      j++;
    if (j < n && sql.charAt(j) == '$'
        && (j == pos + 1 || CharClassifier.isIdentifierStart(sql.charAt(pos + 1)))) {
      String tag = sql.substring(pos, j + 1);
      int end = sql.indexOf(tag, j + 1);
      return end < 0 ? n : end + tag.length();
    }
    return pos + 1;
  }

  // ---------------------------------------------------------------------------------------------
  // Groups: parentheses and escapes.

  /**
   * Reads items into out until the tokens run out or until closer (not consumed) appears.
   */
  private void readItems(List<SqlNode> out, String closer)
  {
    while (next < tokens.size()) {
      SqlNode t = tokens.get(next);
      if (closer != null && isPunct(t, closer))
        return;
      next++;
      if (isPunct(t, "(")) {
        List<SqlNode> kids = new ArrayList<SqlNode>();
        kids.add(t);
        readItems(kids, ")");
        if (next < tokens.size() && isPunct(tokens.get(next), ")"))
          kids.add(tokens.get(next++));
        SqlNode group = new SqlNode(SqlNode.PAREN_ROOT);
        link(group, kids);
        out.add(group);
      } else if (isPunct(t, "{")) {
        readEscape(t, out);
      } else {
        out.add(t);
      }
    }
  }

  /**
   * Handles the text after '{'. A known escape keyword gives an escape node, or, when the escape
   * processor answers KIND_SINGLE for the kind, the body without its braces. Anything else leaves
   * the brace as a plain leaf.
   */
  private void readEscape(SqlNode lbrace, List<SqlNode> out)
  {
    int k = skipSpace(tokens, next);
    if (k >= tokens.size()) {
      out.add(lbrace);
      return;
    }
    SqlNode kw = tokens.get(k);
    int kind = 0;
    if (kw.type == SqlNode.PARAMETER) {
      int e = skipSpace(tokens, k + 1);
      if (e < tokens.size() && isPunct(tokens.get(e), "=")) {
        int c = skipSpace(tokens, e + 1);
        if (c < tokens.size() && "call".equalsIgnoreCase(tokens.get(c).text)) {
          kind = SqlNode.CALL_FUNCTION_ESCAPE;
        }
      }
    } else if (kw.type == SqlNode.UNKNOWN) {
      String w = kw.text.toLowerCase();
      if (w.equals("d"))
        kind = SqlNode.DATE_ESCAPE;
      else if (w.equals("t"))
        kind = SqlNode.TIME_ESCAPE;
      else if (w.equals("ts"))
        kind = SqlNode.TIMESTAMP_ESCAPE;
      else if (w.equals("fn"))
        kind = SqlNode.FUNCTION_ESCAPE;
      else if (w.equals("oj"))
        kind = SqlNode.OUTER_JOIN_ESCAPE;
      else if (w.equals("call"))
        kind = SqlNode.CALL_PROCEDURE_ESCAPE;
      else if (w.equals("escape"))
        kind = SqlNode.ESCAPE_ESCAPE;
      else if (w.equals("limit"))
        kind = -1; // {limit n [offset m]} is plain SQL once the braces are gone
    }
    int mode = escapes == null ? EscapeProcessor.KIND_PAIR
        : (kind == -1 ? EscapeProcessor.KIND_SINGLE : escapes.getFlagCount(kind));
    if (kind == 0 || mode == EscapeProcessor.KIND_NONE || (kind == -1 && escapes == null)) {
      out.add(lbrace);
      return;
    }

    // Head: the brace and keyword leaves. Whitespace is folded into the leaf before it, so the
    // parts of the escape sit at fixed child positions.
    List<SqlNode> head = new ArrayList<SqlNode>();
    head.add(lbrace);
    absorbSpace(lbrace);
    if (kind == SqlNode.CALL_FUNCTION_ESCAPE) {
      while (!"call".equalsIgnoreCase(tokens.get(next).text)) {
        SqlNode part = tokens.get(next++);
        absorbSpace(part);
        head.add(part);
      }
    }
    kw = tokens.get(next++);
    absorbSpace(kw);

    List<SqlNode> body = new ArrayList<SqlNode>();
    readItems(body, "}");
    SqlNode rbrace = null;
    if (next < tokens.size())
      rbrace = tokens.get(next++);

    if (mode == EscapeProcessor.KIND_SINGLE && rbrace != null) {
      // The body stays as written; {oj ...} also loses its keyword.
      if (kind != SqlNode.OUTER_JOIN_ESCAPE)
        out.add(kw);
      out.addAll(body);
      return;
    }

    List<SqlNode> kids = new ArrayList<SqlNode>(head);
    kids.add(kw);
    boolean valid = rbrace != null;
    switch (kind) {
      case SqlNode.DATE_ESCAPE:
      case SqlNode.TIME_ESCAPE:
      case SqlNode.TIMESTAMP_ESCAPE:
      case SqlNode.ESCAPE_ESCAPE:
        // the literal is the third child
        valid = valid && !body.isEmpty() && body.get(0).text != null && body.get(0).text.startsWith("'");
        kids.addAll(body);
        break;

      case SqlNode.FUNCTION_ESCAPE: {
        SqlNode name = body.isEmpty() ? null : body.get(0);
        int index = isWordLeaf(name) ? FunctionEscape.getFunctionIndex(name.text) : -1;
        if (valid && index < 0 && escapes != null) {
          // an unknown function is passed to the server as written
          out.addAll(body);
          return;
        }
        valid = valid && index >= 0;
        if (valid) {
          // the name's node type is its function index
          name.type = index;
          kids.add(name);
          addArgumentList(body, 1, kids);
        } else {
          kids.addAll(body);
        }
        break;
      }

      case SqlNode.CALL_PROCEDURE_ESCAPE:
      case SqlNode.CALL_FUNCTION_ESCAPE: {
        int i = 0;
        List<SqlNode> nameParts = new ArrayList<SqlNode>();
        while (i < body.size() && isNamePart(body.get(i)))
          nameParts.add(body.get(i++));
        valid = valid && !nameParts.isEmpty();
        if (valid) {
          SqlNode name = new SqlNode(SqlNode.UNKNOWN);
          link(name, nameParts);
          kids.add(name);
          addArgumentList(body, i, kids);
        } else {
          kids.addAll(body);
        }
        break;
      }

      default:
        kids.addAll(body);
        break;
    }
    if (rbrace != null)
      kids.add(rbrace);

    if (!valid) {
      out.addAll(kids);
      return;
    }
    SqlNode escape = new SqlNode(kind);
    link(escape, kids);
    out.add(escape);
    escapesFound = true;
  }

  /**
   * Adds the node holding the argument list of a {fn} or {call} escape: the items from start up
   * to and including the first parenthesis group, with each argument in an ESCAPE_PARAMETER node
   * and the commas as COMMA nodes. Whitespace around an argument stays outside its node. The
   * items after the group follow as siblings.
   */
  private static void addArgumentList(List<SqlNode> body, int start, List<SqlNode> kids)
  {
    List<SqlNode> args = new ArrayList<SqlNode>();
    int i = start;
    while (i < body.size() && body.get(i).type == SqlNode.WHITESPACE)
      args.add(body.get(i++));
    if (i < body.size() && body.get(i).type == SqlNode.PAREN_ROOT) {
      List<SqlNode> inner = children(body.get(i++));
      int end = inner.size();
      if (end > 0 && isPunct(inner.get(end - 1), ")"))
        end--;
      args.add(inner.get(0));
      List<SqlNode> arg = new ArrayList<SqlNode>();
      for (int j = 1; j <= end; j++) {
        if (j == end || inner.get(j).type == SqlNode.COMMA) {
          addArgument(arg, args);
          if (j < end)
            args.add(inner.get(j));
          arg = new ArrayList<SqlNode>();
        } else {
          arg.add(inner.get(j));
        }
      }
      if (end < inner.size())
        args.add(inner.get(end));
    } else {
      // no argument list, so the whitespace read above belongs after the (empty) list node
      i = start;
    }
    SqlNode list = new SqlNode(SqlNode.UNKNOWN);
    link(list, args);
    kids.add(list);
    kids.addAll(body.subList(i, body.size()));
  }

  private static void addArgument(List<SqlNode> arg, List<SqlNode> args)
  {
    int first = 0;
    int last = arg.size();
    while (first < last && arg.get(first).type == SqlNode.WHITESPACE)
      args.add(arg.get(first++));
    while (last > first && arg.get(last - 1).type == SqlNode.WHITESPACE)
      last--;
    if (first < last) {
      SqlNode p = new SqlNode(SqlNode.ESCAPE_PARAMETER);
      link(p, arg.subList(first, last));
      args.add(p);
    }
    args.addAll(arg.subList(last, arg.size()));
  }

  // Appends the whitespace tokens that follow to the text of leaf.
  private void absorbSpace(SqlNode leaf)
  {
    while (next < tokens.size() && tokens.get(next).type == SqlNode.WHITESPACE)
      leaf.text = leaf.text + tokens.get(next++).text;
  }

  // ---------------------------------------------------------------------------------------------
  // Statements and clauses.

  private void flushStatement(List<SqlNode> items, List<SqlNode> rootKids)
  {
    boolean empty = true;
    for (SqlNode item : items)
      if (item.type != SqlNode.WHITESPACE)
        empty = false;
    if (empty) {
      rootKids.addAll(items);
      return;
    }

    int first = skipSpace(items, 0);
    if (first > 0 && (items.get(first).type == SqlNode.CALL_PROCEDURE_ESCAPE
        || items.get(first).type == SqlNode.CALL_FUNCTION_ESCAPE)) {
      // A call escape must be the statement's first child (ParsedQuery.isBareCall), so leading
      // whitespace goes into its brace leaf.
      StringBuilder space = new StringBuilder();
      for (SqlNode item : items.subList(0, first))
        space.append(item.text);
      SqlNode brace = items.get(first).firstChild;
      brace.text = space + brace.text;
      items = items.subList(first, items.size());
    }
    String w = word(items, skipSpace(items, 0));
    SqlNode statement;
    if ("select".equals(w) || "with".equals(w) || "values".equals(w)) {
      statement = new SqlNode(SqlNode.SELECT_STATEMENT);
      link(statement, buildSelect(items));
    } else {
      statement = new SqlNode(SqlNode.UNKNOWN_STATEMENT);
      if ("insert".equals(w))
        link(statement, buildInsert(items));
      else if ("update".equals(w))
        link(statement, buildUpdate(items));
      else if ("delete".equals(w))
        link(statement, buildDelete(items));
      else
        link(statement, items);
    }
    SqlNode root = new SqlNode(SqlNode.STATEMENT_ROOT);
    link(root, Arrays.asList(statement));
    rootKids.add(root);
  }

  /**
   * [WITH_CLAUSE] QUERY_EXP (select keyword, LIST_PART, FROM_CLAUSE, WHERE_CLAUSE, GROUPBY_CLAUSE,
   * HAVING_CLAUSE), SETOP_ROOT and further QUERY_EXPs, ORDERBY_CLAUSE, then the rest.
   */
  private List<SqlNode> buildSelect(List<SqlNode> items)
  {
    List<SqlNode> kids = new ArrayList<SqlNode>();
    int n = items.size();
    int i = skipSpace(items, 0);
    kids.addAll(items.subList(0, i));

    if ("with".equals(word(items, i))) {
      int j = i + 1;
      while (j < n && !MAIN_WORDS.contains(word(items, j)))
        j++;
      i = addClause(SqlNode.WITH_CLAUSE, items, i, j, kids);
    }

    while (i < n) {
      String w = word(items, i);
      if ("select".equals(w)) {
        i = buildQuery(items, i, kids);
      } else if (SET_OPERATORS.contains(w)) {
        int j = skipSpace(items, i + 1);
        if ("all".equals(word(items, j)) || "distinct".equals(word(items, j)))
          j = skipSpace(items, j + 1);
        i = addClause(SqlNode.SETOP_ROOT, items, i, j, kids);
      } else if ("order".equals(w)) {
        i = buildOrderBy(items, i, kids);
      } else if (TAIL_WORDS.contains(w)) {
        i = addClause(SqlNode.UNKNOWN, items, i, n, kids);
      } else {
        kids.add(items.get(i++));
      }
    }
    return kids;
  }

  private int buildQuery(List<SqlNode> items, int i, List<SqlNode> kids)
  {
    List<SqlNode> query = new ArrayList<SqlNode>();
    int n = items.size();
    boolean hasWhere = false;

    query.add(items.get(i++));
    i = addClause(SqlNode.LIST_PART, items, i, clauseEnd(items, i), query);

    while (i < n) {
      String w = word(items, i);
      if ("from".equals(w)) {
        i = addFrom(items, i, clauseEnd(items, i + 1), query);
      } else if ("where".equals(w) && !hasWhere) {
        i = addClause(SqlNode.WHERE_CLAUSE, items, i, clauseEnd(items, i + 1), query);
        hasWhere = true;
      } else if ("group".equals(w) || "having".equals(w) || "window".equals(w)) {
        if (!hasWhere)
          query.add(new SqlNode(SqlNode.WHERE_CLAUSE));
        hasWhere = true;
        int type = "group".equals(w) ? SqlNode.GROUPBY_CLAUSE
            : "having".equals(w) ? SqlNode.HAVING_CLAUSE : SqlNode.UNKNOWN;
        i = addClause(type, items, i, clauseEnd(items, i + 1), query);
      } else {
        break;
      }
    }
    if (!hasWhere)
      query.add(new SqlNode(SqlNode.WHERE_CLAUSE));

    SqlNode exp = new SqlNode(SqlNode.QUERY_EXP);
    link(exp, query);
    kids.add(exp);
    return i;
  }

  /**
   * ORDERBY_CLAUSE: the order and by leaves, then a LIST_PART of the items. An item that is a
   * plain (dotted) name, optionally followed by ASC or DESC, gets its name leaves in a node of
   * their own, and is listed in orderByList_ov as {name node, ASC/DESC leaf or null}.
   */
  private int buildOrderBy(List<SqlNode> items, int i, List<SqlNode> kids)
  {
    int n = items.size();
    int end = i + 1;
    while (end < n && !TAIL_WORDS.contains(word(items, end)))
      end++;
    List<SqlNode> clause = new ArrayList<SqlNode>();
    int j = skipSpace(items, i + 1);
    if ("by".equals(word(items, j)))
      j++;
    clause.addAll(items.subList(i, j));

    List<SqlNode> list = new ArrayList<SqlNode>();
    List<SqlNode> item = new ArrayList<SqlNode>();
    for (int k = j; k <= end; k++) {
      if (k == end || items.get(k).type == SqlNode.COMMA) {
        addOrderItem(item, list);
        if (k < end)
          list.add(items.get(k));
        item = new ArrayList<SqlNode>();
      } else {
        item.add(items.get(k));
      }
    }
    SqlNode listPart = new SqlNode(SqlNode.LIST_PART);
    link(listPart, list);
    clause.add(listPart);
    SqlNode order = new SqlNode(SqlNode.ORDERBY_CLAUSE);
    link(order, clause);
    kids.add(order);
    return end;
  }

  private void addOrderItem(List<SqlNode> item, List<SqlNode> list)
  {
    int first = skipSpace(item, 0);
    int last = first;
    while (last < item.size() && isNamePart(item.get(last)))
      last++;
    int rest = skipSpace(item, last);
    SqlNode direction = null;
    if (rest < item.size() && ("asc".equals(word(item, rest)) || "desc".equals(word(item, rest)))) {
      direction = item.get(rest);
      rest = skipSpace(item, rest + 1);
    }
    if (last == first || (rest < item.size() && !"nulls".equals(word(item, rest)))) {
      list.addAll(item);
      return;
    }
    list.addAll(item.subList(0, first));
    SqlNode name = new SqlNode(SqlNode.UNKNOWN);
    link(name, item.subList(first, last));
    list.add(name);
    list.addAll(item.subList(last, item.size()));
    orderByList_ov.addElement(new Object[] {name, direction});
  }

  /**
   * insert into, the target name (handed to the owner), the column list, values and the row. The
   * row is handed to the owner only for a single row with nothing after it.
   */
  private List<SqlNode> buildInsert(List<SqlNode> items)
  {
    List<SqlNode> kids = new ArrayList<SqlNode>();
    int n = items.size();
    int i = skipSpace(items, 0);
    i = skipSpace(items, i + 1);
    if ("into".equals(word(items, i)))
      i = skipSpace(items, i + 1);
    kids.addAll(items.subList(0, i));

    SqlNode target = new SqlNode(SqlNode.UNKNOWN);
    List<SqlNode> name = new ArrayList<SqlNode>();
    while (i < n && isNamePart(items.get(i)))
      name.add(items.get(i++));
    if (owner != null) {
      owner.setValuesNode(target);
      for (SqlNode part : name)
        owner.appendValuesNode(part);
    } else {
      link(target, name);
    }
    kids.add(target);

    int j = skipSpace(items, i);
    if ("as".equals(word(items, j)))
      j = skipSpace(items, skipSpace(items, j + 1) + 1);
    if (j < n && items.get(j).type == SqlNode.PAREN_ROOT && !isQuery(items.get(j))) {
      if (owner != null)
        owner.setColumnsNode(items.get(j));
      j = skipSpace(items, j + 1);
    }
    if ("values".equals(word(items, j))) {
      int row = skipSpace(items, j + 1);
      if (row < n && items.get(row).type == SqlNode.PAREN_ROOT && skipSpace(items, row + 1) == n
          && owner != null)
        owner.setSelectNode(items.get(row));
    }
    kids.addAll(items.subList(i, n));
    return kids;
  }

  /**
   * update ..., a node holding set and a LIST_PART of the assignments (handed to the owner),
   * FROM_CLAUSE, WHERE_CLAUSE, then the rest.
   */
  private List<SqlNode> buildUpdate(List<SqlNode> items)
  {
    List<SqlNode> kids = new ArrayList<SqlNode>();
    int n = items.size();
    int i = 0;
    while (i < n && !"set".equals(word(items, i)))
      kids.add(items.get(i++));
    if (i < n) {
      List<SqlNode> set = new ArrayList<SqlNode>();
      set.add(items.get(i));
      int end = i + 1;
      while (end < n && !"from".equals(word(items, end)) && !"where".equals(word(items, end))
          && !"returning".equals(word(items, end)))
        end++;
      i = addClause(SqlNode.LIST_PART, items, i + 1, end, set);
      SqlNode setNode = new SqlNode(SqlNode.UNKNOWN);
      link(setNode, set);
      kids.add(setNode);
      if (owner != null)
        owner.setOrderNode(setNode);
    }
    if ("from".equals(word(items, i))) {
      int end = i + 1;
      while (end < n && !"where".equals(word(items, end)) && !"returning".equals(word(items, end)))
        end++;
      i = addFrom(items, i, end, kids);
    }
    return addWhere(items, i, kids);
  }

  /**
   * delete ..., WHERE_CLAUSE, then the rest.
   */
  private List<SqlNode> buildDelete(List<SqlNode> items)
  {
    List<SqlNode> kids = new ArrayList<SqlNode>();
    int i = 0;
    while (i < items.size() && !"where".equals(word(items, i)) && !"returning".equals(word(items, i)))
      kids.add(items.get(i++));
    return addWhere(items, i, kids);
  }

  // Adds the WHERE_CLAUSE at i (empty when there is no WHERE there) and the items after it.
  private List<SqlNode> addWhere(List<SqlNode> items, int i, List<SqlNode> kids)
  {
    int n = items.size();
    if ("where".equals(word(items, i))) {
      int end = i + 1;
      while (end < n && !"returning".equals(word(items, end)))
        end++;
      i = addClause(SqlNode.WHERE_CLAUSE, items, i, end, kids);
    } else {
      kids.add(new SqlNode(SqlNode.WHERE_CLAUSE));
    }
    kids.addAll(items.subList(i, n));
    return kids;
  }

  // Puts items[from, to) into a new node of the given type, adds it to kids and returns to.
  private static int addClause(int type, List<SqlNode> items, int from, int to, List<SqlNode> kids)
  {
    SqlNode clause = new SqlNode(type);
    link(clause, items.subList(from, to));
    kids.add(clause);
    return to;
  }

  // A FROM_CLAUSE: the from leaf at i, then a TABLE_REFERENCE of the items up to end. Returns end.
  private static int addFrom(List<SqlNode> items, int i, int end, List<SqlNode> kids)
  {
    List<SqlNode> from = new ArrayList<SqlNode>();
    from.add(items.get(i));
    addClause(SqlNode.TABLE_REFERENCE, items, i + 1, end, from);
    addClause(SqlNode.FROM_CLAUSE, from, 0, from.size(), kids);
    return end;
  }

  // The index of the next clause keyword at or after i, or the end. "is distinct from" is no clause.
  private static int clauseEnd(List<SqlNode> items, int i)
  {
    for (; i < items.size(); i++) {
      String w = word(items, i);
      if (CLAUSE_WORDS.contains(w)) {
        int p = i - 1;
        while (p >= 0 && items.get(p).type == SqlNode.WHITESPACE)
          p--;
        if (!("from".equals(w) && p >= 0 && "distinct".equals(word(items, p))))
          return i;
      }
    }
    return items.size();
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers.

  private static void link(SqlNode parent, List<SqlNode> kids)
  {
    SqlNode prev = null;
    for (SqlNode kid : kids) {
      kid.parent = parent;
      kid.nextSibling = null;
      if (prev == null)
        parent.firstChild = kid;
      else
        prev.nextSibling = kid;
      prev = kid;
    }
  }

  private static List<SqlNode> children(SqlNode node)
  {
    List<SqlNode> kids = new ArrayList<SqlNode>();
    for (SqlNode c = node.firstChild; c != null; c = c.nextSibling)
      kids.add(c);
    return kids;
  }

  private static boolean isPunct(SqlNode node, String text)
  {
    return node.type == SqlNode.UNKNOWN && text.equals(node.text);
  }

  private static boolean isWordLeaf(SqlNode node)
  {
    return node != null && node.type == SqlNode.UNKNOWN && node.text != null
        && CharClassifier.isIdentifierStart(node.text.charAt(0));
  }

  // A part of a dotted name: a word, a quoted name, a number or a dot.
  private static boolean isNamePart(SqlNode node)
  {
    return node.type == SqlNode.UNKNOWN && node.text != null
        && (isWordLeaf(node) || node.text.charAt(0) == '"' || node.text.equals(".")
            || Character.isDigit(node.text.charAt(0)));
  }

  // The lowercased word at index i, or null.
  private static String word(List<SqlNode> items, int i)
  {
    if (i < items.size() && isWordLeaf(items.get(i)))
      return items.get(i).text.toLowerCase();
    return null;
  }

  private static int skipSpace(List<SqlNode> items, int i)
  {
    while (i < items.size() && items.get(i).type == SqlNode.WHITESPACE)
      i++;
    return i;
  }

  // True for a parenthesis group that starts with a query, as in INSERT INTO t (SELECT ...).
  private static boolean isQuery(SqlNode group)
  {
    List<SqlNode> kids = children(group);
    String w = word(kids, skipSpace(kids, 1));
    return "select".equals(w) || "values".equals(w) || "with".equals(w);
  }
}
