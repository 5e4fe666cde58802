package adobe.jdbc.postgresql.base;

import adobe.jdbcx.postgresql.base.XAConnectionHandle;
import adobe.jdbcx.postgresql.base.XaSession;
import adobe.jdbcx.postgresql.base.XidData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XA over PostgreSQL's two-phase commit, on one physical connection. start sends BEGIN (the
 * physical connection is kept in auto-commit until the branch ends, so the driver adds no
 * transaction commands of its own), prepare sends PREPARE TRANSACTION, and a prepared branch is
 * finished from any connection to the same database with COMMIT PREPARED or ROLLBACK PREPARED.
 * The global transaction id is built only from the Xid: formatId_base64(gtrid)_base64(bqual).
 */
public class XAConnectionBase extends XAConnectionHandle
{
    // the branch open on the server over this connection, from start until it is prepared or ended
    private Xid branch;

    private boolean associated;

    private boolean suspended;

    private boolean rollbackOnly;

    // the auto-commit mode the connection had before start, restored when the branch ends
    private boolean localAutoCommit = true;

    public XAConnectionBase()
    {
        xaMode = 1;
    }

    public XAConnectionBase(Connection con)
    {
        super(con);
        xaMode = 1;
    }

    public boolean isBranchOpen()
    {
        return branch != null;
    }

    public synchronized void start(Xid xid, int flags) throws XAException
    {
        if (flags == XAResource.TMNOFLAGS)
        {
            if (branch != null)
                throw new XAException(isBranch(xid) ? XAException.XAER_DUPID : XAException.XAER_PROTO);
            try
            {
                localAutoCommit = connection.getAutoCommit();
                // a branch cannot take over local work, which switching auto-commit on would commit
                if (((BaseConnection) connection).implConnection.isInTransaction())
                    throw new XAException(XAException.XAER_OUTSIDE);
                if (!localAutoCommit)
                    connection.setAutoCommit(true);
                execute("BEGIN");
            } catch (SQLException e)
            {
                restoreAutoCommit();
                throw xaError(e, completionCode(e));
            }
            branch = new XidData(xid.getFormatId(), xid.getGlobalTransactionId().clone(),
                xid.getBranchQualifier().clone());
            associated = true;
            suspended = false;
            rollbackOnly = false;
        } else if (flags == XAResource.TMJOIN || flags == XAResource.TMRESUME)
        {
            if (!isBranch(xid))
                throw new XAException(XAException.XAER_NOTA);
            if (associated || (flags == XAResource.TMRESUME && !suspended))
                throw new XAException(XAException.XAER_PROTO);
            associated = true;
            suspended = false;
        } else
            throw new XAException(XAException.XAER_INVAL);
    }

    public synchronized void end(Xid xid, int flags) throws XAException
    {
        if (!isBranch(xid))
            throw new XAException(XAException.XAER_NOTA);
        if (flags == XAResource.TMSUSPEND)
        {
            if (!associated)
                throw new XAException(XAException.XAER_PROTO);
            suspended = true;
        } else if (flags == XAResource.TMFAIL)
            rollbackOnly = true;
        else if (flags != XAResource.TMSUCCESS)
            throw new XAException(XAException.XAER_INVAL);
        else
            suspended = false;
        associated = false;
    }

    public synchronized int prepare(Xid xid) throws XAException
    {
        finishBranch(xid, true);
        return XAResource.XA_OK;
    }

    public synchronized void commit(Xid xid, boolean onePhase) throws XAException
    {
        if (onePhase)
            finishBranch(xid, false);
        else
        {
            if (isBranch(xid))
                throw new XAException(XAException.XAER_PROTO);
            try
            {
                execute("COMMIT PREPARED '" + gid(xid) + "'");
            } catch (SQLException e)
            {
                throw xaError(e, completionCode(e));
            }
        }
    }

    public synchronized void rollback(Xid xid) throws XAException
    {
        try
        {
            if (isBranch(xid))
            {
                try
                {
                    execute("ROLLBACK");
                } finally
                {
                    endBranch();
                }
            } else
                execute("ROLLBACK PREPARED '" + gid(xid) + "'");
        } catch (SQLException e)
        {
            throw xaError(e, completionCode(e));
        }
    }

    /** PostgreSQL completes no branch heuristically, so there is nothing to forget. */
    public void forget(Xid xid) throws XAException
    {
        throw new XAException(isBranch(xid) ? XAException.XAER_PROTO : XAException.XAER_NOTA);
    }

    /** The prepared branches of this database whose gid has this class's form. */
    public synchronized Xid[] recover(int flags) throws XAException
    {
        List<Xid> xids = new ArrayList<Xid>();
        try
        {
            boolean autoCommit = connection.getAutoCommit();
            if (!autoCommit)
                connection.setAutoCommit(true);
            try (Statement st = connection.createStatement();
                 ResultSet rs = st.executeQuery(
                     "SELECT gid FROM pg_catalog.pg_prepared_xacts WHERE database = current_database()"))
            {
                while (rs.next())
                {
                    Xid xid = parseGid(rs.getString(1));
                    if (xid != null)
                        xids.add(xid);
                }
            } finally
            {
                if (!autoCommit)
                    connection.setAutoCommit(false);
            }
        } catch (SQLException e)
        {
            throw xaError(e, completionCode(e));
        }
        return xids.toArray(new Xid[xids.size()]);
    }

    public boolean supportsRecover()
    {
        return true;
    }

    public boolean setTransactionTimeout(int seconds)
    {
        return false;
    }

    public int getTransactionTimeout()
    {
        return 0;
    }

    /** Only this connection's own session is the same resource: PostgreSQL cannot join a branch from another one. */
    public boolean isSameResourceManager(XaSession other)
    {
        return other == this;
    }

    // The branch must be the one on this connection and no longer associated. A branch ended
    // with TMFAIL is rolled back here.
    private void checkEnded(Xid xid) throws XAException
    {
        if (!isBranch(xid))
            throw new XAException(XAException.XAER_NOTA);
        if (associated)
            throw new XAException(XAException.XAER_PROTO);
        if (rollbackOnly)
        {
            rollbackQuietly();
            endBranch();
            throw new XAException(XAException.XA_RBROLLBACK);
        }
    }

    // Prepares (prepare true) or commits the ended branch on this connection; the branch ends
    // either way.
    private void finishBranch(Xid xid, boolean prepare) throws XAException
    {
        checkEnded(xid);
        try
        {
            checkBranchAlive();
            execute(prepare ? "PREPARE TRANSACTION '" + gid(xid) + "'" : "COMMIT");
        } catch (SQLException e)
        {
            // a failed PREPARE TRANSACTION or COMMIT ends the transaction; else roll back what is left
            rollbackQuietly();
            throw xaError(e, rollbackCode(e));
        } finally
        {
            endBranch();
        }
    }

    // Fails when the branch's transaction is gone (ended by the driver after an error: 25P01) or
    // aborted (25P02), which COMMIT or PREPARE TRANSACTION would report only by their tag.
    private void checkBranchAlive() throws SQLException
    {
        execute("SAVEPOINT XA_CHECK");
        execute("RELEASE SAVEPOINT XA_CHECK");
    }

    private void rollbackQuietly()
    {
        try
        {
            execute("ROLLBACK");
        } catch (SQLException ignore)
        {
        }
    }

    private void endBranch()
    {
        branch = null;
        associated = false;
        suspended = false;
        rollbackOnly = false;
        restoreAutoCommit();
    }

    private void restoreAutoCommit()
    {
        try
        {
            if (!connection.isClosed() && connection.getAutoCommit() != localAutoCommit)
                connection.setAutoCommit(localAutoCommit);
        } catch (SQLException ignore)
        {
        }
        localAutoCommit = true;
    }

    // Runs one XA command in auto-commit mode, so that the driver wraps it in no transaction.
    private void execute(String sql) throws SQLException
    {
        boolean autoCommit = connection.getAutoCommit();
        if (!autoCommit)
            connection.setAutoCommit(true);
        try (Statement st = connection.createStatement())
        {
            st.execute(sql);
        } finally
        {
            if (!autoCommit)
                connection.setAutoCommit(false);
        }
    }

    private boolean isBranch(Xid xid)
    {
        return branch != null && xid != null && branch.getFormatId() == xid.getFormatId()
            && Arrays.equals(branch.getGlobalTransactionId(), xid.getGlobalTransactionId())
            && Arrays.equals(branch.getBranchQualifier(), xid.getBranchQualifier());
    }

    /** The gid of a branch: only digits, '-', '_' and base64 characters. */
    static String gid(Xid xid)
    {
        Base64.Encoder b64 = Base64.getEncoder();
        return xid.getFormatId() + "_" + b64.encodeToString(xid.getGlobalTransactionId()) + "_"
            + b64.encodeToString(xid.getBranchQualifier());
    }

    /** The Xid of a gid made by gid(), or null for a gid of another form. */
    static Xid parseGid(String gid)
    {
        String[] parts = gid == null ? null : gid.split("_", -1);
        if (parts == null || parts.length != 3)
            return null;
        try
        {
            Base64.Decoder b64 = Base64.getDecoder();
            Xid xid = new XidData(Integer.parseInt(parts[0]), b64.decode(parts[1]), b64.decode(parts[2]));
            return gid(xid).equals(gid) ? xid : null;
        } catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    // The XA_RB code of a failed prepare or one-phase commit (the branch is rolled back).
    private static int rollbackCode(SQLException e)
    {
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        if (state.startsWith("08"))
            return XAException.XAER_RMFAIL;
        if (state.startsWith("23"))
            return XAException.XA_RBINTEGRITY;
        if (state.equals("40P01"))
            return XAException.XA_RBDEADLOCK;
        if (state.equals("40001"))
            return XAException.XA_RBTRANSIENT;
        if (state.equals("57014"))
            return XAException.XA_RBTIMEOUT;
        return XAException.XA_RBROLLBACK;
    }

    // The XAER code of a failed start, COMMIT/ROLLBACK PREPARED, rollback or recover.
    private static int completionCode(SQLException e)
    {
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        if (state.startsWith("08"))
            return XAException.XAER_RMFAIL;
        if (state.equals("42704"))
            return XAException.XAER_NOTA;
        if (state.equals("25001"))
            return XAException.XAER_PROTO;
        return XAException.XAER_RMERR;
    }

    private static XAException xaError(SQLException e, int code)
    {
        XAException x = new XAException(e.getMessage());
        x.errorCode = code;
        x.initCause(e);
        return x;
    }
}
