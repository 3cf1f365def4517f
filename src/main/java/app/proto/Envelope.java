/*
 * Nano protobuf message with a TimedEvent submessage, two int64 values, an int32, a bytes payload
 * and a bool, numbered 1 to 6 in wire order, not in the order the fields are declared. Each field
 * left at its default (null, 0, false or empty bytes) is omitted on write, and
 * computeSerializedSize applies the same checks so the size matches the bytes. mergeFrom
 * overwrites scalars with the last value read and merges repeated occurrences of field 1 into the
 * existing event.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

import com.google.protobuf.nano.MessageNano;

public final class Envelope extends MessageNano {
    public boolean active;
    public byte[] payload;
    public TimedEvent event;
    public long startTime;
    public int mode;
    public long limit;

    public Envelope() {
        clear();
    }

    public Envelope clear() {
        active = false;
        // payload starts as the shared empty array rather than null, so the Arrays.equals checks
        // in writeTo and computeSerializedSize see it as the default.
        payload = WireFormatNano.EMPTY_BYTES;
        event = null;
        startTime = 0L;
        mode = 0;
        limit = 0L;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Writes go in field-number order: event 1, startTime 2, limit 3, mode 4, payload 5,
        // active 6.
        if (event != null) {
            output.writeMessage(1, event);
        }
        if (startTime != 0) {
            output.writeInt64(2, startTime);
        }
        if (limit != 0) {
            output.writeInt64(3, limit);
        }
        if (mode != 0) {
            output.writeInt32(4, mode);
        }
        // Arrays.equals compares contents, so any zero-length payload counts as the default and is
        // left out, the same as the shared empty array.
        if (!Arrays.equals(payload, WireFormatNano.EMPTY_BYTES)) {
            output.writeBytes(5, payload);
        }
        if (active != false) {
            output.writeBool(6, active);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Each condition below must stay identical to the one in writeTo; if one differs, the
        // cached size disagrees with the written bytes.
        int size = super.computeSerializedSize();
        if (event != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, event);
        }
        if (startTime != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(2, startTime);
        }
        if (limit != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(3, limit);
        }
        if (mode != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(4, mode);
        }
        if (!Arrays.equals(payload, WireFormatNano.EMPTY_BYTES)) {
            size += CodedOutputByteBufferNano.computeBytesSize(5, payload);
        }
        if (active != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(6, active);
        }
        return size;
    }

    @Override
    public Envelope mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // 10 is (1 << 3) | 2, the length-delimited event; 16, 24, 32 and 48 are varint
                // fields 2, 3, 4 and 6; 42 is (5 << 3) | 2, the bytes payload.
                case 10:
                    if (event == null) {
                        // The event is created only on first sight, so a second field 1 on the
                        // wire merges into the same TimedEvent rather than replacing it.
                        event = new TimedEvent();
                    }
                    input.readMessage(event);
                    break;
                case 16:
                    startTime = input.readInt64();
                    break;
                case 24:
                    limit = input.readInt64();
                    break;
                case 32:
                    mode = input.readInt32();
                    break;
                case 42:
                    payload = input.readBytes();
                    break;
                case 48:
                    active = input.readBool();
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
