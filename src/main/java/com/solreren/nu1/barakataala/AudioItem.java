package com.solreren.nu1.barakataala;

/**
 * One track of a playlist; the list shows it as its title.
 */
public class AudioItem {
    public final String location;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    @Override
    public String toString() {
        return title;
    }
}
