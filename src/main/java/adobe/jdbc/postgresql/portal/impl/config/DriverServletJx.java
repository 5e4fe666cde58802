/*
 * Adapts a javax.servlet HttpServlet to the manager; the plain DriverServlet extends this class
 * unchanged. init reads the optional driverClassName init parameter, initializes the manager and
 * then installs a factory that builds DebugRecordSessionCleanupJx listeners. doGet and doPost wrap
 * the container's request and response in the manager's interfaces and delegate, passing whether
 * the call is a POST. destroy shuts the manager's scheduler down.
 */
package adobe.jdbc.postgresql.portal.impl.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DriverServlet - Javax.servlet implementation for portal integration
 *
 * It routes requests to the BaseDriver instance and manages session-based
 * debug record tracking.
 */
public class DriverServletJx extends HttpServlet {
    /**
     * Each servlet instance owns one manager, whose request counter and cleanup scheduler are
     * shared by every request thread of this servlet.
     */
    private final DebugRecordManager sessionManager = new DebugRecordManager();

    @Override
    public void init() throws ServletException {
        try {
            // call sessionManager.initialize()
            String driverClassName = getServletConfig()
                .getInitParameter("driverClassName");

            // getClass() is the runtime class, so a subclass such as DriverServlet scans its own
            // JAR when no driver class is configured. Afterwards the factory is a constructor
            // reference whose (UUID, String) parameters match the factory's create method.
            sessionManager.initialize(driverClassName, this.getClass());

            // make sessionManager use the Jx-based factory
            sessionManager
                .setSessionFactory(DebugRecordSessionCleanupJx::new);

        } catch (Exception e) {
            // Wrapping every failure in a ServletException keeps the container from putting the
            // servlet into service when no driver could be created.
            throw new ServletException("Failed to initialize driver", e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws IOException {
            // Wrappers are rebuilt for each call and only forward to the container's objects, so
            // nothing outlives the request.
            sessionManager.handleRequest(wrapRequest(request), wrapResponse(response), false);
    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws IOException {
            sessionManager.handleRequest(wrapRequest(request), wrapResponse(response), true);
    }

    @Override
    public void destroy() {
        sessionManager.destroy();
    }

    private DebugRecordManager.RequestWrapper wrapRequest(HttpServletRequest request) {
        return new DebugRecordManager.RequestWrapper() {
            @Override
            public DebugRecordManager.SessionWrapper getSession() {
                // The container's getSession creates a session if there is none. Each call to this
                // wrapper's getSession fetches it anew and captures it in a fresh anonymous
                // wrapper.
                var session = request.getSession();
                return new DebugRecordManager.SessionWrapper() {

                    @Override
                    public String getId() {

                        return session.getId();
                    }

                    public Object getAttribute(String name) {

                        return session.getAttribute(name);
                    }

                    public void setAttribute(String name, Object value) {

                        session.setAttribute(name, value);
                    }

                    public void invalidate() {

                        // Invalidation unbinds every attribute, which runs valueUnbound on the
                        // stored Jx cleanup listener and deletes the record file.
                        session.invalidate();
                    }
                };
            }
            public String getRequestUri() { return request.getRequestURI(); }
            public String getQueryString() { return request.getQueryString(); }
            // The servlet API returns -1 for an unknown length; the manager only logs the value.
            public int getContentLength() { return request.getContentLength(); }
            public InputStream getInputStream() throws IOException { return request.getInputStream(); }
            public String getContextPath() { return request.getContextPath(); }
        };
    }

    private DebugRecordManager.ResponseWrapper wrapResponse(HttpServletResponse response) {
        return new DebugRecordManager.ResponseWrapper() {
            public void setStatus(int status) { response.setStatus(status); }
            public void setHeader(String name, String value) { response.setHeader(name, value); }
            public void setContentType(String type) { response.setContentType(type); }
            // The manager writes through either this stream or the writer in a single request,
            // never both, as the servlet API requires.
            public OutputStream getOutputStream() throws IOException { return response.getOutputStream(); }
            public Writer getWriter() throws IOException { return response.getWriter(); }
            public void flushBuffer() throws IOException { response.flushBuffer(); }
            // The manager returns right after redirecting, without writing any body.
            public void sendRedirect(String location) throws IOException { response.sendRedirect(location); }
        };
    }
}
