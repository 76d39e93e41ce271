package com.dormerio.util;

import java.util.List;

/**
 * A titled box of text rows on the introductions page.
 */
public class IntroBox {
    private String title;
    private List<String> items;

    public IntroBox(String title, List<String> items) {
        this.title = title;
        // The list is kept as given, so later changes made by the caller show through.
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getItems() {
        return items;
    }
}
