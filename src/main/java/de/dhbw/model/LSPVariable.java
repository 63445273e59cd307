package de.dhbw.model;

import java.util.List;

/**
 * An untyped method or parameter found by type inference, at the position of its name: line
 * 1-based, character 0-based.
 */
public class LSPVariable {
    private final int line;
    private final int character;
    private final List<Type> possibleTypes;

    public LSPVariable(int line, int character, List<Type> possibleTypes) {
        this.line = line;
        this.character = character;
        this.possibleTypes = possibleTypes;
    }

    public int getLine() {
        return line;
    }

    public int getCharacter() {
        return character;
    }

    public List<Type> getPossibleTypes() {
        return possibleTypes;
    }
}
