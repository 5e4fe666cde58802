package adobe.jdbcx.postgresql.base;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * PostgreSql XAResource
 */

public class XaResourceWrapper implements XAResource
{
    private static String footprint = "$Revision$";

    //
    // protected properties
    //

    // Pointer to XaSession level
    private XaSession xaSession;

    // Pointer to connection level
    protected ConnectionCore connection;

    // whether a recovery scan has been started or completed
    private boolean recoverScanActive;

    /**
     * Constructor
     */
    XaResourceWrapper(ConnectionCore connection, XaSession xaSession)
    {
        // Both references are kept for the wrapper's lifetime. Every XA call below locks on the
        // connection, so calls through this wrapper run one at a time.
        this.connection = connection;
        this.xaSession = xaSession;

        // No recovery scan is in progress until recover is first called with a start or
        // continuation flag.
        recoverScanActive = false;
    }

    /**
     * Start work for transaction branch associated with the object.
     *
     * @param xid Identifies the transaction branch
     * @param flags joining/resuming/migrating etc.
     * @exception XAException XA specific error.
     */
    public void start(Xid xid, int flags) throws XAException
    {
        // Locking on the connection, not on this wrapper, serializes all wrappers that share the
        // connection.
        synchronized (connection)
        {
            try
            {
                // do we have a valid Xid,
                // i.e. properly filled GlobalTransactionId and BranchQualifier ?
                checkXid(xid);

                // The connection is set up before the start command is sent. XA work is begun only
                // when xaMode is above 0, and then auto commit is switched on.
                try
                {
                    // begin XA work on the connection
                    if (xaSession.xaMode > 0)
                        connection.beginXaWork();

                    // switch to auto commit mode
                    connection.setAutoCommit(true);
                } catch (SQLException e)
                {
                    // The SQLException is rethrown as an XAException so the outer catch below also
                    // undoes this setup.
                    throw xaException(e);
                }

                // now, send start/resume/whatever command
                xaSession.start(xid, flags);
            } catch (XAException e)
            {
                // leave auto commit mode again
                try
                {
                    // This runs for any failure from checkXid, the setup or xaSession.start. It
                    // turns auto commit off and ends XA work even if setup never ran. Cleanup
                    // errors are dropped so the caller gets the original XAException.
                    connection.setAutoCommit(false);

                    // end XA work on the connection
                    if (xaSession.xaMode > 0)
                        connection.endXaWork();
                } catch (SQLException ignore)
                {
                }
                // rethrow error
                throw e;
            }
        }
    }

    /**
     * End work for transaction branch associated with the object.
     *
     * @param xid Identifies the transaction branch
     * @param flags suspend/failed/success
     * @exception XAException XA specific error.
     */
    public void end(Xid xid, int flags) throws XAException
    {
        // This is the reverse of start: the end command is sent first, and only then is auto
        // commit turned off and XA work ended.
        synchronized (connection)
        {
            // do we have a valid Xid,
            // i.e. properly filled GlobalTransactionId and BranchQualifier ?
            checkXid(xid);

            // ok, send end command
            xaSession.end(xid, flags);

            // This is reached only if xaSession.end returned normally. If it throws, the
            // connection keeps the auto commit and XA work state that start set.
            try
            {
                // leave auto commit mode
                connection.setAutoCommit(false);

                // end XA work on the connection
                if (xaSession.xaMode > 0)
                    connection.endXaWork();
            } catch (SQLException e)
            {
                throw xaException(e);
            }
        }
    }

    /**
     * Ask the resource manager to prepare for a transaction commit of the transaction
     * specified in xid.
     *
     * @param xid Identifies the transaction branch
     * @exception XAException XA specific exception
     * @return result of the prepare
     */
    public int prepare(Xid xid) throws XAException
    {
        int ret = 0;

        synchronized (connection)
        {
            checkXid(xid);

            try
            {
                // Only in xaMode 2 is XA work begun and ended around each completion call. In
                // other modes above 0 it is bracketed only by start and end.
                if (xaSession.xaMode == 2)
                    connection.beginXaWork();

                // The session's prepare result is returned unchanged.
                try
                {
                    ret = xaSession.prepare(xid);
                } catch (XAException e)
                {
                    // end XA work on the connection, keeping the original error
                    try
                    {
                        if (xaSession.xaMode == 2)
                            connection.endXaWork();
                    } catch (SQLException ignore)
                    {
                    }
                    throw e;
                }

                // end XA work on the connection
                if (xaSession.xaMode == 2)
                    connection.endXaWork();
            } catch (SQLException e)
            {
                throw xaException(e);
            }
        }

        return ret;
    }


    /**
     * Inform the resource manager to commit work done on behalf
     * of a transaction branch
     *
     * @param xid Identifies the transaction branch
     * @param onePhase True if the tm thinks resource manager is the only one involved in
     *   the global transaction
     * @exception XAException XA specific exception
     */
    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        synchronized (connection)
        {
            checkXid(xid);

            try
            {
                // The same xaMode 2 bracketing as prepare. onePhase is passed through to the
                // session.
                if (xaSession.xaMode == 2)
                    connection.beginXaWork();

                xaSession.commit(xid, onePhase);

                // end XA work on the connection
                if (xaSession.xaMode == 2)
                    connection.endXaWork();
            } catch (SQLException e)
            {
                throw xaException(e);
            }
        }
    }

    /**
     * Inform the resource manager to roll back work done on behalf
     * of a transaction branch
     */
    public void rollback(Xid xid) throws XAException
    {
        synchronized (connection)
        {
            checkXid(xid);

            try
            {
                // The same xaMode 2 bracketing as prepare.
                if (xaSession.xaMode == 2)
                    connection.beginXaWork();

                xaSession.rollback(xid);

                // end XA work on the connection
                if (xaSession.xaMode == 2)
                    connection.endXaWork();
            } catch (SQLException e)
            {
                throw xaException(e);
            }
        }
    }

    /**
     * Tells the resource manager to forget about a heuristically
     * completed transaction branch.
     *
     * @param xid Identifies the transaction branch
     * @exception XAException XA specific exception
     */
    public void forget(Xid xid) throws XAException
    {
        synchronized (connection)
        {
            checkXid(xid);

            try
            {
                // The same xaMode 2 bracketing as prepare.
                if (xaSession.xaMode == 2)
                    connection.beginXaWork();

                xaSession.forget(xid);

                // end XA work on the connection
                if (xaSession.xaMode == 2)
                    connection.endXaWork();
            } catch (SQLException e)
            {
                throw xaException(e);
            }
        }
    }

    /**
     * Obtain a list of prepared transaction branches.
     *
     * @param flags One of TMNOFLAGS, TMSTARTRSCAN, TMENDRSCAN, TMSTARTRSCAN | TMENDRSCAN
     * @exception XAException No current Xid or invalid flags
     */
    public Xid[] recover(int flags) throws XAException
    {
        // Flag rules when the session supports recover: a start flag fetches from the session, a
        // continuation of an open scan returns an empty array, and a continuation with no scan
        // open gets XAER_INVAL. When it does not, the four valid combinations go straight to the
        // session. Any other value throws XAER_INVAL.
        synchronized (connection)
        {
            try
            {
                if (xaSession.xaMode == 2)
                    connection.beginXaWork();

                // check for invalid flags
                if (xaSession.supportsRecover())
                {
                    // start
                    if (flags == XAResource.TMSTARTRSCAN ||
                            flags == (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))
                    {
                        // A start flag always resets the scan state, even if an earlier scan was
                        // never ended.
                        recoverScanActive = false;

                        Xid[] xids = xaSession.recover(flags);

                        // store this state: a start without end leaves the scan open
                        if ((flags & XAResource.TMENDRSCAN) == 0)
                            recoverScanActive = true;

                        // end XA work on the connection
                        if (xaSession.xaMode == 2)
                            connection.endXaWork();

                        // ok
                        return xids;
                    }
                    // no flags
                    else if (flags == XAResource.TMNOFLAGS || flags == XAResource.TMENDRSCAN)
                    {
                        // can't continue a scan that was not started
                        if (!recoverScanActive)
                        {
                            if (xaSession.xaMode == 2)
                                connection.endXaWork();
                            throw new XAException(XAException.XAER_INVAL);
                        }

                        // A continuation never asks the session, since the start returned every
                        // branch; it yields an empty array, and an end closes the scan.
                        Xid[] xids = new Xid[0];

                        // store this state
                        recoverScanActive = (flags == XAResource.TMNOFLAGS);

                        // end XA work on the connection
                        if (xaSession.xaMode == 2)
                            connection.endXaWork();

                        // ok
                        return xids;
                    }

                    // invalid flags
                } else
                {
                    // recover not supported
                    if (flags == XAResource.TMSTARTRSCAN ||
                            flags == XAResource.TMENDRSCAN ||
                            flags == XAResource.TMNOFLAGS ||
                            flags == (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))
                    {
                        // No scan state is kept on this path; the session gets every valid flag
                        // value.
                        Xid[] xids = xaSession.recover(flags);

                        // end XA work on the connection
                        if (xaSession.xaMode == 2)
                            connection.endXaWork();

                        // ok
                        return xids;
                    }
                }

                // end XA work on the connection
                if (xaSession.xaMode == 2)
                    connection.endXaWork();
            } catch (SQLException e)
            {
                throw xaException(e);
            }
        }

        // invalid flags
        throw new XAException(XAException.XAER_INVAL);
    }

    /**
     * set the transaction timeout
     *
     * @param seconds time in seconds
     * @return true if timeout is valid
     * @exception XAException XA specific exception
     */
    public boolean setTransactionTimeout(int seconds) throws XAException
    {
        // synchronized this
        synchronized (connection)
        {
            // Under the same connection lock as the XA calls.
            return xaSession.setTransactionTimeout(seconds);
        }
    }

    /**
     * Return transaction timeout in seconds
     */
    public int getTransactionTimeout() throws XAException
    {
        // synchronized this
        synchronized (connection)
        {
            return xaSession.getTransactionTimeout();
        }
    }

    /*
    * check whether both resources belong to the same resource manager
    */
    public boolean isSameRM(XAResource xaResource) throws XAException
    {
        synchronized (connection)
        {
            try
            {
                // A resource of any other class fails the cast and is reported as a different
                // resource manager.
                return xaSession.isSameResourceManager(((XaResourceWrapper) xaResource).xaSession);
            } catch (ClassCastException e1)
            {
                return false;
            }
        }
    }

    /**
     * The XAException of an SQLException: XAER_RMFAIL when the connection is lost (SQLSTATE class
     * 08), else XAER_RMERR.
     */
    private static XAException xaException(SQLException e)
    {
        XAException x = new XAException(e.getMessage());
        x.errorCode = (e.getSQLState() != null && e.getSQLState().startsWith("08")) ?
                XAException.XAER_RMFAIL : XAException.XAER_RMERR;
        x.initCause(e);
        return x;
    }

    /**
     * check valid Xid
     *
     * @param xid transaction branch id
     */
    private void checkXid(Xid xid) throws XAException
    {
        // first, test validity of parameters
        if (xid == null)
            throw new XAException(XAException.XAER_INVAL);

        // start, check validity of global transaction id
        byte[] globalTransactionId = xid.getGlobalTransactionId();

        // The global transaction id must be 1 to Xid.MAXGTRIDSIZE (64) bytes. The format id is not
        // checked.
        if (globalTransactionId == null ||
                globalTransactionId.length == 0 ||
                globalTransactionId.length > Xid.MAXGTRIDSIZE)
        {
            throw new XAException(XAException.XAER_INVAL);
        }

        // start, check validity of branch qualifier
        byte[] branchQualifier = xid.getBranchQualifier();

        // The branch qualifier must be 1 to Xid.MAXBQUALSIZE (64) bytes. An empty qualifier is
        // rejected here.
        if (branchQualifier == null ||
                branchQualifier.length == 0 ||
                branchQualifier.length > Xid.MAXBQUALSIZE)
        {
            throw new XAException(XAException.XAER_INVAL);
        }
    }

}
