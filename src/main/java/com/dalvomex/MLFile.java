package com.dalvomex;

/** A file kept by the server, known by its name and URL. */
public class MLFile {

    private final String name;
    private final String url;

    public MLFile(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
