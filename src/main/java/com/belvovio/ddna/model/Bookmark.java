package com.belvovio.ddna.model;

import java.io.Serializable;

/**
 * A site link shown on the home page: a label, its URL, an icon (asset name or file path) and
 * whether the user saved it as a favourite. Field names are the JSON keys of the links lists.
 */
public class Bookmark implements Serializable {
    private String label;
    private String url;
    private String icon;
    private boolean fav;

    public Bookmark(String label, String url, String icon, boolean fav) {
        this.label = label;
        this.url = url;
        this.icon = icon;
        this.fav = fav;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isFav() {
        return fav;
    }
}
