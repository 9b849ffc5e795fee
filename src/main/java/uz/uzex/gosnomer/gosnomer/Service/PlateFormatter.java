/*
 * Builds spaced display forms of a plate string for three record types using identical logic.
 * Plate type 2 gets a space after the first and after the fourth original character, type 1 gets a
 * space after the third, and type 0 or any other type gives the empty string.
 */
package uz.uzex.gosnomer.gosnomer.Service;

import uz.uzex.gosnomer.gosnomer.model.InspectionRecord;
import uz.uzex.gosnomer.gosnomer.model.ReceiptRecord;
import uz.uzex.gosnomer.gosnomer.model.TransportRecord;

public class PlateFormatter {


    public static String formatPlate(TransportRecord item) {
        if (item.getPlateType() == 0) return "";
        else if (item.getPlateType() == 2) {
            // The second insert index counts the space already added, so "ABCDEFGH" becomes "A
            // BCDEFGH" and then "A BCD EFGH". The plate needs at least four characters, or insert
            // throws StringIndexOutOfBoundsException.
            StringBuilder sb = new StringBuilder(item.getPlate());
            sb.insert(1, " ");
            sb.insert(5, " ");
            return sb.toString();

        } else if (item.getPlateType() == 1) {
            // For example, "ABCDEFG" becomes "ABC DEFG". The plate needs at least three
            // characters.
            StringBuilder sb = new StringBuilder(item.getPlate());
            sb.insert(3, " ");
            return sb.toString();
        } else return "";
    }

    /**
     * Same rules as the TransportRecord overload.
     */
    public static String formatPlate(InspectionRecord item) {
        if (item.getPlateType() == 0) return "";
        else if (item.getPlateType() == 2) {
            StringBuilder sb = new StringBuilder(item.getPlate());
            sb.insert(1, " ");
            sb.insert(5, " ");
            return sb.toString();

        } else if (item.getPlateType() == 1) {
            StringBuilder sb = new StringBuilder(item.getPlate());
            sb.insert(3, " ");
            return sb.toString();
        } else return "";
    }

    /**
     * Same rules as the TransportRecord overload.
     */
    public static String formatPlate(ReceiptRecord item) {
        if (item.getPlateType() == 0) return "";
        else if (item.getPlateType() == 2) {
            StringBuilder sb = new StringBuilder(item.getPlate());
            sb.insert(1, " ");
            sb.insert(5, " ");
            return sb.toString();

        } else if (item.getPlateType() == 1) {
            StringBuilder sb = new StringBuilder(item.getPlate());
            sb.insert(3, " ");
            return sb.toString();
        } else return "";
    }
}
