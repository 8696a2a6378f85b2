/*
 * Holds a single path string, fixed at construction.
 */
package com.belrito.zsdk.model;

public class MUrl {

    private String path;

    public MUrl(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
