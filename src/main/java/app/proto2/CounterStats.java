/*
 * Nano protocol buffer message with four int32 fields numbered 1 to 4. computeSerializedSize and
 * writeTo skip every field equal to zero, so zero and absent look the same on the wire. Both use
 * the same checks, so the computed size matches the bytes written. mergeFrom overwrites each field
 * it reads.
 */
package app.proto2;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class CounterStats extends MessageNano {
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
        // Each set field costs one tag byte plus its varint; a negative int32 is sign-extended to
        // ten bytes.
        if (typeId != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, typeId);
        }
        if (levelId != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, levelId);
        }
        if (ruleId != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, ruleId);
        }
        if (scoreValue != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(4, scoreValue);
        }
        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (typeId != 0) {
            output.writeInt32(1, typeId);
        }
        if (levelId != 0) {
            output.writeInt32(2, levelId);
        }
        if (ruleId != 0) {
            output.writeInt32(3, ruleId);
        }
        if (scoreValue != 0) {
            output.writeInt32(4, scoreValue);
        }
        super.writeTo(output);
    }

    @Override
    public CounterStats mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // readTag returns 0 at end of input, or at the end of the length limit when read
                // as a sub-message.
                case 0:
                    return this;
                // Tags are field number << 3 | wire type; varints use type 0, so field 1 is 8 and
                // field 4 is 4 << 3 = 32.
                case 8:
                    typeId = input.readInt32();
                    continue;
                case 16:
                    levelId = input.readInt32();
                    continue;
                case 24:
                    ruleId = input.readInt32();
                    continue;
                case 32:
                    scoreValue = input.readInt32();
                    continue;
            }
            // A tag matching no case goes to parseUnknownField; when that returns false, reading stops
            // with the fields read so far.
            if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    public CounterStats clear() {
        typeId = 0;
        levelId = 0;
        ruleId = 0;
        scoreValue = 0;
        // -1 marks the size as not yet computed, so the next size query recomputes it.
        cachedSize = -1;
        return this;
    }
}
