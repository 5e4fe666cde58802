package adobe.jdbc.postgresql.util;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The client side of a Kerberos (GSSAPI) login to the server's service principal. The user's
 * credentials come from the JAAS login configuration entry given, or from those the JVM already
 * has when none is.
 */
public class KerberosAuthenticator
{
    private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";
    private static final String KRB5_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";

    private final Subject subject;
    private final GSSContext context;

    private KerberosAuthenticator(Subject subject, GSSContext context)
    {
        this.subject = subject;
        this.context = context;
    }

    /**
     * A context for the service spn: a principal name ("postgres/host@REALM"), a service name
     * ("postgres@host") or a bare host name, which stands for "postgres@host".
     */
    public static KerberosAuthenticator create(String spn, String loginConfigName) throws PgDriverException
    {
        try {
            Subject subject = null;
            if (loginConfigName != null && !loginConfigName.isEmpty()) {
                LoginContext login = new LoginContext(loginConfigName);
                login.login();
                subject = login.getSubject();
            }
            GSSManager manager = GSSManager.getInstance();
            GSSName name = spn.indexOf('/') >= 0
                ? manager.createName(spn, new Oid(KRB5_PRINCIPAL_NAME))
                : manager.createName(spn.indexOf('@') >= 0 ? spn : "postgres@" + spn, GSSName.NT_HOSTBASED_SERVICE);
            GSSContext context = manager.createContext(name, new Oid(KRB5_MECHANISM), null, GSSContext.DEFAULT_LIFETIME);
            context.requestMutualAuth(true);
            return new KerberosAuthenticator(subject, context);
        } catch (LoginException | GSSException | RuntimeException e) {
            throw new PgDriverException(e, 1005, String.valueOf(e.getMessage()));
        }
    }

    /** The next token to send, from the server's last token (null at the start). */
    @SuppressWarnings("removal")
    public byte[] initSecContext(byte[] token) throws PgDriverException
    {
        byte[] in = token == null ? new byte[0] : token;
        PrivilegedExceptionAction<byte[]> step = () -> context.initSecContext(in, 0, in.length);
        try {
            byte[] out = subject == null ? step.run() : Subject.doAs(subject, step);
            return out == null ? new byte[0] : out;
        } catch (PrivilegedActionException e) {
            throw new PgDriverException(e.getException(), 1005, String.valueOf(e.getException().getMessage()));
        } catch (Exception e) {
            throw new PgDriverException(e, 1005, String.valueOf(e.getMessage()));
        }
    }
}
