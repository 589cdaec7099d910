/*
 * Configures WidgetProvider with 8, "widget_comfort_mode" and its own class.
 */
package com.welvera.domoveav2.widgets.provider;

public class ComfortProvider extends WidgetProvider {
    public ComfortProvider(){
        super(8, "widget_comfort_mode" ,ComfortProvider.class);
    }

}
