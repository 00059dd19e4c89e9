/*
 * Stand-in for the Adjust SDK's event (com.adjust.sdk): a token, callback parameters and revenue.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String eventToken;
    private final Map<String, String> callbackParameters = new LinkedHashMap<String, String>();
    private Double revenue;
    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public String getEventToken() {
        return eventToken;
    }

    public Map<String, String> getCallbackParameters() {
        return callbackParameters;
    }

    public Double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return eventToken + " " + callbackParameters + (revenue == null ? "" : " revenue " + revenue + " " + currency);
    }
}
