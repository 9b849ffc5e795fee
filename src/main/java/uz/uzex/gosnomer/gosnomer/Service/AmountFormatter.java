/*
 * Formats amount strings for display. It puts an apostrophe between each group of three digits in
 * the part before the first comma and keeps the part after that comma. formatAmountWithCents runs
 * formatAmount and then appends ",00" when the result has no comma. Both methods return "0" for
 * null, "0", the empty string, or any input shorter than two characters.
 */
package uz.uzex.gosnomer.gosnomer.Service;

public class AmountFormatter {

    public static String identity(String amount) {
        return amount;
    }

    public static String formatAmount(String amount) {
        if (amount != null && !amount.equals("0") && !amount.equals("") && amount.length() >= 2) {
            String[] format = amount.split(",");
            StringBuilder result = new StringBuilder();
            if (format[0] != null && format[0].length() > 0) {
                String amount1 = format[0];
                String[] printFormat;
                int length = amount1.length();
                // Groups are cut from the right, so the leftover digits form the leading group.
                // For "1234567" the length is 7, giving quotient 2 and remainder 1, so the groups
                // are "'567", "'234" and "1".
                int quotient = length / 3;
                int remainder = length % 3;
                printFormat = new String[quotient + 1];
                // split the integer part into groups of three digits, from the right
                for (int i = 0; i < quotient; i++) {
                    printFormat[i] = "'" + amount1.substring(length - 3, length);
                    length = length -3;
                }
                if (remainder > 0) {
                    printFormat[quotient] = amount1.substring(0, remainder);
                }

                // The groups were stored from right to left, so they are appended in reverse. A
                // null slot appears when the remainder is 0 and is skipped.
                for(int i = printFormat.length-1; i>=0; i--){
                    if (printFormat[i]!=null){
                        result.append(printFormat[i]);
                    }
                }


            }
            // Only the text between the first and second comma is kept as the fraction; any later
            // comma-separated parts are dropped.
            if (format.length > 1) {
                result.append(",");
                result.append(format[1]);
            }
            amount = result.toString();
            char a = "'".charAt(0);
            Character code = amount.charAt(0);

            // When the digit count is a multiple of three, the leftmost group also starts with an
            // apostrophe. For "123456" the result is "'123'456", which is trimmed here to
            // "123'456".
            if (code.equals(a)){
                amount = amount.substring(1);
            }
        } else {
            amount = "0";
        }

        return amount;
    }

    public static String formatAmountWithCents(String amount) {
        if (amount != null && !amount.equals("0") && !amount.equals("") && amount.length() >= 2) {
            amount = formatAmount(amount);
            // For example, "1234" becomes "1'234,00", while "1234,5" keeps its own fraction as
            // "1'234,5".
            if (!amount.contains(","))
                amount = amount.concat(",00");
        } else {
            amount = "0";
        }
        return amount;
    }

}
