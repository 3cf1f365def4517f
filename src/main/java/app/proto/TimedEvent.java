/*
 * Nano protobuf message with thirteen fields: bool, int32 and int64 scalars plus submessages,
 * three Containers, a Link, a Status2 and a Stats. writeTo emits fields in field-number order 1 to
 * 13 and skips null submessages and zero or false scalars; computeSerializedSize repeats each test
 * so the size matches the bytes. mergeFrom reuses a submessage it already holds and merges into
 * it, while scalars take the last value read. emptyArray supplies the shared zero-length array
 * that ItemList uses as its default.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class TimedEvent extends MessageNano {
    /**
     * volatile so a thread reading it outside the lock sees the array once another thread has
     * stored it.
     */
    private static volatile TimedEvent[] emptyCache;
    public boolean enabled;
    public int count;
    /**
     * source, target and fallback are fields 3, 4 and 5, each a Container; null means absent and
     * is not written.
     */
    public Container source;
    public Container target;
    public Container fallback;
    public Link details;
    public int type;
    public Status2 location;
    /**
     * startMillis, endMillis and durationMillis are int64 fields 9, 10 and 11; each is stored and
     * written on its own, and none is computed from the others here.
     */
    public long startMillis;
    public long endMillis;
    public long durationMillis;
    public Stats origin;
    public int flags;

    public TimedEvent() {
        clear();
    }

    /**
     * Double-checked locking: the unlocked test skips the lock once the array exists, and the
     * locked test stops two racing threads from each creating one.
     */
    public static TimedEvent[] emptyArray() {
        if (emptyCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyCache == null) {
                    emptyCache = new TimedEvent[0];
                }
            }
        }
        return emptyCache;
    }

    public TimedEvent clear() {
        enabled = false;
        count = 0;
        source = null;
        target = null;
        fallback = null;
        details = null;
        type = 0;
        location = null;
        startMillis = 0L;
        endMillis = 0L;
        durationMillis = 0L;
        origin = null;
        flags = 0;
        // -1 forces the next size request to recompute from the cleared fields.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Each field is written only when it differs from its default, so a cleared TimedEvent
        // serializes to no bytes of its own.
        if (enabled != false) {
            output.writeBool(1, enabled);
        }
        if (count != 0) {
            output.writeInt32(2, count);
        }
        if (source != null) {
            output.writeMessage(3, source);
        }
        if (target != null) {
            output.writeMessage(4, target);
        }
        if (fallback != null) {
            output.writeMessage(5, fallback);
        }
        if (details != null) {
            output.writeMessage(6, details);
        }
        if (type != 0) {
            output.writeInt32(7, type);
        }
        if (location != null) {
            output.writeMessage(8, location);
        }
        if (startMillis != 0) {
            output.writeInt64(9, startMillis);
        }
        if (endMillis != 0) {
            output.writeInt64(10, endMillis);
        }
        if (durationMillis != 0) {
            output.writeInt64(11, durationMillis);
        }
        if (origin != null) {
            output.writeMessage(12, origin);
        }
        if (flags != 0) {
            output.writeInt32(13, flags);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Every test below must match the one in writeTo for the same field; otherwise the length
        // prefix an enclosing message writes for this event would be wrong.
        int size = super.computeSerializedSize();
        if (enabled != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, enabled);
        }
        if (count != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, count);
        }
        if (source != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, source);
        }
        if (target != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(4, target);
        }
        if (fallback != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(5, fallback);
        }
        if (details != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(6, details);
        }
        if (type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(7, type);
        }
        if (location != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(8, location);
        }
        if (startMillis != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(9, startMillis);
        }
        if (endMillis != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(10, endMillis);
        }
        if (durationMillis != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(11, durationMillis);
        }
        if (origin != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(12, origin);
        }
        if (flags != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(13, flags);
        }
        return size;
    }

    @Override
    public TimedEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Varint tags are field << 3: 8, 16, 56, 72, 80, 88 and 104 are fields 1, 2, 7, 9,
                // 10, 11 and 13, for example 13 << 3 = 104.
                case 8:
                    enabled = input.readBool();
                    break;
                case 16:
                    count = input.readInt32();
                    break;
                // Length-delimited tags are (field << 3) | 2: 26, 34, 42, 50, 66 and 98 are fields
                // 3, 4, 5, 6, 8 and 12, for example (12 << 3) | 2 = 98.
                case 26:
                    // An existing Container is kept, so a second field 3 on the wire merges into
                    // the first instead of replacing it; the same holds for each submessage below.
                    if (source == null) {
                        source = new Container();
                    }
                    input.readMessage(source);
                    break;
                case 34:
                    if (target == null) {
                        target = new Container();
                    }
                    input.readMessage(target);
                    break;
                case 42:
                    if (fallback == null) {
                        fallback = new Container();
                    }
                    input.readMessage(fallback);
                    break;
                case 50:
                    if (details == null) {
                        details = new Link();
                    }
                    input.readMessage(details);
                    break;
                case 56:
                    type = input.readInt32();
                    break;
                case 66:
                    if (location == null) {
                        location = new Status2();
                    }
                    input.readMessage(location);
                    break;
                case 72:
                    startMillis = input.readInt64();
                    break;
                case 80:
                    endMillis = input.readInt64();
                    break;
                case 88:
                    durationMillis = input.readInt64();
                    break;
                case 98:
                    if (origin == null) {
                        origin = new Stats();
                    }
                    input.readMessage(origin);
                    break;
                case 104:
                    flags = input.readInt32();
                    break;
                default:
                    // Unknown fields are skipped; parseUnknownField returns false on an end-group
                    // tag, which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}
