/*
 * Stand-in for the Cherrice web framework, which no package registry serves: an action's result.
 */
package com.yy.ent.cherrice;

public class Return {

    private final String content;

    public Return(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
