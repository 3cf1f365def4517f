/*
 * Nano protocol buffer message with fifteen fields: ints, strings, booleans, four optional
 * CounterStats sub-messages and a repeated list of LabelsMessage. Each field is written only when
 * it differs from its default (zero, empty string, false or null). computeSerializedSize applies
 * the same checks as writeTo, so the precomputed length matches the output. mergeFrom overwrites
 * ints, strings and booleans, merges into sub-messages already present and appends to items.
 * WrapperMessage carries one as its payload.
 */
package app.proto2;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class ExtendedInfoMessage extends MessageNano {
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
        if (version != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, version);
        }
        // The string fields are compared with equals, so they must stay non-null; clear sets them
        // to empty strings, and an empty string counts as unset and is not written.
        if (!name.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, name);
        }
        if (!description.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, description);
        }
        // A sub-message is counted whenever it is non-null, even if all its own fields are zero,
        // because presence here is only the null check.
        if (header != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(4, header);
        }
        if (flags != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(5, flags);
        }
        // Each non-null element adds its own tag, length prefix and body for field 6; null slots
        // are skipped here and in writeTo alike, which keeps the two in step.
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                LabelsMessage element = items[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(6, element);
                }
            }
        }
        if (extra != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(7, extra);
        }
        if (!tag.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(8, tag);
        }
        if (priority != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(9, priority);
        }
        if (rank != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(10, rank);
        }
        if (!label.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(11, label);
        }
        if (details != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(12, details);
        }
        // A true value costs one tag byte and one value byte; false is left out entirely.
        if (enabled) {
            size += CodedOutputByteBufferNano.computeBoolSize(13, enabled);
        }
        if (meta != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(14, meta);
        }
        if (active) {
            size += CodedOutputByteBufferNano.computeBoolSize(15, active);
        }
        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Every condition here mirrors one in computeSerializedSize; changing one without the
        // other makes the bytes written differ from the size computed earlier.
        if (version != 0) {
            output.writeInt32(1, version);
        }
        if (!name.equals("")) {
            output.writeString(2, name);
        }
        if (!description.equals("")) {
            output.writeString(3, description);
        }
        if (header != null) {
            output.writeMessage(4, header);
        }
        if (flags != 0) {
            output.writeInt32(5, flags);
        }
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                LabelsMessage element = items[i];
                if (element != null) {
                    output.writeMessage(6, element);
                }
            }
        }
        if (extra != null) {
            output.writeMessage(7, extra);
        }
        if (!tag.equals("")) {
            output.writeString(8, tag);
        }
        if (priority != 0) {
            output.writeInt32(9, priority);
        }
        if (rank != 0) {
            output.writeInt32(10, rank);
        }
        if (!label.equals("")) {
            output.writeString(11, label);
        }
        if (details != null) {
            output.writeMessage(12, details);
        }
        if (enabled != false) {
            output.writeBool(13, enabled);
        }
        if (meta != null) {
            output.writeMessage(14, meta);
        }
        if (active != false) {
            output.writeBool(15, active);
        }
        super.writeTo(output);
    }

    @Override
    public ExtendedInfoMessage mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    version = input.readInt32();
                    continue;
                // Strings and messages use wire type 2, so field 2 gives 2 << 3 | 2 = 18 and field
                // 4 gives 34; bools use type 0, so field 13 gives 104.
                case 18:
                    name = input.readString();
                    continue;
                case 26:
                    description = input.readString();
                    continue;
                case 34:
                    // An existing CounterStats is reused, so a second field-4 entry merges into it
                    // instead of replacing it; the same holds for fields 7, 12 and 14.
                    if (header == null) {
                        header = new CounterStats();
                    }
                    input.readMessage(header);
                    continue;
                case 40:
                    flags = input.readInt32();
                    continue;
                case 50:
                    // Counts the run of consecutive tag-50 entries starting at the one just read,
                    // so the whole run is parsed in one pass; new elements go after any existing
                    // items, so repeated merges accumulate.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                    int i = items == null ? 0 : items.length;
                    LabelsMessage[] newArray = new LabelsMessage[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(items, 0, newArray, 0, i);
                    }
                    // With 2 existing items and arrayLength 3, newArray has 5 slots: the loop
                    // fills slots 2 and 3, and the read after it fills slot 4. Only elements
                    // before the last are followed by the extra input.readTag() call; after the last
                    // one, the outer loop's own call takes over.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new LabelsMessage();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new LabelsMessage();
                    input.readMessage(newArray[i]);
                    items = newArray;
                    continue;
                case 58:
                    if (extra == null) {
                        extra = new CounterStats();
                    }
                    input.readMessage(extra);
                    continue;
                case 66:
                    // this.tag names the string field, while the bare tag is the local wire tag
                    // read above.
                    this.tag = input.readString();
                    continue;
                case 72:
                    priority = input.readInt32();
                    continue;
                case 80:
                    rank = input.readInt32();
                    continue;
                case 90:
                    label = input.readString();
                    continue;
                case 98:
                    if (details == null) {
                        details = new CounterStats();
                    }
                    input.readMessage(details);
                    continue;
                case 104:
                    enabled = input.readBool();
                    continue;
                case 114:
                    if (meta == null) {
                        meta = new CounterStats();
                    }
                    input.readMessage(meta);
                    continue;
                case 120:
                    active = input.readBool();
                    continue;
            }
            // A tag matching no case goes to parseUnknownField; when that returns false, reading stops
            // with the fields read so far.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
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
        // items is reset to the shared zero-length array, not null, so the next field-6 read
        // starts with i = 0 and copies nothing.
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
        // -1 marks the size as not yet computed, so it is recomputed after the fields are reset.
        cachedSize = -1;
        return this;
    }
}
