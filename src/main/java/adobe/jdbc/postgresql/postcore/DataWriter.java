package adobe.jdbc.postgresql.postcore;

/**
 * The COPY data writer under the name the wire writers implement; the same as MessageWriter.
 */
public interface DataWriter extends MessageWriter
{
}
