// Stand-in for ksoap2-android, which is not served here: a small working SOAP 1.1 client with only
// the members this app calls.
package org.ksoap2.serialization;

/**
 * One property of a SoapObject: an element name and its value. The type is kept but not written.
 */
public class PropertyInfo {
    public String name;
    public Object value;
    public Object type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
