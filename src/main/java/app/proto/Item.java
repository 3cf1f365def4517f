/*
 * Nano protobuf message with a string label (field 1), two int32 values (fields 2 and 3) and a
 * bool (field 4); fields at their default are omitted on write and from the size. emptyArray hands
 * out one shared zero-length Item array, created lazily, which NamedGroup uses as the default for
 * its repeated items field. mergeFrom overwrites each field with the last value read and skips
 * unknown fields.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class Item extends MessageNano {
    /**
     * volatile so a thread reading it outside the lock sees the fully built array once another
     * thread has stored it.
     */
    private static volatile Item[] emptyCache;
    public String label;
    public int kind;
    public int size;
    public boolean enabled;

    public Item() {
        clear();
    }

    /**
     * Double-checked locking: the unlocked test avoids synchronizing once the array exists, and
     * the second test under the shared nano lock stops two racing threads from each creating one.
     */
    public static Item[] emptyArray() {
        if (emptyCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyCache == null) {
                    emptyCache = new Item[0];
                }
            }
        }
        return emptyCache;
    }

    public Item clear() {
        // label resets to the empty string, not null, because writeTo and computeSerializedSize
        // call equals on it.
        label = "";
        kind = 0;
        size = 0;
        enabled = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!label.equals("")) {
            output.writeString(1, label);
        }
        if (kind != 0) {
            output.writeInt32(2, kind);
        }
        if (size != 0) {
            output.writeInt32(3, size);
        }
        if (enabled != false) {
            output.writeBool(4, enabled);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // The local size shadows the field, which is why the field is read as this.size below; the
        // field's value is added, not the running total.
        int size = super.computeSerializedSize();
        if (!label.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, label);
        }
        if (kind != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, kind);
        }
        if (this.size != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.size);
        }
        if (enabled != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(4, enabled);
        }
        return size;
    }

    @Override
    public Item mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // 10 is (1 << 3) | 2, the length-delimited label; 16, 24 and 32 are fields 2, 3
                // and 4 as varints, for example (4 << 3) | 0 = 32.
                case 10:
                    label = input.readString();
                    break;
                case 16:
                    kind = input.readInt32();
                    break;
                case 24:
                    size = input.readInt32();
                    break;
                case 32:
                    enabled = input.readBool();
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
