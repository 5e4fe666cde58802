package adobe.jdbc.postgresql.portal.impl.config;

/**
 * DriverServlet - default servlet for BaseDriver integration, based on the
 * javax.servlet implementation.
 *
 * It routes requests to the BaseDriver instance and manages session-based
 * debug record tracking.
 */
public class DriverServlet extends DriverServletJx {
}
