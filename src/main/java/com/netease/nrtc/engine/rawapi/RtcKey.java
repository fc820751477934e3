/*
 * Typed, serializable key for RtcParameters. Equality and hashing rest only on the name, so two
 * keys with the same name but different value types compare equal; the type is only carried for
 * getType.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.Preconditions;

import java.io.Serializable;

/**
 * RtcParameters key type
 * @param <T> value type
 */
public final class RtcKey<T> implements Serializable {
    private static final long serialVersionUID = -2842016285383205811L;
    private final int mHash;
    private final Class<T> mType;
    private final String mName;

    public RtcKey(String name, Class<T> type) {
        Preconditions.requireNonNull(name, "Key needs a valid name");
        Preconditions.requireNonNull(type, "Type needs to be non-null");

        mName = name;
        mType = type;
        // The hash is computed once from the name, so hashCode always equals the name's String
        // hash.
        mHash = mName.hashCode();
    }

    public final String getName() {
        return mName;
    }

    @Override
    public final int hashCode() {
        return mHash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A hash mismatch rejects early; matching hashes still need name equality, because
        // different names can share a String hash.
        if (obj == null || hashCode() != obj.hashCode()) {
            return false;
        }
        if (obj instanceof RtcKey) {
            final RtcKey<?> rhs = (RtcKey<?>) obj;
            return mName.equals(rhs.mName);
        }
        return false;
    }

    public final Class<T> getType() {
        return mType;
    }
}
