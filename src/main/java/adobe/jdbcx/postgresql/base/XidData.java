package adobe.jdbcx.postgresql.base;

import javax.transaction.xa.Xid;

/**
 * PostgreSql XID
 */

public class XidData implements Xid
{
    private static String footprint = "$Revision$";

    //
    // protected properties
    //

    // XID parameters
    protected int formatId;
    /**
     * The arrays are held by reference: the constructor stores the caller's arrays and the getters
     * return those same arrays, so later changes on either side show through. The no-argument
     * constructor leaves them null, and such an Xid fails checkXid.
     */
    protected byte[] globalTransactionId;
    protected byte[] branchQualifier;

    /**
     * Constructor
     */
    public XidData()
    {
    }

    /**
     * Constructor
     */
    public XidData(int formatId, byte[] globalTransactionId, byte[] branchQualifier)
    {
        this.formatId = formatId;
        this.globalTransactionId = globalTransactionId;
        this.branchQualifier = branchQualifier;
    }

    /**
     * Get format id part of the Xid
     * @return Format id part of the Xid.
     */
    public int getFormatId()
    {
        return formatId;
    }

    /**
     * Get the branch qualifier part of the Xid
     * @return Branch qualifier part of the Xid.
     */
    public byte[] getBranchQualifier()
    {
        return branchQualifier;
    }

    /**
     * Get the global transaction identifier part of XID as an array of bytes.
     * @return Global transaction identifier.
     */
    public byte[] getGlobalTransactionId()
    {
        return globalTransactionId;
    }

}
