package app.proto2;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.a_2;
import com.google.protobuf.nano.c_2;

import java.io.IOException;

import message.ProtoMessage;

/**
 * Each tag is the field number shifted left by 3 with wire type 0, so fields 1 to 4 read as tags
 * 8, 16, 24 and 32.
 */
public final class CounterStats extends ProtoMessage {
    public int typeId;
    public int levelId;
    public int ruleId;
    public int scoreValue;

    public CounterStats() {
        clear();
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Zero fields are left out. writeTo must use the same checks, or the computed size will
        // not match the bytes written.
        if (typeId != 0) {
            size += CodedOutputByteBufferNano.f(1, typeId);
        }
        if (levelId != 0) {
            size += CodedOutputByteBufferNano.f(2, levelId);
        }
        if (ruleId != 0) {
            size += CodedOutputByteBufferNano.f(3, ruleId);
        }
        if (scoreValue != 0) {
            size += CodedOutputByteBufferNano.f(4, scoreValue);
        }
        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (typeId != 0) {
            output.B(1, typeId);
        }
        if (levelId != 0) {
            output.B(2, levelId);
        }
        if (ruleId != 0) {
            output.B(3, ruleId);
        }
        if (scoreValue != 0) {
            output.B(4, scoreValue);
        }
        super.writeTo(output);
    }

    @Override
    public CounterStats mergeFrom(a_2 input) throws IOException {
        while (true) {
            int tag = input.s();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    typeId = input.i();
                    continue;
                case 16:
                    levelId = input.i();
                    continue;
                case 24:
                    ruleId = input.i();
                    continue;
                case 32:
                    scoreValue = input.i();
                    continue;
            }
            // A tag matching no case goes to c_2.e; when that returns false, reading stops with
            // the fields read so far.
            if (!c_2.e(input, tag)) {
                return this;
            }
        }
    }

    public CounterStats clear() {
        typeId = 0;
        levelId = 0;
        ruleId = 0;
        scoreValue = 0;
        // -1 marks the serialized size as not yet computed now that the fields have changed.
        cachedSize = -1;
        return this;
    }
}
