/*
 * Declares export of an item as delimited text and parsing of split fields.
 */
package kb2.soft.carexpenses.obj;

public interface ItemExportInterface {

    StringBuilder getFields(boolean draft, String export_delimiter, boolean for_csv);
    boolean parse(String[] split, String[] fieldsArray, String export_delimiter);

}
