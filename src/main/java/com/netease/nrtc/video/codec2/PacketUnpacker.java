/*
 * Parses a serialized video frame packet into a VideoFrameInfo, with one method per packet layout
 * version. Each method wraps the input array in a shared ByteStream and reads the header fields in
 * a fixed order. It then copies the payload into info.data and returns the stream position after
 * the payload. If any read throws, it logs the error and returns -1 instead.
 */
package com.netease.nrtc.video.codec2;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.io.ByteStream;
import com.netease.nrtc.video.VideoFrameInfo;

public final class PacketUnpacker {

    public static final class PacketBuffer {
        public byte[] buffer = new byte[1];
        public ByteStream writer = new ByteStream();
    }

    /**
     * Every unpack call reuses the one reader, so a single Unpacker instance must not be used from
     * several threads at once.
     */
    public static final class Unpacker {
        private ByteStream reader = new ByteStream();

        /**
         * The header holds an int header length, a long timestamp, a short width and a short
         * height. Four bytes follow (format, color space, flags, rotation), then an int length, 24
         * bytes in all. The payload length is inLength minus the header length, for example 1024 -
         * 24 = 1000.
         */
        public final int unpackV2(byte[] bytes, int inLength, VideoFrameInfo info) {
            try {
                reader.wrap(bytes);
                int headerLength = reader.readInt();
                info.dataLen = inLength - headerLength;
                info.timestampNs = reader.readLong();
                info.width = reader.readShort();
                info.height = reader.readShort();
                info.format = reader.readByte();
                info.colorSpace = reader.readByte();
                info.flags = reader.readByte();
                // Only the low two bits count: 0 keeps rotation 0, and 1, 2 and 3 give 90, 180 and
                // 270 degrees.
                byte joned = (byte) (reader.readByte() & 3);
                info.rotation = 0;
                switch (joned) {
                    case 1:
                        info.rotation = 90;
                        break;
                    case 2:
                        info.rotation = 180;
                        break;
                    case 3:
                        info.rotation = 270;
                        break;
                }
                info.length = reader.readInt();
                // Seeking to the declared header length skips any header bytes beyond the 24 read
                // above, so a longer header still parses.
                reader.position = headerLength;
                reader.readBytes(info.data, info.dataLen);
                return reader.position;
            } catch (Exception e) {
                Trace.logError("VideoPacket_J","unpackVer2 error, in->" + inLength + ", error->" + e.getMessage());
                return -1;
            }
        }

        /**
         * In this layout the payload length is stored directly, and width and height are ints
         * narrowed to short. The payload starts at byte 20. Format, color space, flags and
         * rotation are left unchanged.
         */
        public final int unpackV0(byte[] bytes, int inLength, VideoFrameInfo info) {
            try {
                reader.wrap(bytes);
                info.dataLen = reader.readInt();
                info.timestampNs = reader.readLong();
                info.width = (short) reader.readInt();
                info.height = (short) reader.readInt();
                reader.readBytes(info.data, info.dataLen);
                return reader.position;
            } catch (Exception e) {
                Trace.logError("VideoPacket_J","unpackVer0 error, in->" + inLength + ", error->" + e.getMessage());
                return -1;
            }
        }

        /**
         * Reads the same header fields as unpackV2 but never seeks. The payload is therefore read
         * right after the 24 fixed bytes, whatever header length is declared. info.rotation keeps
         * its earlier value.
         */
        public final int unpackV1(byte[] bytes, int inLength, VideoFrameInfo info){
            try{
                reader.wrap(bytes);
                // 计算头部长度
                info.dataLen = inLength - reader.readInt();
                info.timestampNs = reader.readLong();
                info.width = reader.readShort();
                info.height = reader.readShort();
                info.format = reader.readByte();
                info.colorSpace = reader.readByte();
                info.flags = reader.readByte();
                // 此版本的旋转字节被跳过
                reader.readByte();
                info.length = reader.readInt();
                reader.readBytes(info.data, info.dataLen);
                return reader.position;
            }catch (Exception e){
                Trace.logError("VideoPacket_J","unpackVer1 error, in->" + inLength + ", error->" + e.getMessage());
                return -1;
            }
        }
    }
}
