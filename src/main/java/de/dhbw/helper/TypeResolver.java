package de.dhbw.helper;

import compiler.InferenceCompiler;
import de.dhbw.model.LSPVariable;
import de.dhbw.model.PlaceholderVariable;
import de.dhbw.model.Type;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs type inference on a file and keeps the types that can be inserted at each position.
 */
public class TypeResolver {
    private final Map<String, List<PlaceholderVariable>> inserts = new HashMap<>();

    /**
     * Key "line char" (line 1-based) to the types that can be inserted there.
     */
    public Map<String, List<PlaceholderVariable>> getInserts() {
        return inserts;
    }

    /**
     * Forgets the inserts of the last inference.
     */
    public void reset() {
        inserts.clear();
    }

    /**
     * Infers the types of the file that the URI names, whose text is input, and rebuilds the
     * inserts from them.
     *
     * @return one variable per untyped method or parameter
     */
    public ArrayList<LSPVariable> infereInput(String uri, String input, boolean flag) throws Exception {
        reset();
        ArrayList<LSPVariable> variables = new ArrayList<>();
        for (InferenceCompiler.Result result : InferenceCompiler.infer(new File(new URI(uri)))) {
            List<Type> types = new ArrayList<>();
            List<PlaceholderVariable> placeholders = new ArrayList<>();
            for (InferenceCompiler.InferredType type : result.types()) {
                types.add(new Type(type.name(), type.variable()));
                placeholders.add(new PlaceholderVariable(type.name(), result.line(), result.column()));
            }
            variables.add(new LSPVariable(result.line(), result.column(), types));
            inserts.put(result.line() + " " + result.column(), placeholders);
        }
        return variables;
    }

    /**
     * True when the text already imports the type, or the type has no package to import.
     */
    public boolean isTypeImported(String text, String type) {
        return !type.contains(".") || text.contains("import " + type + ";");
    }
}
