/*
 * Immutable width/height pair with value equality, printed as "WxH" and usable as a hash key.
 */
package com.netease.camera.motion;

public final class Size {
    public final int width;

    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (this == object) {
            return true;
        }
        if (object instanceof Size) {
            Size other = (Size) object;
            return (width == other.width) && (height == other.height);
        }
        return false;
    }

    @Override
    public final String toString() {
        return width + "x" + height;
    }

    @Override
    public final int hashCode() {
        // Rotates width by 16 bits and XORs in height, e.g. Size(1,2) gives 65536 ^ 2 = 65538.
        return (width << 16 | width >>> 16) ^ height;
    }
}
