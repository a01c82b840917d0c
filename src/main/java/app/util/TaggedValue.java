/*
 * Wraps one Object in the public value field; the constructor keeps only that argument.
 */
package app.util;

public class TaggedValue {

    public Object value;

    public TaggedValue(int methodTag, int instanceTag, Object value) {
        this.value = value;
    }

}
