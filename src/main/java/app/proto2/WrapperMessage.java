/*
 * Nano protocol buffer message holding one optional ExtendedInfoMessage as field 1, written and
 * counted only when payload is non-null. mergeFrom reads tags until end of input.
 */
package app.proto2;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class WrapperMessage extends MessageNano {
    public ExtendedInfoMessage payload;

    public WrapperMessage() {
        clear();
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (payload != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, payload);
        }
        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (payload != null) {
            output.writeMessage(1, payload);
        }
        super.writeTo(output);
    }

    @Override
    public WrapperMessage mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Field 1 as a length-delimited message gives tag 1 << 3 | 2 = 10.
                case 10:
                    // An existing payload is reused, so a second field-1 entry merges into it
                    // field by field instead of replacing it.
                    if (payload == null) {
                        payload = new ExtendedInfoMessage();
                    }
                    input.readMessage(payload);
                    continue;
            }
            // Tags that match no case go to parseUnknownField; a false result ends reading and
            // keeps what was read.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    public WrapperMessage clear() {
        payload = null;
        cachedSize = -1;
        return this;
    }
}
