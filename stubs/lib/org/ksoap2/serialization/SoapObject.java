// Stand-in for ksoap2-android, which is not served here: a small working SOAP 1.1 client with only
// the members this app calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with ordered child properties. In a request it is the method element (or a nested
 * element); in a response it is an element that has child elements, or is empty.
 */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    /**
     * The value of the first property with this name. Throws RuntimeException when there is none.
     */
    public Object getProperty(String name) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.getName())) {
                return info.getValue();
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }

    /**
     * The property itself, name included; used by the envelope when writing.
     */
    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    /**
     * Like ksoap2: name{prop1=value1; prop2=value2; }
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append("{");
        for (PropertyInfo info : properties) {
            sb.append(info.getName()).append("=").append(info.getValue()).append("; ");
        }
        return sb.append("}").toString();
    }
}
