package de.dhbw.model;

/**
 * One possible type of a variable: a type name, or a generic type variable such as "T1".
 */
public class Type {
    private final String type;
    private final boolean generic;

    public Type(String type, boolean generic) {
        this.type = type;
        this.generic = generic;
    }

    public String getType() {
        return type;
    }

    public boolean isGeneric() {
        return generic;
    }
}
