package app.proto2;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.a_2;
import com.google.protobuf.nano.c_2;

import java.io.IOException;

import message.ProtoMessage;

/**
 * Field n reads as tag n << 3 | wire type. Numbers and booleans use 0 (version 8, enabled 104);
 * strings and nested messages use 2 (name 18, header 34, items 50).
 */
public final class ExtendedInfoMessage extends ProtoMessage {
    public int version;
    public String name;
    public String description;
    public CounterStats header;
    public int flags;
    public LabelsMessage[] items;
    public CounterStats extra;
    public String tag;
    public int priority;
    public int rank;
    public String label;
    public CounterStats details;
    public boolean enabled;
    public CounterStats meta;
    public boolean active;

    public ExtendedInfoMessage() {
        clear();
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Every field at its clear() default is skipped. writeTo repeats the same checks in the
        // same field order, and both must stay matched so the size equals the bytes written. name,
        // description, tag and label must be non-null, because equals is called on them.
        if (version != 0) {
            size += CodedOutputByteBufferNano.f(1, version);
        }
        if (!name.equals("")) {
            size += CodedOutputByteBufferNano.n(2, name);
        }
        if (!description.equals("")) {
            size += CodedOutputByteBufferNano.n(3, description);
        }
        if (header != null) {
            size += CodedOutputByteBufferNano.j(4, header);
        }
        if (flags != 0) {
            size += CodedOutputByteBufferNano.f(5, flags);
        }
        // Each non-null element counts as its own field 6 entry; null elements are skipped in both
        // size and write.
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                LabelsMessage element = items[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.j(6, element);
                }
            }
        }
        if (extra != null) {
            size += CodedOutputByteBufferNano.j(7, extra);
        }
        if (!tag.equals("")) {
            size += CodedOutputByteBufferNano.n(8, tag);
        }
        if (priority != 0) {
            size += CodedOutputByteBufferNano.f(9, priority);
        }
        if (rank != 0) {
            size += CodedOutputByteBufferNano.f(10, rank);
        }
        if (!label.equals("")) {
            size += CodedOutputByteBufferNano.n(11, label);
        }
        if (details != null) {
            size += CodedOutputByteBufferNano.j(12, details);
        }
        if (enabled) {
            size += CodedOutputByteBufferNano.b(13, enabled);
        }
        if (meta != null) {
            size += CodedOutputByteBufferNano.j(14, meta);
        }
        if (active) {
            size += CodedOutputByteBufferNano.b(15, active);
        }
        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (version != 0) {
            output.B(1, version);
        }
        if (!name.equals("")) {
            output.N(2, name);
        }
        if (!description.equals("")) {
            output.N(3, description);
        }
        if (header != null) {
            output.F(4, header);
        }
        if (flags != 0) {
            output.B(5, flags);
        }
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                LabelsMessage element = items[i];
                if (element != null) {
                    output.F(6, element);
                }
            }
        }
        if (extra != null) {
            output.F(7, extra);
        }
        if (!tag.equals("")) {
            output.N(8, tag);
        }
        if (priority != 0) {
            output.B(9, priority);
        }
        if (rank != 0) {
            output.B(10, rank);
        }
        if (!label.equals("")) {
            output.N(11, label);
        }
        if (details != null) {
            output.F(12, details);
        }
        if (enabled != false) {
            output.x(13, enabled);
        }
        if (meta != null) {
            output.F(14, meta);
        }
        if (active != false) {
            output.x(15, active);
        }
        super.writeTo(output);
    }

    @Override
    public ExtendedInfoMessage mergeFrom(a_2 input) throws IOException {
        while (true) {
            int tag = input.s();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    version = input.i();
                    continue;
                case 18:
                    name = input.r();
                    continue;
                case 26:
                    description = input.r();
                    continue;
                case 34:
                    // An existing nested message is reused, so a repeated field 4 reads into the
                    // same instance instead of replacing it. extra, details and meta work the same
                    // way.
                    if (header == null) {
                        header = new CounterStats();
                    }
                    input.k(header);
                    continue;
                case 40:
                    flags = input.i();
                    continue;
                case 50:
                    int arrayLength = c_2.a(input, 50);
                    // Field 6 is appended to, not replaced: the existing items are copied to the
                    // front of the new array.
                    int i = items == null ? 0 : items.length;
                    LabelsMessage[] newArray = new LabelsMessage[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(items, 0, newArray, 0, i);
                    }
                    // With 2 existing items and arrayLength 3, newArray has 5 slots: the loop
                    // fills slots 2 and 3, and the read after it fills slot 4. Only elements
                    // before the last are followed by the extra input.s() call; after the last
                    // one, the outer loop's own call takes over.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new LabelsMessage();
                        input.k(newArray[i]);
                        input.s();
                    }
                    newArray[i] = new LabelsMessage();
                    input.k(newArray[i]);
                    items = newArray;
                    continue;
                case 58:
                    if (extra == null) {
                        extra = new CounterStats();
                    }
                    input.k(extra);
                    continue;
                case 66:
                    // this.tag is the string field; the local tag holds the tag just read.
                    this.tag = input.r();
                    continue;
                case 72:
                    priority = input.i();
                    continue;
                case 80:
                    rank = input.i();
                    continue;
                case 90:
                    label = input.r();
                    continue;
                case 98:
                    if (details == null) {
                        details = new CounterStats();
                    }
                    input.k(details);
                    continue;
                case 104:
                    enabled = input.g();
                    continue;
                case 114:
                    if (meta == null) {
                        meta = new CounterStats();
                    }
                    input.k(meta);
                    continue;
                case 120:
                    active = input.g();
                    continue;
            }
            // A tag matching no case goes to c_2.e; when that returns false, reading stops with
            // the fields read so far.
            if (!c_2.e(input, tag)) {
                return this;
            }
        }
    }

    public ExtendedInfoMessage clear() {
        version = 0;
        name = "";
        description = "";
        header = null;
        flags = 0;
        // Defaults to the shared empty array rather than null. The null checks on items still
        // cover a caller setting it to null.
        items = LabelsMessage.emptyArray();
        extra = null;
        tag = "";
        priority = 0;
        rank = 0;
        label = "";
        details = null;
        enabled = false;
        meta = null;
        active = false;
        // -1 marks the serialized size as not yet computed now that the fields have changed.
        cachedSize = -1;
        return this;
    }
}
