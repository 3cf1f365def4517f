/*
 * Nano protocol buffer message of four string fields numbered 1 to 4, each written only when
 * non-empty. computeSerializedSize and writeTo test the fields the same way, so the size matches
 * the bytes, and mergeFrom overwrites any field it reads. emptyArray supplies one shared
 * zero-length array, which ExtendedInfoMessage uses for its cleared item list.
 */
package app.proto2;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class LabelsMessage extends MessageNano {
    public String title;
    public String subtitle;
    public String detail;
    public String note;
    /**
     * Written once under a lock and read without one; volatile makes the stored array visible to
     * other threads.
     */
    private static volatile LabelsMessage[] cachedEmpty;

    public static LabelsMessage[] emptyArray() {
        // The outer test skips locking once the array exists; the inner test stops two threads
        // that both saw null from each creating one.
        if (cachedEmpty == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (cachedEmpty == null) {
                    cachedEmpty = new LabelsMessage[0];
                }
            }
        }
        return cachedEmpty;
    }

    public LabelsMessage() {
        clear();
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // The fields are compared with equals, so they must stay non-null; clear sets them to
        // empty strings, which count as unset.
        if (!title.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, title);
        }
        if (!subtitle.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, subtitle);
        }
        if (!detail.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, detail);
        }
        if (!note.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, note);
        }
        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!title.equals("")) {
            output.writeString(1, title);
        }
        if (!subtitle.equals("")) {
            output.writeString(2, subtitle);
        }
        if (!detail.equals("")) {
            output.writeString(3, detail);
        }
        if (!note.equals("")) {
            output.writeString(4, note);
        }
        super.writeTo(output);
    }

    @Override
    public LabelsMessage mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // String fields use wire type 2: field 1 gives 1 << 3 | 2 = 10, and field 4 gives
                // 34.
                case 10:
                    title = input.readString();
                    continue;
                case 18:
                    subtitle = input.readString();
                    continue;
                case 26:
                    detail = input.readString();
                    continue;
                case 34:
                    note = input.readString();
                    continue;
            }
            // A tag matching no case goes to parseUnknownField; when that returns false, reading stops
            // with the fields read so far.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    public LabelsMessage clear() {
        title = "";
        subtitle = "";
        detail = "";
        note = "";
        // -1 marks the size as not yet computed, so the next size query recomputes it.
        cachedSize = -1;
        return this;
    }
}
