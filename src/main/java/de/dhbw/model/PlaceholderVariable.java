package de.dhbw.model;

/**
 * A type that can be written in front of a name at a position: line 1-based, character 0-based.
 */
public class PlaceholderVariable {
    private final String insertString;
    private final int line;
    private final int character;

    public PlaceholderVariable(String insertString, int line, int character) {
        this.insertString = insertString;
        this.line = line;
        this.character = character;
    }

    public String getInsertString() {
        return insertString;
    }

    /**
     * Returns the whole text with the type and a space inserted at this position.
     */
    public String insert(String text) {
        int offset = 0;
        for (int i = 1; i < line; i++) {
            offset = text.indexOf('\n', offset) + 1;
        }
        offset += character;
        return text.substring(0, offset) + insertString + " " + text.substring(offset);
    }
}
