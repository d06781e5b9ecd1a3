package android.support.v4.b;

/**
 * Array helpers shared by the int-keyed container f.
 */
class b {

    /**
     * Shared empty key array for containers made with capacity 0.
     */
    static final int[] a = new int[0];

    /**
     * Shared empty value array for containers made with capacity 0.
     */
    static final Object[] c = new Object[0];

    /**
     * @param need the capacity asked for
     * @return the smallest power of two that is at least need
     */
    static int a(int need) {
        int size = 1;
        while (size < need) {
            size <<= 1;
        }
        return size;
    }
}
