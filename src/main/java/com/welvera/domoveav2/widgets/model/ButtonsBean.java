package com.welvera.domoveav2.widgets.model;

import java.util.List;

/**
 * One widget button of a home: what a tap does ("action") and how the slot looks ("display").
 */
public class ButtonsBean {

    private ActionBean action;
    private DisplayBean display;

    public ActionBean getAction() {
        return action;
    }

    public DisplayBean getDisplay() {
        return display;
    }

    /**
     * type "OPEN" opens link; any other type sends body to path on the home's base URL.
     */
    public static class ActionBean {
        private String type;
        private String link;
        private String path;
        private BodyBean body;

        public String getType() {
            return type;
        }

        public String getLink() {
            return link;
        }

        public String getPath() {
            return path;
        }

        public BodyBean getBody() {
            return body;
        }
    }

    public static class BodyBean {
        private List<Object> arguments;

        public List<Object> getArguments() {
            return arguments;
        }
    }

    /**
     * icon is an asset path such as ./assets/images/lamp.svg; the colors are #RRGGBB texts.
     */
    public static class DisplayBean {
        private String label;
        private String icon;
        private String backgroundColor;
        private String borderColor;

        public String getLabel() {
            return label;
        }

        public String getIcon() {
            return icon;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public String getBorderColor() {
            return borderColor;
        }
    }
}
