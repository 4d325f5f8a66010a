/*
 * Stand-in for org.ksoap2.serialization.SoapObject of the ksoap2-android library (not available
 * to this build). Only what clsWebService uses: the (namespace, name) constructor and
 * addProperty. The properties keep the order in which they were added, which is the order in
 * which SoapSerializationEnvelope writes them.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<String>();
    final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Adds one parameter of the operation: a String, Integer, Long or Boolean (or null). */
    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }
}
