package adobe.jdbc.postgresql.postcore;

import java.sql.SQLException;

/**
 * A value that decodes itself from the server's input buffer.
 * Implemented by column values that read themselves from a server data row. The constants are the
 * type codes passed to the base constructors, e.g. 151 by BitStringValue, 152 by BooleanValue, 155
 * by IntegerTextValue and 171 by ResultValue.
 */
public interface ServerMessage
{
    public static final String REVISION = "$Revision$";
    public static final int TYPE_CODE_151 = 151;
    public static final int TYPE_CODE_152 = 152;
    public static final int TYPE_CODE_153 = 153;
    public static final int TYPE_CODE_154 = 154;
    public static final int TYPE_CODE_155 = 155;
    public static final int TYPE_CODE_156 = 156;
    public static final int TYPE_CODE_157 = 157;
    public static final int TYPE_CODE_158 = 158;
    public static final int TYPE_CODE_159 = 159;
    public static final int TYPE_CODE_160 = 160;
    public static final int TYPE_CODE_161 = 161;
    public static final int TYPE_CODE_162 = 162;
    public static final int TYPE_CODE_163 = 163;
    public static final int TYPE_CODE_164 = 164;
    public static final int TYPE_CODE_165 = 165;
    public static final int TYPE_CODE_166 = 166;
    public static final int TYPE_CODE_167 = 167;
    public static final int TYPE_CODE_168 = 168;
    public static final int TYPE_CODE_169 = 169;
    public static final int TYPE_CODE_170 = 170;
    public static final int TYPE_CODE_171 = 171;
    public static final int TYPE_CODE_172 = 172;
    public static final int TYPE_CODE_173 = 173;
    public static final int TYPE_CODE_174 = 174;

    /**
     * Reads one value from the buffer, starting at its int length prefix.
     * Implementations here begin by reading a four-byte length, where a negative value means NULL.
     */
    public abstract void read(adobe.jdbc.postgresql.postcore.wire.InputBuffer inputbuffer)
        throws SQLException;
}
