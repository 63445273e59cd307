package de.dhbw.helper;

/**
 * Reads parts of a document's text.
 */
public class TextHelper {

    /**
     * Returns the characters from startChar up to endChar of the 0-based line.
     */
    public String getTextOfChars(String text, int line, int startChar, int endChar) {
        return text.split("\r?\n", -1)[line].substring(startChar, endChar);
    }
}
