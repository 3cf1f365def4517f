package app.proto2;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.a_2;
import com.google.protobuf.nano.b_2;
import com.google.protobuf.nano.c_2;

import java.io.IOException;

import message.ProtoMessage;

/**
 * Four string fields with length-delimited tags: field n reads as n << 3 | 2, giving 10, 18, 26
 * and 34.
 */
public final class LabelsMessage extends ProtoMessage {
    public String title;
    public String subtitle;
    public String detail;
    public String note;
    private static volatile LabelsMessage[] cachedEmpty;

    public static LabelsMessage[] emptyArray() {
        if (cachedEmpty == null) {
            // Double-checked locking: the volatile field plus the second null check mean one
            // shared zero-length array is created at most once.
            synchronized (b_2.c) {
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
        // No field may be null, since equals is called on each; clear() sets all four. Fields
        // still at their clear() default are not written, and writeTo must skip exactly the same
        // ones.
        if (!title.equals("")) {
            size += CodedOutputByteBufferNano.n(1, title);
        }
        if (!subtitle.equals("")) {
            size += CodedOutputByteBufferNano.n(2, subtitle);
        }
        if (!detail.equals("")) {
            size += CodedOutputByteBufferNano.n(3, detail);
        }
        if (!note.equals("")) {
            size += CodedOutputByteBufferNano.n(4, note);
        }
        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!title.equals("")) {
            output.N(1, title);
        }
        if (!subtitle.equals("")) {
            output.N(2, subtitle);
        }
        if (!detail.equals("")) {
            output.N(3, detail);
        }
        if (!note.equals("")) {
            output.N(4, note);
        }
        super.writeTo(output);
    }

    @Override
    public LabelsMessage mergeFrom(a_2 input) throws IOException {
        while (true) {
            int tag = input.s();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    title = input.r();
                    continue;
                case 18:
                    subtitle = input.r();
                    continue;
                case 26:
                    detail = input.r();
                    continue;
                case 34:
                    note = input.r();
                    continue;
            }
            // A tag matching no case goes to c_2.e; when that returns false, reading stops with
            // the fields read so far.
            if (!c_2.e(input, tag)) {
                return this;
            }
        }
    }

    public LabelsMessage clear() {
        title = "";
        subtitle = "";
        detail = "";
        note = "";
        // -1 marks the serialized size as not yet computed now that the fields have changed.
        cachedSize = -1;
        return this;
    }
}
