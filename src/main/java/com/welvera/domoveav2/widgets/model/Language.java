/*
 * Holds five strings, APP_NAME, CONFIG, LABEL_CONFIG, TIME_OUT and ERROR, each behind a plain
 * getter and setter pair. Nothing here loads, checks or defaults them, so every field is null
 * until its setter runs.
 */
package com.welvera.domoveav2.widgets.model;

public class Language {

    private String APP_NAME;

    private String CONFIG;
    private String LABEL_CONFIG;
    private String TIME_OUT;
    private String ERROR;

    public String getAPP_NAME() {
        return APP_NAME;
    }

    public void setAPP_NAME(String APP_NAME) {
        this.APP_NAME = APP_NAME;
    }


    public String getCONFIG() {
        return CONFIG;
    }

    public void setCONFIG(String CONFIG) {
        this.CONFIG = CONFIG;
    }

    public String getLABEL_CONFIG() {
        return LABEL_CONFIG;
    }

    public void setLABEL_CONFIG(String LABEL_CONFIG) {
        this.LABEL_CONFIG = LABEL_CONFIG;
    }

    public String getTIME_OUT() {
        return TIME_OUT;
    }

    public void setTIME_OUT(String TIME_OUT) {
        this.TIME_OUT = TIME_OUT;
    }

    public String getERROR() {
        return ERROR;
    }

    public void setERROR(String ERROR) {
        this.ERROR = ERROR;
    }
}
