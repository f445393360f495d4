/*
 * Plain record of one track's file, title, description and type strings, set by the constructor
 * and left public and mutable.
 */
package com.belvevio;

/**
 * A track of a playlist. fileName is a local path or an http(s) URL.
 */
public class AudioItem {
    public String fileName;
    public String title;
    public String description;
    public String type;

    public AudioItem(String fileName, String title, String description, String type) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
