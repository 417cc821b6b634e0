// Array and number helpers for the scene: growing item lists, big-endian reads from byte buffers, angles.
public final class ArrayUtil {

    // Stores item at index, growing the array when it is full
    public static Object[] insert(Object[] items, int index, Object item) {
        if (index >= items.length) {
            // Growing to length * 2 + 1 also grows an empty array (0 to 1, 4 to 9). It grows only
            // once, so index must stay below the new length.
            Object[] grown = new Object[items.length * 2 + 1];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        items[index] = item;
        return items;
    }

    // Removes item from the first count entries, closing the gap
    public static Object[] remove(Object[] items, int count, Object item) {
        for (int i = 0; i < count; i++) {
            if (items[i] == item) {
                // Only the first match is removed. The later entries shift left by one and the
                // last used slot is cleared. Without a match the array is left as it was. The
                // caller keeps count.
                System.arraycopy(items, i + 1, items, i, count - i - 1);
                items[count - 1] = null;
                break;
            }
        }
        return items;
    }

    public static void compact() {
        System.gc();
    }

    // A field of view in radians as the degrees the camera takes, kept inside (0, 180)
    public static float clampFov(float fov) {
        // For example, a field of view of pi / 2 gives 90 degrees. Values are held to [1, 179].
        return Math.max(1f, Math.min(179f, (float) Math.toDegrees(fov)));
    }

    // The angle whose tangent is opposite / adjacent
    public static float clampRange(float opposite, float adjacent) {
        return (float) Math.atan2(opposite, adjacent);
    }

    public static int readByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    public static int readInt(byte[] data, int offset) {
        // Both halves are read unsigned, so the low half never sign-extends into the high half.
        return readUnsignedShort(data, offset) << 16 | readUnsignedShort(data, offset + 2);
    }

    // The short that closes a block of length bytes
    public static int readShort(byte[] data, int offset, int length) {
        // The last two bytes of the block are read and sign-extended. For example, offset 10 and
        // length 6 read bytes 14 and 15.
        return (short) readUnsignedShort(data, offset + length - 2);
    }

    // A count, then that many shorts
    public static short[] readShortArray(byte[] data, int offset) {
        // The count is an unsigned 16-bit value. The values follow at offset + 2, two bytes each.
        short[] values = new short[readUnsignedShort(data, offset)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) readUnsignedShort(data, offset + 2 + 2 * i);
        }
        return values;
    }

    // A count, then that many floats
    public static float[] readFloatArray(byte[] data, int offset) {
        float[] values = new float[readUnsignedShort(data, offset)];
        for (int i = 0; i < values.length; i++) {
            // Each float is a big-endian IEEE 754 bit pattern of four bytes.
            values[i] = Float.intBitsToFloat(readInt(data, offset + 2 + 4 * i));
        }
        return values;
    }
}
