/*
 * Holds one framed message: a command type, a text body, the body's byte length as read back by
 * the decoder, and a trailer that the two-argument constructor fills from Md5Utils.md5Bytes of the
 * content.
 */
package com.gallelin.core.client.packet;

import com.gallelin.core.util.Md5Utils;

public class Packet {
    private int length;
    private CommandType type;
    private String content;
    private byte[] suffix;

    public Packet() {

    }

    /**
     * The suffix is computed once here, so a later setContent leaves it describing the old text;
     * length stays 0 because only decoding sets it.
     */
    public Packet(CommandType type, String content){
        this.type = type;
        this.content = content;
        this.suffix = Md5Utils.md5Bytes(content);
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public CommandType getType() {
        return type;
    }

    public void setType(CommandType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public byte[] getSuffix() {
        return suffix;
    }

    public void setSuffix(byte[] suffix) {
        this.suffix = suffix;
    }


}
