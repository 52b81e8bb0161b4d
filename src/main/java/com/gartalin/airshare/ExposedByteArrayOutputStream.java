package com.gartalin.airshare;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * This class implements an output stream in which the data is written into a byte array. The buffer automatically
 * grows as data is written to it. The data can be retrieved using <code>toByteArray()</code> and
 * <code>toString()</code>.
 * 
 * @see ByteArrayInputStream
 */
public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Constructs a new ByteArrayOutputStream with a default size of 32 bytes. If more than 32 bytes are written to this
     * instance, the underlying byte array will expand.
     */
    public ExposedByteArrayOutputStream() {
        super();
    }

    /**
     * Constructs a new ByteArrayOutputStream with a default size of <code>size</code> bytes. If more than
     * <code>size</code> bytes are written to this instance, the underlying byte array will expand.
     * 
     * @param size
     *            initial size for the underlying byte array. The value must be positive.
     * 
     * @throws IllegalArgumentException
     *             if size < 0.
     */
    public ExposedByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * Returns a stream over the bytes written so far, sharing the internal buffer instead of copying it.
     */
    public ByteArrayInputStream toByteArrayInputStream() {
        // The stream's length is fixed at the current count, so later writes are not visible to
        // it. Because the array is shared, a reset followed by new writes overwrites bytes the
        // stream has not read yet.
        return new ByteArrayInputStream(buf, 0, count);
    }
}
