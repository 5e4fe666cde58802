/*
 * Runs a line-oriented SQL console over a SqlSession, reading from stdin or from a script file.
 * runLoop reads each line, and parseCommand matches its first word as a prefix of a Command name;
 * for SHOW and SET the second word is joined on first. The chosen case then drives the session.
 * Lines that match no command go to runSpecial, where parseEntry turns KEY=VALUE or KEY? lines
 * into entries of the settings map, and all other lines are read as SQL up to a semicolon.
 * buildProperties merges those settings with options loaded from a schema map file to form the
 * connection string used by CONNECT.
 */
package adobe.jdbc.postgresql.portal.impl.isql;

import adobe.jdbc.postgresql.base.BaseDriver;
import adobe.jdbc.postgresql.portal.impl.config.PortalServer;
import adobe.jdbc.postgresql.portal.impl.props.ConnectionStringException;
import adobe.jdbc.postgresql.portal.impl.show.ColumnTypeNames;
import adobe.jdbc.postgresql.portal.impl.show.DelimitedResultPrinter;
import adobe.jdbc.postgresql.portal.impl.show.DurationFormatter;
import adobe.jdbc.postgresql.portal.impl.util.FileStreams;
import adobe.jdbc.postgresql.portal.impl.util.XmlFactories;
import adobe.jdbc.postgresql.portal.impl.util.ValueUtil;
import adobe.jdbc.postgresql.portal.impl.util.StringUtil;
import adobe.jdbc.postgresql.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class InteractiveSql {
	/**
	 * rootName is lower-cased into HELP text in place of '&'; fullName starts every built
	 * connection string and is passed to connect.
	 */
	final String rootName;
	final String fullName;
	static final String TOOL_NAME = "ISQL";
	static final String PROMPT = TOOL_NAME + "> ";
	static final String CONTINUATION_PROMPT = "More" + StringUtil.repeat(TOOL_NAME.length() - 5, '>') + ' ';
	static final String MESSAGE_PREFIX = TOOL_NAME + ": ";
	/**
	 * A '|' padded with spaces to the width of MESSAGE_PREFIX, so untagged follow-on lines line up
	 * under tagged ones.
	 */
	static final String INDENT_PREFIX = '|' + StringUtil.repeat(MESSAGE_PREFIX.length() - 1, ' ');
	/**
	 * Keys are upper-cased by parseEntry, so USER and user share one entry; applySetting moves
	 * USER and PASSWORD out of this map and into the session.
	 */
	private Map<String, PropertyValue> settings;
	/**
	 * Raw connection-string fragments from a schema map file. They stay empty until a SCHEMAMAP
	 * setting loads one, and they are parsed again on each buildProperties call.
	 */
	private String configOptions = "";
	private String sessionOptions = "";
	public InteractiveSql(BaseDriver driver) {
		this.rootName = driver.getDriverRootName();
		this.fullName = driver.getDriverFullName();
		this.settings = new LinkedHashMap<>();
	}
	private int maxRows = 100;
	/**
	 * A first argument names a script that replaces stdin as input; it is opened before the banner
	 * so an unreadable path ends the run at once, and false is returned.
	 */
	public boolean main(String[] args) {
		if (args.length > 0) {
			File schemaFile = FileUtil.resolveFile(args[0], null);
			try {
				input = new FileInputStream(schemaFile);
			} catch (FileNotFoundException e) {
				printErr("Input script \"" + schemaFile + "\" could not be read because: " + e.getMessage(), true);
				return false;
			}
		}
		LocalDate now = LocalDate.now();
		println("Acme Interactive SQL (JDBC)", true);
		println("Copyright (c) 2020 - " + now.getYear() + " Acme Ltd. and/or its subsidiaries or affiliates. All Rights Reserved.", false);
		// try-with-resources closes the session once runLoop returns at end of input; EXIT and
		// QUIT leave through System.exit instead, so they skip this close.
		try (SqlSession session = new SqlSession(this)) {
			runLoop(session);
			// Only a script stream opened above is closed; stdin stays open.
			if (input != System.in) {
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace(err);
		} catch (SQLException e) {
			e.printStackTrace(err);
		}
		return true;
	}
	/**
	 * Declaration order sets both the HELP listing and the order in which parseCommand tests
	 * names. In helpText, '$' becomes the name with '_' shown as a space. parseCommand never
	 * prefix-matches SQL or COMMENT, and it returns SPECIAL_CASE when nothing matches.
	 */
	enum Command {	
		AUTOCOMMIT("$ - Set AUTOCOMMIT ON|OFF"),
		COMMIT("$ - Commit transation"),
		CONNECT("$ - Connect"),
		DISCONNECT("$ - Disconnect"),
		EXIT("$ - Quit"),
		HELP("$ - This text"),
		MAXROWS("$ [count] - Set maximum rows for query; default is 100"),
		SHOW_SCHEMAS("$ [schemaname] - Show a list of schemas"),
		SHOW_TABLES("$ [[schemaname.]tablename] - Show a list of tables"),
		SHOW_COLUMNS("$ [tablename] | [schemaname.tablename[.columnname]] - Show a summary of columns"),
		SHOW_URL("$ - Show the current connection string url"),
		SHOW_PROPERTIES("$ - Show the current set of <KEY>=<VALUE> pairs"),
		QUIT("$ - Quit"),
		ROLLBACK("$ - Roll back transaction"),
		SPECIAL_CASE(""),
		KEY("<$>[?[*]|=<VALUE>] - Sets <VALUE> on <KEY>; <KEY>? for prompt; <KEY>?* for secret prompt;"),
		SQL("End SQL Statements with a semi-colon ';'"),
		COMMENT("Comment lines start with a hash '#'");
		
		private final String helpText;
		Command(String helpText) {
			this.helpText = helpText;			
		}
	}
	/**
	 * Runs until readLine2 returns null at end of input; blank lines are skipped without a
	 * command.
	 */
	void runLoop(SqlSession session) {
		String line;
		while ((line = readLine2(PROMPT)) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			String[] args = StringUtil.split(line, ' ');
			// The second word is the argument for AUTOCOMMIT, CONNECT and MAXROWS; the SHOW cases
			// read their argument from the third word.
			String show = args.length > 1 ? args[1] : null;
			String cmdn = args[0];
			// When the first word is a prefix of SHOW or SET and a second word follows, the two
			// are joined with '_' so prefix matching can reach the two-word names: "sh tab"
			// becomes "sh_tab", which parseCommand upper-cases and matches to SHOW_TABLES.
			if (args.length > 1 && ("SHOW".startsWith(args[0].toUpperCase()) || ("SET".startsWith(args[0].toUpperCase())))) {
				cmdn += '_' + args[1];
			}
			Command cmd = parseCommand(cmdn);
			switch (cmd) {
			case AUTOCOMMIT:
				session.setAutoCommit(show);
				break;
			case COMMIT:	
				session.commit();
				break;
			case CONNECT:
				session.setSerializable();
				// With no argument, the URL is built with resolve true, so ${...} references and
				// prompted secrets are expanded. An argument is used as the whole connection
				// string.
				String connectionString = show == null ? buildConnectionString(true) : show;
				session.connect(fullName, connectionString, this.maxRows);				
				break;
			case DISCONNECT:
				session.disconnect();
				break;
			case EXIT:
			case QUIT:
				println("Goodbye", true);
				System.exit(0);
				break;
			case HELP:
				println("Commands available:", true);
				for (Command command : Command.values()) {
					println(command.helpText.replace("$", command.name().replace('_', ' ')).replace("&", rootName.toLowerCase()), false);
				}
				break;
			case MAXROWS:
				// No count resets to 100 and a negative count becomes 0. A non-numeric count is
				// reported and the limit kept. The value reaches the session only when CONNECT runs.
				try {
					this.maxRows = show == null ? 100 : Math.max(0, Integer.parseInt(show));
					println("Maximum rows " + this.maxRows, true);
				} catch (NumberFormatException e) {
					printErr("Invalid row count '" + show + '\'', true);
				}
				break;
			case ROLLBACK:
				session.rollback();
				break;
			case SHOW_SCHEMAS:
				session.listSchemas(args.length > 2 ? args[2] : null);
				break;
			case SHOW_TABLES:				
				if (args.length > 2) {
					// A single part is taken as the schema. From "public.orders" the schema is
					// public and the table is orders; any parts past the second are ignored.
					String[] opts = StringUtil.split(args[2], '.');
					if (opts.length == 1) {
						session.listTables(opts[0], null);
					} else {
						session.listTables(opts[0], opts[1]);
					}
				} else {
					session.listTables(null, null);
				}
				break;
			case SHOW_COLUMNS:
				if (args.length > 2) {
					// Here a single part is the table and the schema goes as null.
					// "public.orders.id" narrows the listing to one column, and parts past the
					// third are ignored.
					String[] opts = StringUtil.split(args[2], '.');
					if (opts.length == 1) {
						session.listColumns(null, opts[0], null);
					} else if (opts.length == 2) {
						session.listColumns(opts[0], opts[1], null);
					} else {
						session.listColumns(opts[0], opts[1], opts[2]);
					}
				} else {
					session.listColumns(null, null, null);
				}
				break;
			case SHOW_PROPERTIES:
				// With resolve false, only each value's toString is used, so secrets show as
				// <masked> and references appear as written.
				println(buildProperties(false).toString(), false);
				break;
			case SHOW_URL:
				println(buildConnectionString(false), false);
				break;
			// Lines that match no command name are either settings or SQL; runSpecial decides
			// which.
			case SPECIAL_CASE:
				runSpecial(line, session);				
				break;
			case COMMENT:
				break;
			default:
				printErr("Command not implemented", true);
				break;
			}
		}
	}
	/**
	 * Layers three sources in order: config options, session options, then settings, so a later
	 * source overwrites a key set by an earlier one. A fragment that fails to parse is reported
	 * with its offset and adds nothing, while the other layers still apply. resolve chooses
	 * between the value sent to the server and the value shown to the user.
	 */
	private Properties buildProperties(boolean resolve){
		Properties properties = new Properties();
		try {
			properties.putAll(adobe.jdbc.postgresql.portal.impl.props.ConnectionStringParser.parse(configOptions));
		} catch (ConnectionStringException e1) {
			printErr(String.format("Error parsing portion of connection string \"%s\" at offset %d", configOptions, e1.getOffset()), true);
		}
		try {
			properties.putAll(adobe.jdbc.postgresql.portal.impl.props.ConnectionStringParser.parse(sessionOptions));
		} catch (ConnectionStringException e1) {
			printErr(String.format("Error parsing portion of connection string \"%s\" at offset %d", sessionOptions, e1.getOffset()), true);
		}
		for (Map.Entry<String, PropertyValue> entry : settings.entrySet()) {
			properties.put(entry.getKey(), resolve ? entry.getValue().resolve() : entry.getValue().toString());
		}
		// Each value that ValueUtil flags is replaced with its converted form under the same key.
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			if (ValueUtil.needsConversion(entry.getValue().toString())) {
				properties.put(entry.getKey(), ValueUtil.convert(entry.getValue().toString()));
			}
		}
		return properties;
	}
	/**
	 * Appends each key=value; pair after fullName in the iteration order of Properties, which is
	 * not the order in which keys were set. With resolve true the real values go in, so the result
	 * can hold secrets.
	 */
	private String buildConnectionString(boolean resolve) {
		Properties properties = buildProperties(resolve);
		StringBuilder builder = new StringBuilder();
		builder.append(fullName);
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			builder.append(entry.getKey()).append('=').append(entry.getValue().toString()).append(';');
		}
		// Drops the separator after the last pair; with no pairs, a ';' ending fullName itself
		// would be trimmed.
		if (builder.charAt(builder.length() - 1) == ';') {
			builder.setLength(builder.length() - 1);
		}
		return builder.toString();
	}	
	private void loadSchemaMap(String schemaFileLoc) {
		File schemaFile = FileUtil.resolveFile(schemaFileLoc, "SchemaMap");
		// A missing file is ignored without a message, leaving earlier options as they were.
		if (! schemaFile.exists()) {
			return;
		}
		XMLStreamReader parser;
		try (InputStream in = FileStreams.openInput(schemaFile)) {
			parser = XmlFactories.inputFactory().createXMLStreamReader(in, StandardCharsets.UTF_8.name());
			while (parser.hasNext()) {
				// Takes the text of every ConfigOptions or SessionOptions element at any depth,
				// and if one appears twice the later text wins. All other elements and events are
				// skipped.
				switch (parser.next()) {
				case XMLStreamConstants.START_ELEMENT:
					switch (parser.getLocalName()) {
					case "ConfigOptions":
						configOptions = parser.getElementText();
						break;
					case "SessionOptions":
						sessionOptions = parser.getElementText();
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			parser.close();
		} catch (XMLStreamException | IOException e) {
			// On an XML or I/O error, options already read stay set and the others keep their old
			// values.
			printErr("An error occured attempting to read from " + schemaFileLoc + '.' + " The specific error was {" + e.getMessage() + '}', true);
		}
	}
	/**
	 * Stream fields used by all output and input here; main swaps input for a script file when
	 * given one.
	 */
	InputStream input = System.in;
	PrintStream out = System.out;
	PrintStream err = System.err;

	/**
	 * Flushing err first keeps a pending error line ahead of this one on a shared terminal. useTag
	 * picks MESSAGE_PREFIX for a first line and INDENT_PREFIX for follow-on lines.
	 */
	void println(String msg, boolean useTag) {
		err.flush();
		out.print(useTag ? MESSAGE_PREFIX : INDENT_PREFIX);
		out.println(msg);
		out.flush();
	}
	PrintStream getOut() {
		return out;
	}
	/**
	 * Mirror of println for errors, followed by a one-second pause that ignores interrupts. Every
	 * call pays that pause, including both lines of an ambiguous-command message.
	 */
	void printErr(String msg, boolean useTag) {
		out.flush();
		err.print(useTag ? MESSAGE_PREFIX: INDENT_PREFIX);
		err.println(msg);
		err.flush();
		PortalServer.sleepUninterruptibly(1000L);
	}
	/**
	 * With full set, the stack trace is captured and the platform line separator is replaced by
	 * '\n', so the split below also breaks Windows-style text; otherwise only the message is
	 * shown. The first line gets the tag and the rest get the indent.
	 */
	void printError(Exception e, boolean full){
		getOut().flush();
		String toBeshown;
		if (full) {
			try (StringWriter writer = new StringWriter()) {
				e.printStackTrace(new PrintWriter(writer, true));
				toBeshown = writer.toString().replace(System.getProperty("line.separator"), "\n");
			} catch (IOException x) {
				toBeshown = e.getMessage();
			}
		} else {
			toBeshown = e.getMessage();
		}
		String[] lines = StringUtil.split(toBeshown, '\n');
		err.println(MESSAGE_PREFIX + lines[0]);		
		for (int i = 1; i < lines.length; i++) {
			err.println(INDENT_PREFIX + lines[i]);
		}
		err.flush();
		PortalServer.sleepUninterruptibly(1000L);
	}	
	void printDelimited(ResultSet rows) throws SQLException {
		DelimitedResultPrinter.showDelimited(getOut(), rows, false, '|');
	}
	void printGrid(ResultSet rows) throws SQLException {
		ColumnTypeNames.showGrid(getOut(), rows, false);
	}
	
	/**
	 * Appends continuation lines, each trimmed and joined with one space, until the text ends in
	 * ';', then drops that ';'. Example: "select *" then "from t;" yields "select * from t". At
	 * end of input, the text is returned as gathered, without a semicolon.
	 */
	String readStatement(String line) {		
		while (! line.endsWith(";")) {
			String segment = readLine2(CONTINUATION_PROMPT);
			if (segment == null) {
				return line;
			}
			line = line + ' ' + segment.trim();
		}
		return line.substring(0, line.length() - 1).trim();
	}	
	/**
	 * Reads one byte at a time, casts each to char, and returns the line without its terminator. A
	 * '\n' before any text is skipped, so with CRLF input the '\r' ends a line and the next read
	 * drops the '\n' that follows. An I/O error counts as end of input. null means end of input
	 * with nothing read, so a final unterminated line is still returned once.
	 */
	String readLine2(String prompt) {
		getOut().print(prompt);
		getOut().flush();
		StringBuilder builder = new StringBuilder();		
		while (true) {
			int val;
			try {
				val = input.read();
			} catch (IOException e) {
				val = -1;
			}
			// echo script input so the output shows what was run
			if (input != System.in && val != -1) {
				out.print((char) val);
			}
			if (val == '\n' && builder.length() == 0) {
				continue;
			}
			if (val == -1 && builder.length() == 0) {
				return null;
			}
			if (val == '\r' || val == '\n' || val == -1) {
				return builder.toString();			
			}
			builder.append((char) val);
		}
	}
	private static final String[] OK_OPTION = { "OK" };
	/**
	 * Uses the console when one is attached. Otherwise it shows a Swing dialog with a single OK
	 * button and returns whatever the field holds, however the dialog was closed.
	 */
	static String readInput(String prompt) {
		if (System.console() != null) {
			return System.console().readLine(prompt);
		}
		JPanel myPanel = new JPanel();
		JLabel label = new JLabel(prompt);
		JTextField textField = new JTextField(10);
		myPanel.add(label);
		myPanel.add(textField);
		JOptionPane.showOptionDialog(null, myPanel, "Input", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, OK_OPTION, OK_OPTION[0]);
		return textField.getText();
	}
	/**
	 * Same flow as readInput, but the console hides typing and the dialog uses a password field,
	 * and the result is a char array.
	 */
	static char[] readSecret(String prompt) {
		if (System.console() != null) {
			return System.console().readPassword(prompt);
		}
		JPanel myPanel = new JPanel();
		JLabel label = new JLabel(prompt);
		JPasswordField textField = new JPasswordField(10);
		myPanel.add(label);
		myPanel.add(textField);
		JOptionPane.showOptionDialog(null, myPanel, "Secret Input", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, OK_OPTION, OK_OPTION[0]);
		return textField.getPassword();
	}
	/**
	 * "?" and any word starting with '#' are handled first. The upper-cased first word is then
	 * tested as a prefix of each command name except SQL and COMMENT. One match returns that
	 * command and none returns SPECIAL_CASE. Several matches print the choices and return COMMENT,
	 * so the line is dropped.
	 */
	Command parseCommand(String command) {
		Command cmd = null;
		int spad = command.indexOf(' ');
		String normalized = (spad == -1 ? command : command.substring(0, spad)).toUpperCase();
		if (normalized.equals("?")) {
			return Command.HELP;
		}
		if (normalized.startsWith("#")) {
			return Command.COMMENT;
		}
		int count = 0;
		StringBuilder options = new StringBuilder();
		for (Command each : Command.values()) {
			if (each == Command.SQL) continue;
			if (each == Command.COMMENT) continue;
			if (each.name().startsWith(normalized)) {
				cmd = each;
				if (count > 0) {
					options.append('|');
				}
				options.append(each.name());
				count ++;
			}
		}
		// Example: "co" matches COMMIT and CONNECT, giving "Did you mean COMMIT or CONNECT?";
		// three or more names read as "A, B, or C", with '_' shown as a space.
		switch (count) {
		case 0:
			cmd = Command.SPECIAL_CASE;
			break;
		case 1:
			break;
		default:
			String poss = options.toString();
			if (count == 2) {
				poss = poss.replace("|", " or ");
			} else {
				int last = poss.lastIndexOf('|');
				poss = poss.substring(0, last) + ", or " + poss.substring(last + 1);
				poss = poss.replace("|", ", ");
			}
			poss = poss.replace('_', ' ');
			printErr("Ambiguous command. Did you mean " + poss + '?', true);
			printErr("Type HELP for command list", false);
			cmd = Command.COMMENT;
			break;
		}
		return cmd;
	}
	private void runSpecial(String args, SqlSession session) {
		// parseEntry's result picks the path: null means SQL, an empty string means the line was
		// ignored, and a key means a setting was stored.
		String key = parseEntry(args);
		Command command = Command.COMMENT;
		if (key == null) {
			command = Command.SQL;
		} else if (! key.isEmpty()) {
			command = Command.KEY;
		}
		switch (command) {
		case KEY:
			applySetting(key, session);
			break;
		case SQL:
			StringBuilder builder = new StringBuilder(readStatement(args));
			// The timing covers only the execute call, not the reading of continuation lines, and
			// is printed only when execute returns true.
			long elapsed = System.currentTimeMillis();
			boolean result = session.execute(builder.toString(), true);
			elapsed = System.currentTimeMillis() - elapsed;
			if (result) {
				String duration = DurationFormatter.duration(elapsed);
				println("Elapsed time = " + duration, true);
			}
			break;
		default:
			break;
		}
	}
	private void applySetting(String key, SqlSession session) {		
		// key arrives upper-cased from parseEntry, matching how settings stores it. USER and
		// PASSWORD are resolved, handed to the session and removed, so they never show in SHOW
		// PROPERTIES or the built URL. SCHEMAMAP stays in settings and loads the file named by its
		// resolved value, and other keys wait in settings for CONNECT.
		String normalKey = key.toUpperCase();
		switch (normalKey) {
		case "USER":
			session.setUser(settings.get(key).resolve());
			settings.remove(key);
			break;
		case "PASSWORD":
			session.setPassword(settings.get(key).resolve());
			settings.remove(key);
			break;
		case "SCHEMAMAP":
			loadSchemaMap(ValueUtil.toFileName(settings.get(key).resolve()));
			break;
		default: 
			break;
		}
	}
	/**
	 * "K=V" stores V, so "a=b=c" gives key A and value "b=c". "K?" prompts for a value, and "K?*"
	 * prompts with masking. A '?' elsewhere is literal. A line with an '=' or a trailing '?' is a
	 * setting, unless its key holds a space, as in "update t set a = 1". "K=" with no value returns
	 * null, so the line goes down the SQL path.
	 */
	private String parseEntry(String args) {
		StringBuilder builder = new StringBuilder();
		String key = null;
		boolean eotMarker = false;
		boolean masked = false;
		for (int i = 0; i < args.length(); i++){
			Character c = args.charAt(i);
			switch (c){
			case '?':
				// A trailing "?*" sets masking and skips the '*', so the '?' then counts as the
				// last character.
				if (i == args.length() - 2 && args.charAt(args.length() - 1) == '*') {
					masked = true;
					i++;
				}
				if (i == args.length() - 1) {
					// An '=' has already split off a key, as in "a=b?", so the line is reported
					// and ignored.
					if (key != null) {
						printErr("Ignorning malformed entry '" + args + '\'', true);
						return "";
					}
					key = builder.toString();
					eotMarker = true;
				} else {
					builder.append(c);
				}
				break;
			case '=':
				// Only the first '=' splits; any later ones stay in the value.
				if (key == null) {
					key = builder.toString();
					builder.setLength(0);
				} else {
					builder.append(c);
				}
				break;
			default:
				builder.append(c);
				break;
			}
		}
		if (key == null || key.trim().contains(" ")) {
			return null;		
		}
		PropertyValue value = null;
		if (eotMarker) {			
			// The prompt shows the key upper-cased, and a prompted value replaces any earlier one
			// for that key.
			String prompt = String.format("Enter a value for %s: ", key.toUpperCase());
			value = masked ? PropertyValue.promptSecret(prompt) : PropertyValue.promptPlain(prompt);
		} else if (builder.length() > 0) {
			value = new PropertyValue(builder.toString());
		} else {
			return null;
		}
		// Keys are stored and returned upper-cased, so a later entry for the same key in any case
		// replaces the earlier one.
		settings.put(key.toUpperCase(), value);		
		return key.toUpperCase();
	}	
}
