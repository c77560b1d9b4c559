package com.gallavio.client.ui;

/**
 * Platform-neutral holder of a UI resource (a drawable id, a view, a path).
 */
public class Box {

    /**
     * May be null, as in CroutonContent.NO_IMAGE.
     */
    private final Object content;

    public Box(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }
}
