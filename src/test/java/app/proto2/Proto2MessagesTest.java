/*
 * Runs the same round-trip checks on the app.proto2 messages. A WrapperMessage holding an
 * ExtendedInfoMessage with nested CounterStats and repeated LabelsMessage items must read back
 * equal. An encoding with unknown fields placed between two partial messages must merge: repeated
 * items append, the later scalar is kept, and the unknown fields are dropped.
 */
package app.proto2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Proto2MessagesTest {

    private static LabelsMessage labels(String title, String note) {
        LabelsMessage labels = new LabelsMessage();
        labels.title = title;
        labels.note = note;
        return labels;
    }

    private static CounterStats stats(int type, int score) {
        CounterStats stats = new CounterStats();
        stats.typeId = type;
        stats.scoreValue = score;
        return stats;
    }

    @Test
    public void wrapperWrittenThenReadBackIsEqual() throws Exception {
        ExtendedInfoMessage info = new ExtendedInfoMessage();
        info.version = 2;
        info.name = "n";
        info.header = stats(1, -5);
        // Labels mix empty and set strings, so defaults inside repeated sub-messages also
        // round-trip.
        info.items = new LabelsMessage[]{labels("a", ""), labels("b", "nb"), labels("", "c")};
        info.tag = "tag";
        info.rank = 300;
        // Every field of details is zero, yet it is set, so reading it back must still produce an
        // object. Otherwise got.details below would be null.
        info.details = stats(0, 0);
        info.enabled = true;
        info.meta = stats(4, 4);
        info.active = true;
        WrapperMessage wrapper = new WrapperMessage();
        wrapper.payload = info;

        byte[] bytes = MessageNano.toByteArray(wrapper);
        WrapperMessage read = MessageNano.mergeFrom(new WrapperMessage(), bytes);

        assertTrue(MessageNano.messageNanoEquals(wrapper, read));
        ExtendedInfoMessage got = read.payload;
        assertEquals(-5, got.header.scoreValue);
        assertEquals(3, got.items.length);
        assertEquals("nb", got.items[1].note);
        assertEquals("c", got.items[2].note);
        assertEquals("tag", got.tag);
        // An empty nested message is still present after the round trip.
        assertEquals(0, got.details.typeId);
        assertTrue(got.enabled && got.active);
    }

    @Test
    public void unknownFieldsAreSkippedAndRepeatedItemsAppend() throws Exception {
        ExtendedInfoMessage first = new ExtendedInfoMessage();
        first.items = new LabelsMessage[]{labels("a", "")};
        ExtendedInfoMessage second = new ExtendedInfoMessage();
        second.items = new LabelsMessage[]{labels("b", ""), labels("c", "")};
        second.priority = 8;
        byte[] firstBytes = MessageNano.toByteArray(first);
        byte[] secondBytes = MessageNano.toByteArray(second);
        // 64 bytes hold both encodings and the two unknown fields. writeRawBytes copies the
        // encodings without adding a tag, so fields 30 and 31 sit between the two parts.
        byte[] buffer = new byte[64];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(buffer);
        out.writeRawBytes(firstBytes);
        out.writeString(30, "unknown");
        out.writeInt32(31, 77);
        out.writeRawBytes(secondBytes);

        // The length is 64 minus spaceLeft(), so the unused tail of the buffer is not parsed.
        ExtendedInfoMessage read = MessageNano.mergeFrom(new ExtendedInfoMessage(), buffer, 0,
                buffer.length - out.spaceLeft());

        assertEquals(3, read.items.length);
        assertEquals("a", read.items[0].title);
        assertEquals("b", read.items[1].title);
        assertEquals("c", read.items[2].title);
        // priority appears only in the second part and is read as 8; items from both parts append
        // in order a, b, c.
        assertEquals(8, read.priority);
        // The unknown fields are dropped: writing gives back the two known parts alone.
        byte[] known = new byte[firstBytes.length + secondBytes.length];
        System.arraycopy(firstBytes, 0, known, 0, firstBytes.length);
        System.arraycopy(secondBytes, 0, known, firstBytes.length, secondBytes.length);
        assertArrayEquals(known, MessageNano.toByteArray(read));
    }
}
