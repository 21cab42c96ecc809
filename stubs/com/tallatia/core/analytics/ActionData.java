/*
 * Stand-in for the maker's analytics library, which no registry serves: an event's name and its
 * properties in the order set, for AnalyticsTracker to write to the log.
 */
package com.tallatia.core.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionData {

    final String eventName;
    final Map<String, String> properties = new LinkedHashMap<>();

    public ActionData(String eventName) {
        this.eventName = eventName;
    }

    public void setEventProperty(String key, String value) {
        properties.put(key, value);
    }
}
