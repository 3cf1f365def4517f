/*
 * Round-trips the nano protobuf messages through MessageNano.toByteArray and mergeFrom. A full
 * message must read back equal, and messages at default values must write no bytes. Unknown fields
 * must be skipped and not written again. Concatenated encodings must merge by protobuf rules: a
 * repeated singular sub-message merges into the earlier one, and repeated fields append.
 */
package app.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProtoMessagesTest {

    private static Item item(String label, int kind, int size, boolean enabled) {
        Item item = new Item();
        item.label = label;
        item.kind = kind;
        item.size = size;
        item.enabled = enabled;
        return item;
    }

    /**
     * The varargs array becomes the items field directly, so calling with no items gives a
     * zero-length array.
     */
    private static NamedGroup group(String name, int priority, Item... items) {
        NamedGroup group = new NamedGroup();
        group.name = name;
        group.priority = priority;
        group.items = items;
        return group;
    }

    /**
     * Concatenating two encodings and parsing the result is how protobuf merging is tested here.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    @Test
    public void envelopeWrittenThenReadBackIsEqual() throws Exception {
        TimedEvent event = new TimedEvent();
        event.enabled = true;
        event.count = -3;
        event.source = new Container();
        // The second item has an empty label and false enabled, so defaults sit inside a repeated
        // field alongside a set size of 7.
        event.source.header = group("head", 2, item("a", 1, 0, true), item("", 0, 7, false));
        event.source.body = group("body", 0);
        event.details = new Link();
        event.details.title = "t";
        event.details.url = "u";
        event.location = new Status2();
        event.location.code = 404;
        event.location.message = "gone";
        event.startMillis = 1_700_000_000_000L;
        event.durationMillis = -1L;
        event.origin = new Stats();
        event.origin.timestamp = 42L;
        event.origin.count = 9;
        event.flags = 0x40;
        Envelope envelope = new Envelope();
        envelope.event = event;
        envelope.startTime = 5L;
        // Edge values: Long.MAX_VALUE here, negative count and duration above, to cover sign and
        // width in the encoding.
        envelope.limit = Long.MAX_VALUE;
        envelope.mode = 3;
        envelope.payload = new byte[]{1, 2, 3};
        envelope.active = true;

        byte[] bytes = MessageNano.toByteArray(envelope);
        // getSerializedSize must match the bytes actually written; a mismatch would mean the size
        // computation and the writer disagree.
        assertEquals(envelope.getSerializedSize(), bytes.length);
        Envelope read = MessageNano.mergeFrom(new Envelope(), bytes);

        assertTrue(MessageNano.messageNanoEquals(envelope, read));
        assertEquals(-3, read.event.count);
        assertEquals(7, read.event.source.header.items[1].size);
        assertEquals("gone", read.event.location.message);
        assertEquals(-1L, read.event.durationMillis);
        assertArrayEquals(new byte[]{1, 2, 3}, read.payload);
    }

    @Test
    public void clearedMessagesWriteNoBytes() {
        // Freshly built messages hold only default values, and defaults are not written, so the
        // output is zero bytes long.
        assertEquals(0, MessageNano.toByteArray(new TimedEvent()).length);
        assertEquals(0, MessageNano.toByteArray(new Envelope()).length);
        // An empty (but not shared) payload counts as unset too.
        Envelope envelope = new Envelope();
        envelope.payload = new byte[0];
        assertEquals(0, MessageNano.toByteArray(envelope).length);
    }

    @Test
    public void unknownFieldsAreSkippedAndNotKept() throws Exception {
        Status2 status = new Status2();
        status.code = 7;
        status.message = "m";
        byte[] known = MessageNano.toByteArray(status);
        // A 40-byte scratch buffer. The bytes written equal 40 minus spaceLeft(), and only those
        // are copied into extra. The fields 20, 21 and 22 use varint, length-delimited and fixed32
        // wire types, so skipping is tested for each.
        byte[] unknown = new byte[40];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(unknown);
        out.writeInt64(20, 99L);
        out.writeString(21, "extra");
        out.writeFixed32(22, 5);
        byte[] extra = new byte[unknown.length - out.spaceLeft()];
        System.arraycopy(unknown, 0, extra, 0, extra.length);

        // The unknown bytes come before the known ones, so the parser must skip them and then
        // continue reading.
        Status2 read = MessageNano.mergeFrom(new Status2(), concat(extra, known));

        assertEquals(7, read.code);
        assertEquals("m", read.message);
        // Writing again gives exactly the known bytes, so the skipped fields were not kept.
        assertArrayEquals(known, MessageNano.toByteArray(read));
    }

    @Test
    public void repeatedNestedMessageMergesIntoTheFirst() throws Exception {
        Container first = new Container();
        first.header = group("name", 0, item("x", 0, 0, false));
        Container second = new Container();
        // The second header's empty name is a default and is not written, so "name" survives.
        // priority 5 overrides 0, and y is appended after x.
        second.header = group("", 5, item("y", 0, 0, false));

        Container read = MessageNano.mergeFrom(new Container(),
                concat(MessageNano.toByteArray(first), MessageNano.toByteArray(second)));

        assertEquals("name", read.header.name);
        assertEquals(5, read.header.priority);
        assertEquals(2, read.header.items.length);
        assertEquals("x", read.header.items[0].label);
        assertEquals("y", read.header.items[1].label);
    }

    @Test
    public void repeatedListKeepsOrderAndAppendsAcrossRuns() throws Exception {
        ItemList list = new ItemList();
        TimedEvent a = new TimedEvent();
        a.count = 1;
        TimedEvent b = new TimedEvent();
        b.count = 2;
        // The null slot is not written, so list encodes two events; parsing other's bytes then
        // appends c as the third.
        list.items = new TimedEvent[]{a, null, b};
        ItemList other = new ItemList();
        TimedEvent c = new TimedEvent();
        c.count = 3;
        other.items = new TimedEvent[]{c};

        ItemList read = MessageNano.mergeFrom(new ItemList(),
                concat(MessageNano.toByteArray(list), MessageNano.toByteArray(other)));

        // The null slot is not written; the later run is appended.
        assertEquals(3, read.items.length);
        assertEquals(1, read.items[0].count);
        assertEquals(2, read.items[1].count);
        assertEquals(3, read.items[2].count);
    }
}
