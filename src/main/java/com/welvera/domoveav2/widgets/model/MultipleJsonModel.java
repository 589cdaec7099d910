/*
 * Wraps a list of WidgetModel entries in the homes field; it stays null until set.
 */
package com.welvera.domoveav2.widgets.model;

import java.util.List;

public class MultipleJsonModel {

    private List<WidgetModel> homes;

    public List<WidgetModel> getHomes() {
        return homes;
    }

    public void setHomes(List<WidgetModel> homes) {
        this.homes = homes;
    }

}
