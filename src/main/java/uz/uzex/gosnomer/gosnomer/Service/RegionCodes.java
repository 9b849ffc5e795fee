/*
 * Maps between two-digit region codes and region ids 1 to 14 in both directions, and gives a
 * Region's code through its id. It also supplies Russian display text for status ids and region
 * ids. The code tables in parseRegionCode, formatRegionCode and regionCodeOf must stay in step.
 * Within that range, parseRegionCode(formatRegionCode(i)) returns i; for example, id 8 maps to
 * "40" and "40" maps back to 8.
 */
package uz.uzex.gosnomer.gosnomer.Service;

import uz.uzex.gosnomer.gosnomer.Domain.Filter.Region;

public class RegionCodes {
    // region code -> region id, unknown codes map to 1
    public static int parseRegionCode(String code) {
        // Switching on a String throws NullPointerException when code is null, so callers must
        // pass a non-null code.
        switch (code) {
            case "01":
            // The default label shares the "01" branch, so any unlisted code, such as "99" or "1",
            // is treated as id 1.
            default:
                return 1;
            case "95":
                return 2;
            case "80":
                return 3;
            case "70":
                return 4;
            case "85":
                return 5;
            case "25":
                return 6;
            case "20":
                return 7;
            case "40":
                return 8;
            case "50":
                return 9;
            case "60":
                return 10;
            case "75":
                return 11;
            case "90":
                return 12;
            case "30":
                return 13;
            case "10":
                return 14;
        }

    }

    // region id -> region code, unknown ids map to "01"
    public static String formatRegionCode(int i) {
        // This is the exact inverse of parseRegionCode for ids 1 to 14; any other id, including 0
        // or a negative number, gives "01".
        switch (i) {
            case 1:
            default:
                return "01";
            case 2:
                return "95";
            case 3:
                return "80";
            case 4:
                return "70";
            case 5:
                return "85";
            case 6:
                return "25";
            case 7:
                return "20";
            case 8:
                return "40";
            case 9:
                return "50";
            case 10:
                return "60";
            case 11:
                return "75";
            case 12:
                return "90";
            case 13:
                return "30";
            case 14:
                return "10";
        }
    }

    public static String regionCodeOf(Region region) {
        // This repeats the formatRegionCode table, so a change to one table must also be made in
        // the other.
        switch (region.getId()) {
            case 1:
            default:
                return "01";
            case 2:
                return "95";
            case 3:
                return "80";
            case 4:
                return "70";
            case 5:
                return "85";
            case 6:
                return "25";
            case 7:
                return "20";
            case 8:
                return "40";
            case 9:
                return "50";
            case 10:
                return "60";
            case 11:
                return "75";
            case 12:
                return "90";
            case 13:
                return "30";
            case 14:
                return "10";
        }
    }

    /**
     * Status ids 0 to 3 map to "on sale", "completed", "not completed" and "deleted" in Russian;
     * any other id gives the empty string.
     */
    public static String statusText(int i) {
        switch (i) {
            case 0:
                return "В продаже";
            case 1:
                return "Совершена";
            case 2:
                return "Не совершена";
            case 3:
                return "Удален";
            default:
                return "";
        }
    }

    /**
     * Region ids follow the same numbering as formatRegionCode, for example 1 for the capital city
     * and 14 for the surrounding region. An unknown id returns the string "01", not a name.
     */
    public static String regionName(int r) {
        switch (r) {
            case 1:
                return "г. Ташкент";
            case 2:
                return "Р. Каракалпакстан";
            case 3:
                return "Бухарская обл.";
            case 4:
                return "Кашкадарьинская обл.";
            case 5:
                return "Навоийская обл.";
            case 6:
                return "Джизакская обл.";
            case 7:
                return "Сырдарьинская обл.";
            case 8:
                return "Ферганская обл.";
            case 9:
                return "Наманганская обл.";
            case 10:
                return "Андижанская обл.";
            case 11:
                return "Сурхандарьинская обл.";
            case 12:
                return "Хорезмская обл.";
            case 13:
                return "Самаркандская обл.";
            case 14:
                return "Ташкентская обл.";
            default:
                return "01";

        }
    }

}
