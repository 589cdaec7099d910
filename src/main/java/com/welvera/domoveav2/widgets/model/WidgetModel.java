package com.welvera.domoveav2.widgets.model;

import java.util.List;

/**
 * One home of the "homes" list, as the web app writes it into tbl_widgets.json_data. Gson fills
 * the fields by their JSON names; "serverHidden" is read by WidgetProvider from the raw JSON.
 */
public class WidgetModel {

    private String name;
    private String baseUrl;
    private String serialNumber;
    private List<ButtonsBean> buttons;

    public String getName() {
        return name;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public List<ButtonsBean> getButtons() {
        return buttons;
    }
}
