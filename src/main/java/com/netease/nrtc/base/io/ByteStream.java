package com.netease.nrtc.base.io;

/**
 * Reads and writes little-endian values over a wrapped byte array. position is the next byte to
 * read or write.
 */
public final class ByteStream {
    public int position;
    /**
     * Only the array's own bounds apply, so reading or writing past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] buffer;

    public final ByteStream wrap(byte[] bytes) {
        this.buffer = bytes;
        this.position = 0;
        return this;
    }

    public final byte readByte() {
        return buffer[position++];
    }

    public final short readShort() {
        // Low byte first. The & 0xff stops the low byte's sign from spreading into the high bits,
        // so bytes 0x34 then 0x12 read as 0x1234.
        return (short) (readByte() & 0xff | (readByte() & 0xff) << 8);
    }

    public final int readInt() {
        return readShort() & 0xffff | (readShort() & 0xffff) << 16;
    }

    public final long readLong() {
        // The low half is masked so that a negative int does not set the upper 32 bits.
        return readInt() & 0xffffffffL | (long) readInt() << 32;
    }

    public final void readBytes(byte[] dst, int length) {
        System.arraycopy(buffer, position, dst, 0, length);
        position += length;
    }

    public final ByteStream putByte(byte value) {
        buffer[position++] = value;
        return this;
    }

    public final ByteStream putShort(short value) {
        // Casting to byte keeps the low 8 bits, so this mirrors readShort.
        return putByte((byte) value).putByte((byte) (value >> 8));
    }

    public final ByteStream putInt(int value) {
        return putShort((short) value).putShort((short) (value >> 16));
    }

    public final ByteStream putLong(long value) {
        return putInt((int) value).putInt((int) (value >> 32));
    }

    public final ByteStream putBytes(byte[] src, int length) {
        System.arraycopy(src, 0, buffer, position, length);
        position += length;
        return this;
    }

    /**
     * Copies the bytes written so far to the start of out and returns their count.
     */
    public final int copyTo(byte[] out) {
        System.arraycopy(buffer, 0, out, 0, position);
        return position;
    }
}
