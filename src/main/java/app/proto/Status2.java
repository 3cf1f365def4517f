/*
 * Nano protobuf message with an int32 code (field 1) and a string message (field 2). Zero and the
 * empty string are defaults and are left out of both the output and the size. mergeFrom keeps the
 * last value seen for each field and stops at end of input or an end-group tag.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class Status2 extends MessageNano {
    public int code;
    public String message;

    public Status2() {
        clear();
    }

    public Status2 clear() {
        code = 0;
        // message resets to empty rather than null because writeTo and computeSerializedSize call
        // equals on it.
        message = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (code != 0) {
            output.writeInt32(1, code);
        }
        if (!message.equals("")) {
            output.writeString(2, message);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Mirrors the tests in writeTo, so the computed size matches the bytes written.
        int size = super.computeSerializedSize();
        if (code != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, code);
        }
        if (!message.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, message);
        }
        return size;
    }

    @Override
    public Status2 mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // 8 is (1 << 3) | 0, the varint code; 18 is (2 << 3) | 2, the length-delimited
                // string.
                case 8:
                    code = input.readInt32();
                    break;
                case 18:
                    message = input.readString();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}
