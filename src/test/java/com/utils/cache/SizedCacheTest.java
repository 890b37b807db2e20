package com.utils.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The byte-bounded memory cache behind the content, top-list and file caches. */
public class SizedCacheTest {

    @Test(timeout = 10000)
    public void replacingAValueCountsOnlyTheNewOne() {
        SizedCache<String, Integer> cache = new SizedCache<String, Integer>(10, 1) {
            @Override
            protected int sizeOf(Integer value) {
                return value;
            }
        };
        // two thirds of the 1% budget, replaced by a tiny value: room for another large one
        int large = (int) (Runtime.getRuntime().maxMemory() * (1 / 100f)) * 2 / 3;
        cache.put("a", large);
        cache.put("a", 1);
        cache.put("b", large);
        assertEquals(Integer.valueOf(1), cache.get("a"));
        assertEquals(Integer.valueOf(large), cache.get("b"));
    }
}
