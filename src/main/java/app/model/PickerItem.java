/*
 * Holds one picker entry, whose toString picks the text to show from the mode.
 */
package app.model;

public class PickerItem {

    /*
    * Mode 1: value only
    * Any other mode: label - value
    * */
    public int mode = 1;

    public String value;
    public String label;

    public PickerItem(){
        this.mode = 1;
    }

    /**
     * Leaves mode at 1 from its initializer, so toString returns only the value until a caller
     * changes mode.
     */
    public PickerItem(String value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public String toString() {
        if(this.mode == 1) {
            return value;
        }
        return label + " - " + value;
    }
}
