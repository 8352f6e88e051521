package com.torvovo.applica.fragments.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder list item type that the FAQ and guide list callbacks are declared with. Nothing adds
 * items, so ITEMS stays empty.
 */
public class DummyContent {

    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    public static class DummyItem {
        public final String id;

        public DummyItem(String id) {
            this.id = id;
        }
    }
}
