package adobe.jdbcx.postgresql.base;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The resource manager's side of XA for one physical connection, driven by XaResourceWrapper.
 * Failures are XAExceptions with the XA error code.
 */
public abstract class XaSession
{
    /**
     * How the wrapper brackets the calls with ConnectionCore.beginXaWork/endXaWork: 0 not at all,
     * 1 around start..end, 2 also around each prepare, commit, rollback, forget and recover.
     */
    protected int xaMode;

    public abstract void start(Xid xid, int flags) throws XAException;

    public abstract void end(Xid xid, int flags) throws XAException;

    public abstract int prepare(Xid xid) throws XAException;

    public abstract void commit(Xid xid, boolean onePhase) throws XAException;

    public abstract void rollback(Xid xid) throws XAException;

    public abstract void forget(Xid xid) throws XAException;

    public abstract Xid[] recover(int flags) throws XAException;

    /** True when recover returns the prepared branches, so the wrapper keeps the scan state. */
    public abstract boolean supportsRecover() throws XAException;

    public abstract boolean setTransactionTimeout(int seconds) throws XAException;

    public abstract int getTransactionTimeout() throws XAException;

    public abstract boolean isSameResourceManager(XaSession other) throws XAException;
}
