/*
 * Checks LoggerMap's contract through JUnit, using a fresh map in each test so that no state
 * carries between tests. Values are made with new String so that the tests can tell the stored
 * instance apart from an equal copy. The tests cover replace-and-return semantics, identity-based
 * removal and lookup, weakly held values that vanish after garbage collection, unmodifiable views,
 * and calls that must be refused.
 */
package org.jboss.logmanager;

import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public final class LoggerMapTest {

    @Test
    public void putAndGet() {
        final LoggerMap<String> map = new LoggerMap<String>();
        // Distinct instances let assertSame prove that the map hands back the very object stored,
        // not an equal one.
        final String a1 = new String("a1");
        final String a2 = new String("a2");
        final String b = new String("b");
        assertNull(map.put("a", a1));
        assertNull(map.put("b", b));
        // Replacing a key returns the displaced value, here a1, and the later get sees only a2.
        assertSame(a1, map.put("a", a2));
        assertSame(a2, map.get("a"));
        assertSame(b, map.get("b"));
        assertNull(map.get("c"));
    }

    @Test
    public void putIfAbsent() {
        final LoggerMap<String> map = new LoggerMap<String>();
        final String a = new String("a");
        final String b = new String("b");
        assertNull(map.putIfAbsent("a", a));
        assertNull(map.putIfAbsent("b", b));
        // A second putIfAbsent on a present key returns the current value and leaves it in place,
        // as the next line confirms.
        assertSame(a, map.putIfAbsent("a", new String("other")));
        assertSame(a, map.get("a"));
        assertSame(b, map.get("b"));
    }

    @Test
    public void remove() {
        final LoggerMap<String> map = new LoggerMap<String>();
        final String a = new String("a");
        final String b = new String("b");
        final String c = new String("c");
        map.put("a", a);
        map.put("b", b);
        map.put("c", c);
        assertSame(a, map.remove("a"));
        assertNull(map.get("a"));
        // An equal but distinct String does not match, so conditional removal is expected to
        // compare values by identity.
        assertFalse(map.remove("b", new String("b")));
        assertFalse(map.remove("x", b));
        assertSame(b, map.get("b"));
        assertTrue(map.remove("b", b));
        assertFalse(map.containsKey("b"));
        assertSame(c, map.get("c"));
    }

    @Test
    public void weakValues() throws InterruptedException {
        final LoggerMap<String> map = new LoggerMap<String>();
        final String held = new String("held");
        map.put("held", held);
        // Nothing else refers to this value, so only the map's hold keeps it alive and it becomes
        // collectable.
        map.put("gone", new String("gone"));
        // Polls up to 100 rounds of System.gc plus a 10 ms sleep; if the value still remains when
        // i reaches 100, the test fails instead of looping forever.
        for (int i = 0; map.get("gone") != null; i++) {
            if (i == 100) {
                fail("value was never collected");
            }
            System.gc();
            Thread.sleep(10);
        }
        // The collected value no longer shows in values(), yet containsKey still reports its key,
        // so a cleared entry keeps its key.
        final Collection<String> values = map.values();
        assertEquals(1, values.size());
        assertTrue(values.contains(held));
        assertTrue(map.containsKey("gone"));
        assertSame(held, map.get("held"));
        final String fresh = new String("fresh");
        // A cleared entry counts as absent, so putIfAbsent stores the new value and returns null.
        assertNull(map.putIfAbsent("gone", fresh));
        assertSame(fresh, map.get("gone"));
    }

    @Test
    public void queries() {
        final LoggerMap<String> map = new LoggerMap<String>();
        assertTrue(map.isEmpty());
        final String a = new String("a");
        final String b = new String("b");
        map.put("a", a);
        map.put("b", b);
        assertEquals(2, map.size());
        assertFalse(map.isEmpty());
        assertTrue(map.containsKey("a"));
        assertFalse(map.containsKey("c"));
        assertTrue(map.containsValue(b));
        // Like remove, containsValue is expected to match by identity, so an equal copy of b is
        // not found.
        assertFalse(map.containsValue(new String("b")));
        final Collection<String> values = map.values();
        assertEquals(2, values.size());
        assertTrue(values.contains(a) && values.contains(b));
        // The values view must throw on clear, so callers cannot change the map through it.
        try {
            values.clear();
            fail("values() is modifiable");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void clear() {
        final LoggerMap<String> map = new LoggerMap<String>();
        final String a = new String("a");
        final String b = new String("b");
        map.put("a", a);
        map.put("b", b);
        map.clear();
        assertTrue(map.isEmpty());
        assertNull(map.get("a"));
        assertFalse(map.containsKey("b"));
    }

    @Test
    public void refusals() {
        final LoggerMap<String> map = new LoggerMap<String>();
        final String a = new String("a");
        map.put("a", a);
        try {
            map.put("b", null);
            fail("put took a null value");
        } catch (NullPointerException expected) {
            assertEquals("value is null", expected.getMessage());
        }
        try {
            map.putIfAbsent("b", null);
            fail("putIfAbsent took a null value");
        } catch (NullPointerException expected) {
            assertEquals("value is null", expected.getMessage());
        }
        assertFalse(map.containsKey("b"));
        // Each lambda makes one call that the map must refuse with UnsupportedOperationException,
        // including the keySet and entrySet views.
        final Runnable[] unsupported = {
            () -> map.replace("a", new String("x")),
            () -> map.replace("a", a, new String("x")),
            () -> map.putAll(Collections.<String, String>emptyMap()),
            () -> map.keySet(),
            () -> map.entrySet(),
        };
        for (final Runnable call : unsupported) {
            try {
                call.run();
                fail("call was not refused");
            } catch (UnsupportedOperationException expected) {
            }
        }
        // None of the refused calls may disturb the existing mapping.
        assertSame(a, map.get("a"));
    }
}
