/*
 * Nano protobuf message of three strings, title, subtitle and url, as fields 1 to 3. Empty strings
 * are the defaults and are neither written nor counted in the size. On read each string is
 * replaced by the last value seen for its field, and parsing stops at the end of input or an
 * end-group tag.
 */
package app.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

import com.google.protobuf.nano.MessageNano;

public final class Link extends MessageNano {
    public String title;
    public String subtitle;
    public String url;

    public Link() {
        clear();
    }

    /**
     * Strings reset to empty rather than null because writeTo and computeSerializedSize call
     * equals on each of them.
     */
    public Link clear() {
        title = "";
        subtitle = "";
        url = "";
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!title.equals("")) {
            output.writeString(1, title);
        }
        if (!subtitle.equals("")) {
            output.writeString(2, subtitle);
        }
        if (!url.equals("")) {
            output.writeString(3, url);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Uses the same empty-string tests as writeTo so the size matches the written bytes.
        int size = super.computeSerializedSize();
        if (!title.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, title);
        }
        if (!subtitle.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(2, subtitle);
        }
        if (!url.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, url);
        }
        return size;
    }

    @Override
    public Link mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // All three tags are length-delimited: (1 << 3) | 2 = 10, (2 << 3) | 2 = 18, (3 <<
                // 3) | 2 = 26.
                case 10:
                    title = input.readString();
                    break;
                case 18:
                    subtitle = input.readString();
                    break;
                case 26:
                    url = input.readString();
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
