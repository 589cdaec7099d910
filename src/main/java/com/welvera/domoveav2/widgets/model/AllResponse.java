package com.welvera.domoveav2.widgets.model;

/**
 * The home controller's reply to a button action.
 */
public class AllResponse {

    private boolean satisfied;

    public boolean isSatisfied() {
        return satisfied;
    }
}
