package android.support.v4.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ContainerTest {

    private static int[] keys(f<?> container) {
        return ReflectionHelpers.getField(container, "c");
    }

    @Test
    public void emptyContainerCountsPrintsAndClones() {
        f<String> container = new f<String>();
        assertEquals(0, container.b());
        assertEquals("{}", container.toString());
        f<String> clone = container.a();
        assertNotSame(container, clone);
        assertNotSame(keys(container), keys(clone));
    }

    @Test
    public void capacityUsesSharedArraysOrIdealSize() {
        assertSame(b.a, keys(new f<String>(0)));
        assertEquals(b.a(10), keys(new f<String>()).length);
        assertEquals(b.a(5), keys(new f<String>(5)).length);
    }
}
