package com.ixdezo.domain.config;

import java.io.Serializable;

/**
 * Base of all sources a project refers to (databases, models, scripts, tasks). Each subclass
 * sets its own type tag in its constructor.
 */
public class Source implements Serializable {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Label shown in lists; the base version shows the type tag.
     */
    public String getDisplayName() {
        return type;
    }

    public String getLongDisplayName() {
        return getDisplayName();
    }
}
