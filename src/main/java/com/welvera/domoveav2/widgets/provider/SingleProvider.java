/*
 * Configures WidgetProvider with 4, "widget_single_mode" and its own class.
 */
package com.welvera.domoveav2.widgets.provider;

public class SingleProvider extends WidgetProvider {
    public SingleProvider(){
        super(4, "widget_single_mode" ,SingleProvider.class);
    }

}
