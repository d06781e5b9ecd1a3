/*
 * Maps int keys to values using a parallel key array c and value array d, with e counting the used
 * slots. Removed entries hold the shared marker a, and while b_3 is set the readers a(int), b()
 * and b(int) first call c(), which squeezes out the marked slots so indices run from 0 to e-1
 * without gaps.
 */
package android.support.v4.b;

public class f<E> implements Cloneable {
    private static final Object a = new Object();
    private boolean b_3 = false;
    private int[] c;
    private int e;
    private Object[] d;

    public f() {
        this(10);
    }

    /**
     * A capacity of zero reuses the arrays held by b instead of allocating; any other capacity is
     * passed through b.a before both arrays are allocated at that size.
     */
    public f(int initialCapacity) {
        if (initialCapacity == 0) {
            this.c = b.a;
            this.d = b.c;
        } else {
            initialCapacity = b.a(initialCapacity);
            this.c = new int[initialCapacity];
            this.d = new Object[initialCapacity];
        }
        this.e = 0;
    }

    /**
     * Moves each live pair down to write position o and nulls the slot it left; for example values
     * [x, a, y] with e=3 become [x, y, null] with e=2.
     */
    private void c() {
        int n = this.e;
        int o = 0;
        int[] keys = this.c;
        Object[] values = this.d;
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != a) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        this.b_3 = false;
        this.e = o;
    }

    public int a(int index) {
        if (this.b_3) {
            c();
        }
        return this.c[index];
    }

    public f<E> a() {
        f<E> clone = null;
        try {
            clone = (f) super.clone();
            clone.c = this.c.clone();
            clone.d = this.d.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clone;
    }

    public int b() {
        if (this.b_3) {
            c();
        }
        return this.e;
    }

    public E b(int index) {
        if (this.b_3) {
            c();
        }
        return (E) this.d[index];
    }

    @Override
    public Object clone() {
        return a();
    }

    @Override
    public String toString() {
        if (b() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(this.e * 28);
        buffer.append('{');
        for (int i = 0; i < this.e; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(a(i));
            buffer.append('=');
            Object value = b(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
