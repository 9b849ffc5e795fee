/*
 * Holds the four plate parts as mutable strings: region, first letter, digits and last letters.
 * They start null, and nothing here checks their length or format, so a caller gets back exactly
 * what was last set.
 */
package uz.uzex.gosnomer.gosnomer.model;

/**
 * The plate fields of the filter dialog, kept for the next time it opens.
 */
public class OwnerInfo {
    private String region, firstLetter, digits, lastLetters;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getDigits() {
        return digits;
    }

    public void setDigits(String digits) {
        this.digits = digits;
    }

    public String getLastLetters() {
        return lastLetters;
    }

    public void setLastLetters(String lastLetters) {
        this.lastLetters = lastLetters;
    }
}
