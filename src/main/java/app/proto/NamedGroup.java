/*
 * Nano protobuf message with a name (field 1), an int32 priority (field 2) and a repeated Item
 * field (field 3). Defaults are omitted on write, null items are skipped, and
 * computeSerializedSize mirrors writeTo. mergeFrom overwrites name and priority with the last
 * value read and appends incoming items after any already held, reading each run of consecutive
 * field-3 entries into one grown array.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class NamedGroup extends MessageNano {
    public String name;
    public int priority;
    public Item[] items;

    public NamedGroup() {
        clear();
    }

    public NamedGroup clear() {
        name = "";
        priority = 0;
        // Starts from the shared empty Item array so the loops below see length 0 rather than
        // null.
        items = Item.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!name.equals("")) {
            output.writeString(1, name);
        }
        if (priority != 0) {
            output.writeInt32(2, priority);
        }
        // Each non-null element is written as its own field-3 entry; null slots are skipped, so a
        // read-back array can be shorter than the written one.
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                Item element = items[i];
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!name.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, name);
        }
        if (priority != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, priority);
        }
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                Item element = items[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        return size;
    }

    @Override
    public NamedGroup mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    name = input.readString();
                    break;
                case 16:
                    priority = input.readInt32();
                    break;
                // Tag 26 is (3 << 3) | 2, field 3 length-delimited; 10 and 16 above are name and
                // priority.
                case 26:
                    // Counts consecutive tag-26 entries from here, this one included, and returns
                    // the input to this entry.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = items == null ? 0 : items.length;
                    // Example: 1 held item and 2 incoming give 3 slots; slot 1 is read in the loop
                    // and slot 2 after it.
                    Item[] newArray = new Item[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(items, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Item();
                        input.readMessage(newArray[i]);
                        // Consumes the next entry's tag, known to be 26 from the count, before
                        // reading that entry.
                        input.readTag();
                    }
                    // The last entry is read without consuming a tag after it, leaving the next
                    // tag for the outer loop.
                    newArray[i] = new Item();
                    input.readMessage(newArray[i]);
                    items = newArray;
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
