/*
 * Holds the broker's startup settings and moves them between three forms: --NAME=value
 * command-line arguments, NAME=value configuration lines, and a java command line that starts a
 * Broker with the same settings. parseArguments and readConfiguration both pass each name/value
 * pair to applyOption, which uppercases the name, matches it to a BrokerConstants key and
 * validates numbers and ports. buildCommandLine writes the settings back out as --NAME=value
 * arguments so that parseArguments in the new process can read them. Static helpers find a Java
 * installation, its launcher and the directory or archive a class was loaded from.
 */
package adobe.jdbc.broker;

import com.ellefen.portal.api.LoggerAPI;

import adobe.jdbc.broker.utilities.BrokerLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static adobe.jdbc.broker.BrokerConstants.*;

public class BrokerConfig {
    public final LoggerAPI logApi;

    /* Startup options */
    public String jvmClasspath = null;
    public File jvmPath = null;
    public String jvmArgs = null;
    public int brokerIdleTimeout = 60;
    public int brokerPortNumber = adobe.jdbc.broker.client.BrokerClientPlugin.DEFAULT_PORT;
    public int brokerPingInterval = 30;
    public int maxConnectionsPerServer = 5;
    public int serverIdleTimeout = 300;
    public int serverLaunchTimeout = 30;
    public static int defaultPingInterval = 30;
    /**
     * Zero unless SERVERLISTENERPORT sets it; ServerListener binds any free port when it is zero
     * and stores the bound port back here, and volatile makes that write visible to other threads.
     */
    public volatile int serverListenerPort = 0;
    public final File userDir = new File(System.getProperty("user.dir"));

    /**
     * The global LogManager is reconfigured from a properties file, when one exists, before the
     * given logger is wrapped; the LoggerAPI constructor skips this.
     */
    public BrokerConfig(Logger logger) {
        initializeLogging();
        logApi = new BrokerLogger(logger);
    }

    public BrokerConfig(LoggerAPI logApi) {
        this.logApi = logApi;
    }

    /**
     * ddbrokerlogging.properties in userDir wins over ddlogging.properties; if neither is a
     * regular file the LogManager is left as it is.
     */
    private void initializeLogging() {
        File loggingProps = new File(userDir, "ddbrokerlogging.properties");
        if(!loggingProps.isFile()) {
            loggingProps = new File(userDir, "ddlogging.properties");
        }
        if(loggingProps.isFile()) {
            LogManager logManager = LogManager.getLogManager();
            try(InputStream in = new FileInputStream(loggingProps)) {
                // A security or read failure is ignored, so startup continues with whatever
                // logging configuration was already in place.
                logManager.readConfiguration(in);
            } catch (SecurityException|IOException ignored) {
            }
        }
    }

    /**
     * Group 1 is the letters-only name and group 2 everything after the first '=';
     * "--BrokerPortNumber=7000" gives "BrokerPortNumber" and "7000".
     */
    private static final Pattern OPTION_PATTERN = Pattern.compile("^--([A-Za-z]+)=(.*)$");

    /**
     * Parses and applies values when provides in command-line format (--Option=value)
     * <p>This function will return when it encounters an unrecognized value or all values
     * passed in the argument vector are applied to the BrokerConfig object.
     * @return True when all arguments were passed and false if an unrecognized option is passed.
     */
    public boolean parseArguments(String[] args) {
        // Options are applied in order, so those before a bad argument stay applied when false is
        // returned; {"--BrokerIdleTimeout=90", "-x"} sets brokerIdleTimeout to 90, then logs "-x"
        // and stops.
        for(String arg : args) {
            Matcher matcher = OPTION_PATTERN.matcher(arg);
            boolean found = matcher.matches();
            if(found) {
                // applyOption also returns false for a non-numeric value or an out-of-range port,
                // which stops parsing too; an invalid JVMPATH throws instead.
                found = applyOption(matcher.group(1), matcher.group(2));
            }
            if(!found) {
                if(logApi.isSevereLoggable()) {
                    logApi.startLogMessage("Configuration. Unknown option.");
                    logApi.addLogPair("arg", arg);
                    logApi.log(Level.SEVERE, "Broker.Initialize");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * <p>Creates an argument vector from the set options. The value of the all
     * options can be applied to a BrokerConfig object property using the parseArguments(...)
     * method.
     * @return the command line that starts a broker with these options
     */
    public String[] buildCommandLine() {
        List<String> command = new ArrayList<>();

        File binDir = new File(jvmPath, "bin");

        // findJavaExecutable adds bin itself and returns only the launcher's file name, which is
        // resolved here against the same bin directory.
        command.add(new File(binDir, findJavaExecutable(jvmPath)).getAbsolutePath());
        command.add("-cp");
        command.add(jvmClasspath);
        // Classpath, path and arguments are also repeated below as options so that the new
        // broker's own BrokerConfig holds them; serverListenerPort is not passed on.
        command.add(Broker.class.getCanonicalName());

        command.add(String.format("--%s=%d",BROKER_IDLE_TIMEOUT_OPTION, brokerIdleTimeout));
        command.add(String.format("--%s=%d",BROKER_PORT_OPTION, brokerPortNumber));
        command.add(String.format("--%s=%d",BROKER_PING_INTERVAL_OPTION, brokerPingInterval));
        command.add(String.format("--%s=%d",MAX_CONNECTIONS_OPTION, maxConnectionsPerServer));
        command.add(String.format("--%s=%d",SERVER_IDLE_TIMEOUT_OPTION, serverIdleTimeout));
        command.add(String.format("--%s=%d",SERVER_LAUNCH_TIMEOUT_OPTION, serverLaunchTimeout));


        if(jvmClasspath != null) {
            command.add(String.format("--%s=%s",JVM_CLASSPATH_OPTION, jvmClasspath));
        }

        if(jvmArgs != null){
            command.add(String.format("--%s=%s", JVM_ARGS_OPTION, jvmArgs));
        }

        if(jvmPath != null) {
            command.add(String.format("--%s=%s", JVM_PATH_OPTION, jvmPath.getAbsolutePath()));
        }

        return command.toArray(new String[command.size()]);
    }

    private static final boolean usesBackslashSeparator = !(File.separator.equals("/"));

    /**
     * Uses JAVA_HOME when it names a directory, otherwise the running JVM's java.home. The home is
     * returned only if its bin directory holds a launcher findJavaExecutable recognises, else
     * null; JAVA_HOME=/opt/jdk with /opt/jdk/bin/java present gives /opt/jdk.
     */
    public static File findJavaHome() {
        String propertyName = "JAVA_HOME";
        String propertyValue = System.getenv(propertyName);

        if(propertyValue == null || !new File(propertyValue).isDirectory()) {
            propertyValue = System.getProperty("java.home");
        }
        File jdkHome = (propertyValue == null) ? null : new File(propertyValue, "bin");
        if(jdkHome == null || !jdkHome.isDirectory()) {
            propertyValue = null;
        } else {
            propertyValue = findJavaExecutable(jdkHome.getParentFile());
        }

        if(propertyValue == null ) {
            return null;
        }
        return jdkHome.getParentFile();
    }

    /**
     * Returns "javaw.exe" (preferred) or "java.exe" where the separator is a backslash, "java"
     * elsewhere, or null when that file is absent from javaHome/bin.
     */
    public static String findJavaExecutable(File javaHome) {
        String javaExe = null;
        File jdkHome = new File(javaHome, "bin");
        File javaBin;
        if (usesBackslashSeparator) {
            javaBin = new File(jdkHome, "javaw.exe");
            if(!javaBin.isFile()) {
                javaBin = new File(jdkHome, "java.exe");
            }

        } else {
            javaBin = new File(jdkHome, "java");
        }
        if(javaBin.isFile()) {
            javaExe = javaBin.getName();
        }
        return javaExe;
    }


    /**
     * Returns the file-system location (directory or archive) from which a class was loaded.
     * @param c The class for the location to be determined
     * @return a string representing the path of the class location
     */
    public static String getClassLocation(Class<?> c) {
        // A jar path such as "file:/C:/lib/a.jar!/adobe/jdbc/broker/Broker.class" is cut at "!/"
        // and loses "file:/" on backslash platforms ("file:" elsewhere), giving "C:/lib/a.jar"; a
        // directory path such as "/C:/classes/adobe/jdbc/broker/Broker.class" loses the class
        // suffix and, on those platforms, its leading slash, giving "C:/classes".
        ClassLoader classLoader = c.getClassLoader();
        String fileName = c.getCanonicalName().replace('.', '/') + ".class";
        String decodedFileName = fileName;
        try {
            // Decoding turns escapes such as %20 back into the characters of the real path.
            decodedFileName = URLDecoder.decode(classLoader.getResource(fileName).getPath(), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {

        }

        String directoryName;
        if(decodedFileName.indexOf('!')!= -1) {
            directoryName = decodedFileName.substring(0,decodedFileName.indexOf("!/")).substring((usesBackslashSeparator ? "file:/" : "file:").length());
        } else {
            directoryName = decodedFileName.replace('/' + fileName, "").substring(usesBackslashSeparator ? 1 : 0);
        }

        if(!(File.separator.equals("/"))) {
            directoryName = directoryName.replace('/', File.separator.charAt(0));
        }
        return directoryName;
    }


    /**
     * Blank, // and # lines are skipped; the text before the first '=' is trimmed and uppercased,
     * so " brokerPortNumber = 7000 " sets port 7000. A line without '=' yields an empty name,
     * which applyOption rejects. Rejected lines are only logged and reading continues, unlike
     * parseArguments.
     */
    private boolean readConfiguration(Reader in) throws IOException {
        try(BufferedReader br = new BufferedReader(in)) {
            for(String line = br.readLine(); line != null; line = br.readLine()) {
                line = line.trim();
                if(line.length() == 0 || line.startsWith("//") || line.startsWith("#")) {
                    continue;
                }
                int eqIdx = line.indexOf('=');
                String option = line.substring(0,eqIdx == -1 ? 0 : eqIdx).toUpperCase().trim();
                String value = line.substring(eqIdx + 1).trim();
                if(applyOption(option, value)) {
                    continue;
                } else {
                    logApi.addText(option + "=" + value + " - Unknown Broker configuration option");
                }
            }
        }
        return true;
    }


    /**
     * Returns true only for a recognised name with an accepted value. Non-digit values become -1,
     * which the timeouts, ping interval and max connections still store before returning false, so
     * "abc" leaves brokerPingInterval at -1.
     */
    private boolean applyOption(String option, String value) {
        int intValue = (value.trim().matches("[0-9]+")) ? (Integer.parseInt(value.trim())) : -1;
        boolean isDigit;
        switch (option.toUpperCase()) {
            case JVM_CLASSPATH_OPTION:
                this.jvmClasspath = value;
                isDigit = true;
                break;
            case JVM_PATH_OPTION:
                // The path is stored before it is checked, so jvmPath keeps the rejected path when
                // the exception propagates.
                this.jvmPath = new File(value);
                if(jvmPath.isDirectory()) {
                    isDigit = true;
                } else {
                    String message = option + " does not specify a valid path to a Java executable";
                    if(logApi.isLoggable(Level.SEVERE)) {
                        logApi.startLogMessage(message);
                        logApi.log(Level.SEVERE,"BrokerClientPlugin.connectToBroker");
                    }
                    throw new IllegalArgumentException(message);
                }
                break;
            case JVM_ARGS_OPTION:
                this.jvmArgs = value;
                isDigit = true;
                break;
            case BROKER_IDLE_TIMEOUT_OPTION:
                if(logApi.isConfigLoggable()) {
                    logApi.addLogPair("BROKERIDLETIMEOUT", value);
                }
                this.brokerIdleTimeout = intValue;
                isDigit = (intValue > -1);
                break;
            case BROKER_PORT_OPTION:
                if(logApi.isConfigLoggable()) {
                    logApi.addLogPair("BROKERPORTNUMBER", value);
                }
                // "0", "70000" and "abc" (-1) all fall outside 1..65535, so brokerPortNumber keeps
                // its previous value and false is returned.
                if(intValue >= 1 && intValue <= 65535) {
                    isDigit = true;
                    this.brokerPortNumber = intValue;
                } else {
                    if(logApi.isSevereLoggable()) {
                        logApi.startLogMessage("Configuration");
                        logApi.addLogPair("BROKERPORTNUMBER", value);
                        logApi.addText("Client Listener Port number out of range");
                        logApi.log(Level.SEVERE, "Broker.Initialize");
                    }
                    return false;
                }
                break;
            case MAX_CONNECTIONS_OPTION:
                if(logApi.isConfigLoggable()) {
                    logApi.addLogPair("MAXCONNECTIONSPERSERVER", value);
                }
                this.maxConnectionsPerServer = intValue;
                isDigit = (intValue > -1);
                break;
            case SERVER_LISTENER_PORT_OPTION:
                if(logApi.isConfigLoggable()) {
                    logApi.addLogPair("SERVERLISTENERPORT", value);
                }

                if(intValue >= 1 && intValue <= 65535) {
                    isDigit = true;
                    this.serverListenerPort = intValue;
                } else {
                    if(logApi.isSevereLoggable()) {
                        logApi.startLogMessage("Configuration");
                        logApi.addLogPair("SERVERLISTENERPORT", value);
                        logApi.addText("Server Listener Port number out of range");
                        logApi.log(Level.SEVERE, "Broker.Initialize");
                    }
                    return false;
                }
                break;
            case BROKER_PING_INTERVAL_OPTION:
                if(logApi.isConfigLoggable()) {
                    logApi.addLogPair("BROKERPINGINTERVAL", value);
                }
                this.brokerPingInterval = intValue;
                isDigit = (intValue > -1);
                break;
            case SERVER_LAUNCH_TIMEOUT_OPTION:
                if(logApi.isConfigLoggable()) {
                    logApi.addLogPair("SERVERLAUNCHTIMEOUT", value);
                }
                this.serverLaunchTimeout = intValue;
                isDigit = (intValue > -1);
                break;
            case SERVER_IDLE_TIMEOUT_OPTION:
                if(logApi.isConfigLoggable()) {
                    logApi.addLogPair("SERVERIDLETIMEOUT", value);
                }
                this.serverIdleTimeout = intValue;
                isDigit = (intValue > -1);
                break;
            default:
                isDigit = false;
                break;
        }
        return isDigit;
    }
}
