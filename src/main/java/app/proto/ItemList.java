/*
 * Nano protobuf message with one repeated TimedEvent field, field 1. writeTo and
 * computeSerializedSize walk the array the same way and skip null elements, so nulls never reach
 * the wire. mergeFrom appends incoming elements after any already held, reading a run of
 * consecutive field-1 entries into one grown array per run.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class ItemList extends MessageNano {
    public TimedEvent[] items;

    public ItemList() {
        clear();
    }

    public ItemList clear() {
        // Defaults to the shared empty array so loops see length 0 instead of null.
        items = TimedEvent.emptyArray();
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // The null test covers a caller assigning null directly; clear never leaves it null.
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                TimedEvent element = items[i];
                if (element != null) {
                    output.writeMessage(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                TimedEvent element = items[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                }
            }
        }
        return size;
    }

    @Override
    public ItemList mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    // Counts how many consecutive tag-10 entries start here, this one included,
                    // then returns the input to this entry so they can be read in order.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = items == null ? 0 : items.length;
                    // Example: 2 held items and 3 incoming give a 5-slot array; slots 2 and 3 are
                    // filled in the loop and slot 4 after it.
                    TimedEvent[] newArray = new TimedEvent[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(items, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new TimedEvent();
                        input.readMessage(newArray[i]);
                        // Consumes the next element's tag, already known to be 10 from the count,
                        // so readMessage can follow directly.
                        input.readTag();
                    }
                    // The last element is read without consuming a tag after it, so the outer
                    // loop's readTag sees whatever follows the run.
                    newArray[i] = new TimedEvent();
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
