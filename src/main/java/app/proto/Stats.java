/*
 * Nano protobuf message with an int64 timestamp (field 1) and an int32 count (field 2). A zero
 * value is the default and is neither written nor counted in the size, so zero and unset read back
 * alike. mergeFrom keeps the last value seen for each field and skips unknown ones.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class Stats extends MessageNano {
    public long timestamp;
    public int count;

    public Stats() {
        clear();
    }

    public Stats clear() {
        timestamp = 0L;
        count = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (timestamp != 0) {
            output.writeInt64(1, timestamp);
        }
        if (count != 0) {
            output.writeInt32(2, count);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Adds each field under the same test writeTo uses, so the size matches the written bytes.
        int size = super.computeSerializedSize();
        if (timestamp != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(1, timestamp);
        }
        if (count != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, count);
        }
        return size;
    }

    @Override
    public Stats mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // 8 is (1 << 3) | 0, field 1 as a varint; 16 is (2 << 3) | 0, field 2.
                case 8:
                    timestamp = input.readInt64();
                    break;
                case 16:
                    count = input.readInt32();
                    break;
                default:
                    // Unknown fields are skipped; an end-group tag makes parseUnknownField return
                    // false and ends the message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}
