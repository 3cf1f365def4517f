/*
 * Nano protobuf message with two optional NamedGroup submessages, header as field 1 and body as
 * field 2. writeTo and computeSerializedSize test the same null checks in the same order, so the
 * computed size matches the bytes written. mergeFrom reads tags until the input ends, creates each
 * submessage the first time its field appears and merges any later occurrence into it.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class Container extends MessageNano {
    public NamedGroup header;
    public NamedGroup body;

    public Container() {
        clear();
    }

    public Container clear() {
        header = null;
        body = null;
        // -1 marks the serialized size as not computed, so the next size request recomputes it
        // from the cleared fields instead of reusing a stale count.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (header != null) {
            output.writeMessage(1, header);
        }
        if (body != null) {
            output.writeMessage(2, body);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // The parent's count is the starting point; each field adds its size under the same
        // condition writeTo uses, because a mismatch would corrupt the length prefix of an
        // enclosing message.
        int size = super.computeSerializedSize();
        if (header != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, header);
        }
        if (body != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, body);
        }
        return size;
    }

    @Override
    public Container mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // readTag returns 0 at the end of the input, which ends this message.
                case 0:
                    return this;
                // A tag is field number << 3 | wire type: (1 << 3) | 2 = 10 is field 1,
                // length-delimited, and (2 << 3) | 2 = 18 below is field 2.
                case 10:
                    if (header == null) {
                        header = new NamedGroup();
                    }
                    input.readMessage(header);
                    break;
                case 18:
                    if (body == null) {
                        body = new NamedGroup();
                    }
                    input.readMessage(body);
                    break;
                default:
                    // Unknown fields are skipped so newer senders can add fields;
                    // parseUnknownField returns false on an end-group tag, which also ends this
                    // message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}
