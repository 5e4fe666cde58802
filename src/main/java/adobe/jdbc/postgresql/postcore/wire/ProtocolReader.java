/*
 * Reads PostgreSQL backend protocol messages for one statement on a shared connection and starts
 * its outgoing messages through the connection's writer. One reader at a time owns the wire
 * through connection.activeReader. beginMessage either discards this reader's own unread reply or
 * makes the owning reader copy its reply into a private buffer, which that reader then reads
 * instead of the socket. After send, callers read a header with readMessageType or
 * readMessageHeader (setting messageType and messageLength), then the matching body reader, and
 * finish at ReadyForQuery. The ReadyForQuery handlers update the session's transaction state, give
 * up the wire and point input back at the socket; errors become lastError and notices go to the
 * warning chain.
 */
package adobe.jdbc.postgresql.postcore.wire;

import adobe.jdbc.postgresql.base.ColumnValue;
import adobe.jdbc.postgresql.base.FieldDescriptor2;
import adobe.jdbc.postgresql.base.ParamBinder;
import adobe.jdbc.postgresql.base.WarningChain;
import adobe.jdbc.postgresql.postcore.ColumnInfo;
import adobe.jdbc.postgresql.postcore.PostgresConnectionImpl;
import adobe.jdbc.postgresql.postcore.StatementState;
import adobe.jdbc.postgresql.util.CharsetConverter;
import adobe.jdbc.postgresql.util.HexEncoder;
import adobe.jdbc.postgresql.util.PgDriverException;

import java.sql.SQLException;

public class ProtocolReader {
   ProtocolConnection connection;
   /**
    * Holds a copy of this reader's reply when another reader needed the wire; while input points
    * at it, reads come from memory, and reaching ReadyForQuery resets it and switches input back
    * to the connection's input.
    */
   private LargeObjectBuffer responseBuffer;
   private MessageWriter writer;
   /**
    * Either the connection's shared input or responseBuffer; methods compare input with
    * responseBuffer by identity to tell buffered data from the live socket.
    */
   private InputBuffer input;
   private WarningChain warnings;
   /**
    * Scratch space for strings that do not fit in input's buffer; grown to at least messageLength
    * and reused between calls.
    */
   byte[] stringBuffer;
   public byte messageType;
   /**
    * Body length of the current message: the length field minus its own four bytes, so a
    * ReadyForQuery whose length field is 5 gives 1.
    */
   int messageLength;
   public boolean responsePending;
   /**
    * The error readError built for the current reply; cleared by send and resetInput, and extended
    * with a chained exception by readReadyForQueryAndRecover.
    */
   SQLException lastError;

   public ProtocolReader(ProtocolConnection connection, WarningChain warnings) {
      this.connection = connection;
      this.writer = connection.writer;
      this.input = connection.input;
      this.warnings = warnings;
   }

   public InputBuffer getInput() {
      return this.input;
   }

   public MessageWriter beginMessage(char type) throws SQLException {
      return this.beginMessage(type, WriteMode.DEFAULT, false);
   }

   public MessageWriter beginMessage(char type, boolean extended) throws SQLException {
      return this.beginMessage(type, WriteMode.DEFAULT, extended);
   }

   /**
    * The shorter overloads pass WriteMode.DEFAULT and extended false where omitted.
    */
   public MessageWriter beginMessage(char type, WriteMode mode, boolean extended) throws SQLException {
      if(this.connection.session.checkPending) {
         this.connection.session.runCheck();
      }

      // finish or buffer the response another reader still has on the wire
      if(this.connection.activeReader != null) {
         // This reader's own unread reply is discarded, since starting a new message means it is
         // no longer read; another reader's reply is copied into that reader's buffer, so it stays
         // readable after this message is sent.
         if(this.connection.activeReader == this) {
            this.drainResponse();
         } else {
            this.connection.activeReader.bufferResponse();
         }
      }

      // A reader still reading from its buffer is done with that reply once it starts a new
      // message, so the buffer is emptied and input goes back to the socket before the writer
      // begins.
      if(this.input == this.responseBuffer) {
         this.responseBuffer.reset();
         this.input = this.connection.input;
      }

      this.writer.begin(type, mode, extended);
      return this.writer;
   }

   public void clearMessage() {
      this.writer.clear();
   }

   public void resetInput() {
      this.input.resetBuffer();
      this.lastError = null;
   }

   /**
    * Flushes first and then claims the wire, making this reader the one later beginMessage calls
    * drain or buffer; input is reset and lastError cleared so the reply is read fresh.
    */
   public InputBuffer send() throws SQLException {
      this.writer.flush();
      this.connection.activeReader = this;
      this.input.resetBuffer();
      this.lastError = null;
      return this.input;
   }

   /**
    * Unlike send(), claims the wire and resets input before flushing, and only when becomeActive
    * is true; with false, activeReader is left as it was.
    */
   public InputBuffer send(boolean becomeActive) throws SQLException {
      if(becomeActive) {
         this.connection.activeReader = this;
         this.input.resetBuffer();
         this.lastError = null;
      }

      this.writer.flush();
      return this.input;
   }

   public void clearActiveReader() {
      this.connection.activeReader = null;
   }

   public void drainResponse() throws SQLException {
      // On the live wire every message is skipped by its length until ReadyForQuery, remembering
      // whether an ErrorResponse came first so the after-error handler, which marks no recovery
      // point, is used; the ReadyForQuery handlers reset the buffer themselves.
      if(this.input != this.responseBuffer) {
         boolean errorSeen = false;

         while(true) {
            byte type = this.readMessageHeader();
            // 'Z' ReadyForQuery ends the response
            if(type == 90) {
               if(errorSeen) {
                  this.readReadyForQueryAfterError();
                  return;
               }
               this.readReadyForQuery();
               return;
            }

            // 'E' ErrorResponse
            if(type == 69) {
               errorSeen = true;
            }

            this.input.skipBytes(this.messageLength);
         }
      }

      // Reached only when the reply was already buffered: nothing is on the wire, so emptying the
      // buffer discards it.
      this.responseBuffer.reset();
   }

   /**
    * Runs on the reader owning the wire when another reader needs it; the buffer is created once
    * and reset on later uses.
    */
   public void bufferResponse() throws SQLException {
      if(this.responseBuffer == null) {
         this.responseBuffer = new LargeObjectBuffer(this.connection);
      } else {
         this.responseBuffer.reset();
      }

      try {
         boolean done = false;
         int status = -1;

         // copy whole messages into the private buffer up to and including ReadyForQuery
         while(!done) {
            // Six bytes are the type byte, four length bytes and, for ReadyForQuery, its status
            // byte, so the status can be read at the header position.
            int available = this.input.limit - this.input.position;
            if(available < 6) {
               this.input.ensureBytes(6 - available);
            }

            int offset = this.input.position;
            byte type = this.input.buffer[offset++];
            // Big-endian length as sent, counting itself but not the type byte; bytes 00 00 00 05
            // give 5, so 1 + 5 = 6 bytes (type, length, status) are copied.
            int length = (this.input.buffer[offset++] & 255) << 24 | (this.input.buffer[offset++] & 255) << 16 | (this.input.buffer[offset++] & 255) << 8 | this.input.buffer[offset++] & 255;
            this.responseBuffer.writeFromStream(this.input.getRawStream(1 + length));
            if(type == 90) {
               done = true;
               status = this.input.buffer[offset] & 255;
            }
         }

         // From here this reader reads its reply from memory and the wire is free for the caller
         // of beginMessage.
         this.input = this.responseBuffer;
         this.connection.activeReader = null;
         // Status 'T' is applied now because the buffered ReadyForQuery is later read with input
         // equal to responseBuffer, and readReadyForQuery then skips marking the recovery point.
         if(status == 84) {
            this.connection.session.transactionStatus.idle = false;
            if(this.connection.transactionErrorBehavior == 2) {
               this.connection.session.markRecoveryPoint();
            }
         }

      } catch (SQLException e) {
         // A lost connection keeps its own error (1001, state 08006).
         throw e;
      } catch (Exception e) {
         // Any other failure while copying surfaces as driver error 6001 with the cause's message.
         String[] params = new String[]{e.getMessage()};
         throw this.connection.exceptions.create(6001, params);
      }
   }

   // reads a null-terminated string that does not fit in the input buffer; returns its length in stringBuffer
   private int readStringOverflow() throws SQLException {
      // The string lies within the current message, so messageLength bytes are always enough room.
      if(this.stringBuffer == null || this.stringBuffer.length < this.messageLength) {
         this.stringBuffer = new byte[this.messageLength];
      }

      // The bytes already buffered are kept first; input is then emptied so the following reads go
      // straight to the source.
      System.arraycopy(this.input.buffer, this.input.position, this.stringBuffer, 0, this.input.limit - this.input.position);
      int filled = this.input.limit - this.input.position;
      this.input.limit = 0;
      this.input.position = 0;
      int terminator = -1;

      while(terminator == -1) {
         int length;
         // Each read asks for at most the input buffer's size and at most the room left in
         // stringBuffer.
         if(this.input.buffer.length < this.stringBuffer.length - filled) {
            length = this.input.buffer.length;
         } else {
            length = this.stringBuffer.length - filled;
         }

         int read = this.input.readSource(this.stringBuffer, filled, length);
         int index = filled;
         filled += read;

         // Only the newly read bytes are scanned; earlier ones were already known to hold no
         // terminator.
         for(; index < filled; ++index) {
            if(this.stringBuffer[index] == 0) {
               terminator = index;
               break;
            }
         }
      }

      // Bytes read past the terminator belong to the next field or message and are put back at the
      // start of input's buffer; with 10 bytes filled and the terminator at 6, bytes 7 to 9 go
      // back and limit becomes 3.
      if(terminator < filled) {
         int remaining = filled - terminator - 1;
         System.arraycopy(this.stringBuffer, terminator + 1, this.input.buffer, 0, remaining);
         this.input.position = 0;
         this.input.limit = remaining;
      }

      // The terminator's index equals the string's length because the string starts at index 0.
      return terminator;
   }

   /**
    * Decodes in place when the terminator is already buffered, otherwise from stringBuffer after
    * readStringOverflow; a decoding failure becomes driver error 6001 carrying the decoder's
    * message.
    */
   public final String readString() throws SQLException {
      int terminator = -1;

      for(int index = this.input.position; index < this.input.limit; ++index) {
         if(this.input.buffer[index] == 0) {
            terminator = index;
            break;
         }
      }

      try {
         String value;
         if(terminator == -1) {
            int length = this.readStringOverflow();
            value = this.connection.getServerInfo().decode(this.stringBuffer, 0, length);
         } else {
            value = this.connection.getServerInfo().decode(this.input.buffer, this.input.position, terminator - this.input.position);
            this.input.position = terminator + 1;
         }

         return value;
      } catch (PgDriverException e) {
         String[] params = new String[]{e.getMessage()};
         throw this.connection.exceptions.create(6001, params);
      }
   }

   // reads a null-terminated string and returns the index of the equal candidate, or -1
   public final int matchString(byte[][] candidates) throws SQLException {
      // Compares raw bytes without decoding and consumes the string whether or not it matches; for
      // candidates "ab" and "abc" and wire bytes "abc" plus NUL, length is 3, "ab" is passed over
      // by length and 1 is returned.
      int terminator = -1;

      for(int index = this.input.position; index < this.input.limit; ++index) {
         if(this.input.buffer[index] == 0) {
            terminator = index;
            break;
         }
      }

      int length;
      byte[] source;
      int offset;
      if(terminator == -1) {
         length = this.readStringOverflow();
         source = this.stringBuffer;
         offset = 0;
      } else {
         source = this.input.buffer;
         offset = this.input.position;
         length = terminator - this.input.position;
         this.input.position = terminator + 1;
      }

      for(int candidateIndex = 0; candidateIndex < candidates.length; ++candidateIndex) {
         byte[] candidate = candidates[candidateIndex];
         if(candidate.length == length) {
            boolean matches = true;

            for(int index = 0; index < length; ++index) {
               if(candidate[index] != source[offset + index]) {
                  matches = false;
                  break;
               }
            }

            if(matches) {
               return candidateIndex;
            }
         }
      }

      return -1;
   }

   /**
    * Consumes through the terminator without decoding, fetching one more byte whenever the buffer
    * runs dry.
    */
   public final void skipString() throws SQLException {
      while(true) {
         while(this.input.position < this.input.limit) {
            if(this.input.buffer[this.input.position++] == 0) {
               return;
            }
         }

         this.input.ensureBytes(1);
      }
   }

   public void skipMessage() throws SQLException {
      this.input.skipBytes(this.messageLength);
   }

   /**
    * Does not consume; returns 0 when no byte is buffered and fetching one fails, and 0 equals
    * none of the message types the callers test for.
    */
   public byte peekByte() throws SQLException {
      byte value = 0;
      boolean available = true;
      if(this.input.position >= this.input.limit) {
         try {
            this.input.ensureBytes(1);
         } catch (Exception e) {
            available = false;
         }
      }

      if(available) {
         value = this.input.buffer[this.input.position];
      }

      return value;
   }

   // reads the next message header, consuming notices and throwing on errors
   public byte readMessageType() throws SQLException {
      // NoticeResponse messages in between are consumed into warnings and the loop reads the next
      // header.
      while(true) {
         this.messageType = this.input.readByte();
         this.messageLength = this.input.readInt() - 4;
         if(this.messageType != 78) {
            break;
         }

         this.readNotice();
      }

      // An ErrorResponse is parsed and thrown, so callers only ever get other message types back.
      if(this.messageType == 69) {
         throw this.readError();
      }

      return this.messageType;
   }

   /**
    * Unlike readMessageType, hands notices and errors back to the caller unread.
    */
   public byte readMessageHeader() throws SQLException {
      this.messageType = this.input.readByte();
      this.messageLength = this.input.readInt() - 4;
      return this.messageType;
   }

   /**
    * Fields are read until a zero type byte. 'M' text gets ". " appended and 'H' text is added as
    * is, in arrival order, so M "a" then H "b" gives "a. b". 'C' gives the returned SQLSTATE (""
    * when absent), and a warning is added only when the text is non-empty.
    */
   public String readNotice() throws SQLException {
      this.responsePending = false;
      byte field = this.input.readByte();
      String sqlState = "";
      StringBuilder builder = new StringBuilder();

      for(; field != 0; field = this.input.readByte()) {
         switch(field) {
         case 67:
            sqlState = this.readString();
            break;
         case 72:
            builder.append(this.readString());
            break;
         case 77:
            builder.append(this.readString()).append(". ");
            break;
         case 83:
            this.skipString();
            break;
         default:
            this.skipString();
            break;
         }
      }

      if(builder.length() > 0) {
         String[] params = new String[]{builder.toString()};
         this.warnings.addWarningWithParams(6001, params);
      }

      return sqlState;
   }

   /**
    * Parses the same fields as readNotice but builds lastError with the SQLSTATE instead of a
    * warning, and returns it rather than throwing; readMessageType does the throwing.
    */
   public SQLException readError() throws SQLException {
      this.responsePending = false;
      byte field = this.input.readByte();
      String sqlState = "";
      StringBuilder builder = new StringBuilder();

      for(; field != 0; field = this.input.readByte()) {
         switch(field) {
         case 67:
            sqlState = this.readString();
            break;
         case 72:
            builder.append(this.readString());
            break;
         case 77:
            builder.append(this.readString()).append(". ");
            break;
         case 83:
            this.skipString();
            break;
         default:
            this.skipString();
            break;
         }
      }

      // administrator shutdown is reported as a communication failure
      if("57P01".equalsIgnoreCase(sqlState)) {
         sqlState = "08S01";
      }

      String[] params = new String[]{builder.toString()};
      this.lastError = this.connection.exceptions.create(6001, params, sqlState, 0);
      // On the live wire the rest of the reply up to ReadyForQuery is consumed here, so the
      // transaction state is settled together with the error; a buffered reply is left for the
      // caller.
      if(this.input != this.responseBuffer) {
         // A transaction's abort reverts its settings: their ParameterStatus, and any notice, come
         // before ReadyForQuery.
         for(byte type = this.peekByte(); type == 83 || type == 78; type = this.peekByte()) {
            if(this.readMessageHeader() == 78) {
               this.readNotice();
            } else {
               this.skipMessage();
            }
         }

         // Same guarded fetch as peekByte; if the next message is not ReadyForQuery, the reply is
         // left in place.
         boolean available = true;
         if(this.input.position >= this.input.limit) {
            try {
               this.input.ensureBytes(1);
            } catch (Exception e) {
               available = false;
            }
         }

         if(available && this.input.buffer[this.input.position] == 90) {
            // readMessageType consumes the header so the handler starts at the status byte; the
            // handler may chain a further exception onto the lastError returned below.
            this.readMessageType();
            this.readReadyForQueryAndRecover();
         }
      }

      return this.lastError;
   }

   public void readParameterDescription(PostgresConnectionImpl pgConnection, ParamBinder binder, boolean offsetByOne) throws SQLException {
      // Each parameter's type OID is turned into a descriptor from buildTypeInfo's result; with
      // offsetByOne and a count of 2, binder slots 1 and 2 are filled instead of 0 and 1.
      short count = this.input.readShort();
      int parameterIndex = offsetByOne?1:0;

      for(int index = 0; index < count; ++index) {
         FieldDescriptor2 descriptor = new FieldDescriptor2();
         descriptor.typeOid = this.input.readInt();
         ColumnInfo info = pgConnection.buildTypeInfo(descriptor.typeOid, -1, -1, 2, -1);
         descriptor.sqlType = info.sqlType;
         descriptor.precision = info.precision;
         descriptor.scale = info.scale;
         descriptor.typeName = info.typeName;
         descriptor.autoIncrement = info.autoIncrement;
         descriptor.typeInfo = info.typeInfo;
         descriptor.mode = 2;
         descriptor.nullability = 1;
         descriptor.valueType = ColumnValue.forSqlType(descriptor.sqlType);
         binder.setDescriptor(parameterIndex++, descriptor);
      }

   }

   // reads the catalog query result rows and fills the matching column descriptions
   public StatementState[] readColumnMetadata(boolean identityColumns, StatementState[] columns, int columnCount) throws SQLException {
      int tableOid = 0;
      int attributeNumber = 0;
      int headerRead = 0;
      byte[] bytes = new byte[256];
      // Called with the header of the catalog query's RowDescription already read; its field count
      // is read and the rest of that message, messageLength - 2 bytes, skipped.
      this.input.readShort();
      headerRead += 2;
      this.input.skipBytes(this.messageLength - headerRead);
      // Every matched column gets the session's database as catalog when catalogs are supported,
      // otherwise "".
      String catalog = this.connection.session.getSupportsCatalogs()?this.connection.session.getDatabase():"";

      // 'D' DataRow
      while(68 == this.peekByte()) {
         // rowRead counts this DataRow's bytes consumed so far so unread trailing fields can be
         // skipped; a five-digit OID and one-digit attribute number give 2 + 4 + 5 + 4 + 1 = 16.
         int rowRead = 0;
         this.readMessageHeader();
         this.input.readShort();
         rowRead += 2;
         int length = this.input.readInt();
         rowRead += 4;
         // A length of -1 marks a NULL field, and NULL or empty text leaves the variable
         // unchanged; the text is parsed as a decimal number.
         if(length > 0) {
            this.input.readBytes(bytes, 0, length);
            rowRead += length;
            tableOid = Integer.parseInt(HexEncoder.toAsciiString(bytes, length));
         }

         int attributeLength = this.input.readInt();
         rowRead += 4;
         if(attributeLength > 0) {
            this.input.readBytes(bytes, 0, attributeLength);
            rowRead += attributeLength;
            attributeNumber = Integer.parseInt(HexEncoder.toAsciiString(bytes, attributeLength));
         }

         String schemaName = "";
         String tableName = "";
         String columnName = "";
         int nullable = 0;
         boolean autoIncrement = false;
         boolean unique = false;

         // Fields 3 to 9 are read in order; field 6 is read and dropped, and a field longer than
         // the scratch array grows it.
         for(int fieldIndex = 3; fieldIndex <= 9; ++fieldIndex) {
            int fieldLength = this.input.readInt();
            rowRead += 4;
            if(fieldLength > bytes.length) {
               bytes = new byte[fieldLength];
            }

            if(fieldLength > 0) {
               this.input.readBytes(bytes, 0, fieldLength);
               rowRead += fieldLength;
               switch(fieldIndex) {
               case 3:
                  schemaName = this.decode(bytes, fieldLength);
                  break;
               case 4:
                  tableName = this.decode(bytes, fieldLength);
                  break;
               case 5:
                  columnName = this.decode(bytes, fieldLength);
                  break;
               case 7:
                  // Text "f" gives nullable 1, any other text 0.
                  nullable = HexEncoder.toAsciiString(bytes, fieldLength).equals("f")?1:0;
                  break;
               case 8:
                  String defaultValue = HexEncoder.toAsciiString(bytes, fieldLength);
                  // identityColumns selects the marker for autoIncrement: the text exactly
                  // "identity", or otherwise text starting with "nextval".
                  if(identityColumns) {
                     autoIncrement = defaultValue.equals("identity");
                     break;
                  }
                  autoIncrement = defaultValue.startsWith("nextval");
                  break;
               case 9:
                  if(HexEncoder.toAsciiString(bytes, fieldLength).equals("u")) {
                     unique = true;
                     break;
                  }
                  unique = false;
                  break;
               default:
                  break;
               }
            }
         }

         // Each column whose protocolVersion and flags, the table OID and attribute number
         // readRowDescription stored, equal this row's is updated; several columns or none can
         // match.
         for(int index = 0; index < columns.length; ++index) {
            if(tableOid == columns[index].protocolVersion && attributeNumber == columns[index].flags) {
               columns[index].catalogName = catalog;
               columns[index].schemaName = schemaName;
               columns[index].tableName = tableName;
               columns[index].columnName = columnName;
               columns[index].nullable = nullable;
               columns[index].autoIncrement = autoIncrement;
               columns[index].unique = unique;
            }
         }

         // Skips any fields after the ninth.
         this.input.skipBytes(this.messageLength - rowRead);
      }

      // Consumes the rest of the reply, ending at ReadyForQuery.
      this.drainResponse();
      return columns;
   }

   /**
    * Per field: name (used as label and columnName), table OID into protocolVersion, attribute
    * number into flags, type OID into sqlType, type size into precision, type modifier into scale;
    * the two-byte format code is skipped.
    */
   public StatementState[] readRowDescription(PostgresConnectionImpl pgConnection, boolean resolveNumericFlags) throws SQLException {
      short count = this.input.readShort();
      StatementState[] columns = new StatementState[count];

      for(int index = 0; index < count; ++index) {
         StatementState column = new StatementState();
         column.label = column.columnName = this.readString();
         column.protocolVersion = this.input.readInt();
         column.flags = this.input.readShort();
         column.sqlType = this.input.readInt();
         column.precision = this.input.readShort();
         column.scale = this.input.readInt();
         this.input.skipBytes(2);
         // fetchDirection carries the connection's numeric flag for the type only when requested,
         // otherwise 0.
         if(resolveNumericFlags) {
            column.fetchDirection = (short)pgConnection.getNumericTypeFlag(column.sqlType);
         } else {
            column.fetchDirection = 0;
         }

         // Applied after every wire field is set.
         column.applyContext(pgConnection);
         columns[index] = column;
      }

      return columns;
   }

   /**
    * Each column's connectionState reads its own value in order, so columns needs at least as many
    * entries as the row's count.
    */
   public void readDataRow(StatementState[] columns) throws SQLException {
      short count = this.input.readShort();

      for(int index = 0; index < count; ++index) {
         columns[index].connectionState.read(this.input);
      }

   }

   /**
    * Used after an error: status 'I' or 'T' sets idle, but no recovery point is marked and no
    * rollback runs; input is switched back before the status is applied.
    */
   public void readReadyForQueryAfterError() throws SQLException {
      this.responsePending = false;
      byte status = this.input.readByte();
      if(this.responseBuffer != null) {
         try {
            this.responseBuffer.reset();
         } catch (Exception e) {
            ;
         }
      }

      this.input = this.connection.input;
      if(this.connection.activeReader == this) {
         this.connection.activeReader = null;
      }

      if(status == 73) {
         this.connection.session.transactionStatus.idle = true;
      } else if(status == 84) {
         this.connection.session.transactionStatus.idle = false;
      }

   }

   public void readReadyForQuery() throws SQLException {
      this.responsePending = false;
      byte status = this.input.readByte();
      if(this.responseBuffer != null) {
         try {
            this.responseBuffer.reset();
         } catch (Exception e) {
            ;
         }
      }

      if(this.connection.activeReader == this) {
         this.connection.activeReader = null;
      }

      if(status == 73) {
         this.connection.session.transactionStatus.idle = true;
      } else if(status == 84) {
         this.connection.session.transactionStatus.idle = false;
         // Tested before input is reassigned below, so a reply already handled by bufferResponse
         // does not mark the recovery point again.
         if(this.input != this.responseBuffer && this.connection.transactionErrorBehavior == 2) {
            this.connection.session.markRecoveryPoint();
         }
      }

      // Reset last so the test above still sees where the status byte came from.
      this.input = this.connection.input;
   }

   /**
    * Ends a reply that carried an error; status 'E' (failed transaction) starts the rollback
    * branch chosen by transactionErrorBehavior.
    */
   public void readReadyForQueryAndRecover() throws SQLException {
      this.responsePending = false;
      byte status = this.input.readByte();
      if(this.responseBuffer != null) {
         try {
            this.responseBuffer.reset();
         } catch (Exception e) {
            ;
         }
      }

      if(this.connection.activeReader == this) {
         this.connection.activeReader = null;
      }

      if(status == 73) {
         this.connection.session.transactionStatus.idle = true;
      } else if(status == 69) {
         // failed transaction: roll back and chain the reason to the pending error, only for a
         // transaction the driver began (auto-commit off), not a block begun by SQL (XA branch)
         if(this.connection.transactionErrorBehavior == 1 && !this.connection.session.connection.getAutoCommit()) {
            // lastError is held and restored so the chained exception lands on the error being
            // reported even if the rollback's own reading changes lastError.
            SQLException error = this.lastError;
            this.connection.session.executeSimpleQuery("ROLLBACK");
            SQLException next = this.connection.exceptions.fromCode(7005);
            this.lastError = error;
            this.lastError.setNextException(next);
         } else if(this.connection.transactionErrorBehavior == 2) {
            SQLException error = this.lastError;
            this.connection.session.rollbackToSavepoint();
            SQLException next = this.connection.exceptions.fromCode(7006);
            this.lastError = error;
            this.lastError.setNextException(next);
         }
      } else if(status == 84 && this.input != this.responseBuffer && this.connection.transactionErrorBehavior == 2) {
         this.connection.session.markRecoveryPoint();
      }

      this.input = this.connection.input;
   }

   // parses a CommandComplete tag; returns the row count, -1 for SELECT and BEGIN, 0 for other tags
   public final int readUpdateCount() throws SQLException {
      // Makes the whole tag buffered so the byte comparisons and the digit loop below stay within
      // the buffer.
      if(this.input.position + this.messageLength >= this.input.limit) {
         this.input.ensureBytes(this.messageLength - (this.input.limit - this.input.position));
      }

      byte[] bytes = this.input.buffer;
      int start = this.input.position;
      // "INSERT " is followed by an OID and then the row count.
      if(bytes[start] == 73 && bytes[start + 1] == 78 && bytes[start + 2] == 83 && bytes[start + 3] == 69 && bytes[start + 4] == 82 && bytes[start + 5] == 84 && bytes[start + 6] == 32) {
         this.input.position += 7;

         // skip the inserted OID
         while(bytes[this.input.position++] != 32) {
            ;
         }
      } else if(bytes[start] == 68 && bytes[start + 1] == 69 && bytes[start + 2] == 76 && bytes[start + 3] == 69 && bytes[start + 4] == 84 && bytes[start + 5] == 69 && bytes[start + 6] == 32) {
         this.input.position += 7;
      } else if(bytes[start] == 85 && bytes[start + 1] == 80 && bytes[start + 2] == 68 && bytes[start + 3] == 65 && bytes[start + 4] == 84 && bytes[start + 5] == 69 && bytes[start + 6] == 32) {
         this.input.position += 7;
      } else {
         if(bytes[start] == 83 && bytes[start + 1] == 69 && bytes[start + 2] == 76 && bytes[start + 3] == 69 && bytes[start + 4] == 67 && bytes[start + 5] == 84) {
            this.input.position += this.messageLength;
            return -1;
         }

         // BEGIN must end right after its name; it also clears usePipelining.
         if(bytes[start] == 66 && bytes[start + 1] == 69 && bytes[start + 2] == 71 && bytes[start + 3] == 73 && bytes[start + 4] == 78 && bytes[start + 5] == 0) {
            this.input.position += 6;
            this.connection.usePipelining = false;
            return -1;
         }

         if(bytes[start] == 67 && bytes[start + 1] == 79 && bytes[start + 2] == 80 && bytes[start + 3] == 89 && bytes[start + 4] == 32) {
            this.input.position += 5;
         } else {
            if(bytes[start] != 77 || bytes[start + 1] != 69 || bytes[start + 2] != 82 || bytes[start + 3] != 71 || bytes[start + 4] != 69 || bytes[start + 5] != 32) {
               this.input.position += this.messageLength;
               return 0;
            }

            this.input.position += 6;
         }
      }

      int count = 0;
      // Digits accumulate until NUL: "UPDATE 12" gives 1, then 12; "INSERT 0 5" gives 5 once the
      // OID "0 " is skipped.
      while(bytes[this.input.position] != 0) {
         count = count * 10 + (bytes[this.input.position] - 48);
         ++this.input.position;
      }

      // Steps over the NUL so the message is fully consumed.
      ++this.input.position;
      return count;
   }

   public int getMessageLength() {
      return this.messageLength;
   }

   public WarningChain getWarnings() {
      return this.warnings;
   }

   /**
    * Unlike readString, a decoding failure becomes a warning and "" is returned, so one bad name
    * does not abort the metadata read.
    */
   private String decode(byte[] bytes, int length) {
      String value = "";
      CharsetConverter converter = this.connection.getServerInfo();

      try {
         value = converter.decode(bytes, 0, length);
      } catch (PgDriverException e) {
         String[] params = new String[]{e.getMessage()};
         this.warnings.addWarningWithParams(6001, params);
      }

      return value;
   }

   // The names the connection, statement and COPY code use for the methods above.

   /** Set by a cancel request sent for the statement this reader serves. */
   public boolean cancelRequested;

   public MessageWriter sendChar(char type) throws SQLException {
      return this.beginMessage(type);
   }

   public MessageWriter newMessage(char type) throws SQLException {
      return this.beginMessage(type);
   }

   public MessageWriter createMessage(char type, boolean extended) throws SQLException {
      return this.beginMessage(type, extended);
   }

   /** Starts a CopyData message and returns the writer for its rows. */
   public FragmentWriter sendChar(char type, WriteMode mode, boolean extended) throws SQLException {
      return new FragmentWriter(this.beginMessage(type, mode, extended));
   }

   public FragmentWriter openWriter(char type, WriteMode mode, boolean extended) throws SQLException {
      return this.sendChar(type, mode, extended);
   }

   public InputBuffer beginStream() throws SQLException {
      return this.send();
   }

   public InputBuffer flushBatch(boolean becomeActive) throws SQLException {
      return this.send(becomeActive);
   }

   /** Gives up the reply without reading it, so the next message does not drain it. */
   public void endStream() {
      this.clearActiveReader();
   }

   public void resetBatch() {
      this.clearMessage();
   }

   /** Forgets the reply once its ReadyForQuery was skipped: nothing is pending any more. */
   public void resetReadyState() {
      // Unlike the ReadyForQuery handlers, reads no status byte and leaves transaction state and
      // responseBuffer untouched; only the pending flag, wire ownership and input are reset.
      this.responsePending = false;
      if(this.connection.activeReader == this) {
         this.connection.activeReader = null;
      }
      this.input = this.connection.input;
   }

   public byte receiveMessage() throws SQLException {
      // Notices are consumed and errors thrown there.
      return this.readMessageType();
   }

   public int readCommandStatus() throws SQLException {
      return this.readUpdateCount();
   }

   public void readReadyIdle() throws SQLException {
      // The normal handler, which may mark a recovery point.
      this.readReadyForQuery();
   }

   public void finishReadyWithError() throws SQLException {
      // The after-error handler, which marks no recovery point.
      this.readReadyForQueryAfterError();
   }

   public void discardUntilReady() throws SQLException {
      this.drainResponse();
   }

   public void skipMessageBody() throws SQLException {
      this.skipMessage();
   }

   /** The value of a ParameterStatus whose name was already read. */
   public void skipParameterStatus() throws SQLException {
      // Consumes only the value string, without decoding.
      this.skipString();
   }

   public String readParameterValue() throws SQLException {
      return this.readString();
   }

   public byte peekMessageType() throws SQLException {
      return this.peekByte();
   }

   public int indexOfMatch(byte[][] candidates) throws SQLException {
      // Consumes the string even when nothing matches.
      return this.matchString(candidates);
   }

   public int matchParameterName(byte[][] candidates) throws SQLException {
      return this.matchString(candidates);
   }

   public StatementState[] readFieldDescriptions(PostgresConnectionImpl pgConnection, boolean resolveNumericFlags) throws SQLException {
      return this.readRowDescription(pgConnection, resolveNumericFlags);
   }

   public void readFieldValues(StatementState[] columns) throws SQLException {
      this.readDataRow(columns);
   }

   public void readParameterValues(PostgresConnectionImpl pgConnection, ParamBinder binder, boolean offsetByOne) throws SQLException {
      this.readParameterDescription(pgConnection, binder, offsetByOne);
   }
}
