package adobe.jdbc.extensions;

/**
 * These type codes are separate from java.sql.Types, and the same name can have a different number
 * there; for example, java.sql.Types.NCHAR is -15, but here it is -8. BYTESFORCHAR and
 * BYTESFORNCHAR are internal codes kept positive.
 */
public class ExtTypes {
	/*
	 * The constant in the Java programming language, sometimes referred to
	 * as a type code, that identifies the generic SQL type <code>NCHAR</code>.
	 */
	public static final int NCHAR = -8;

    /*
	 * The constant in the Java programming language, sometimes referred to
	 * as a type code, that identifies the generic SQL type <code>NVARCHAR</code>.
	 */
    public static final int NVARCHAR = -9;
      
	/*
	 * The constant in the Java programming language, sometimes referred to
	 * as a type code, that identifies the generic SQL type <code>NCLOB</code>.
	 */
	public static final int NCLOB = -10;
    
	/*
	 * The constant in the Java programming language, sometimes referred to
	 * as a type code, that identifies the generic SQL type <code>GUID</code>.
	 */
	public static final int GUID = -11;
	
	/* 
	 * Internal type code for bytes of character data.
	 */
	public static final int BYTESFORCHAR = 998;

	/* 
	 * Internal type code for bytes of national character data.
	 */
	public static final int  BYTESFORNCHAR = 999;

	/*
	 * The constant in the Java programming language, sometimes referred to
	 * as a type code, that identifies the generic SQL type <code>CURSOR</code>.
	 *
	 */
	public static final int CURSOR = -100008;
	
    
}
