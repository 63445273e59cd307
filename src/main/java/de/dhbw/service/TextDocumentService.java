package de.dhbw.service;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Holds the current text of each open document by URI.
 */
public class TextDocumentService {
    private final Map<String, String> files = new HashMap<>();

    /**
     * Returns the stored text of the document, or null when none is stored.
     */
    public String getFileOfUri(String uri) {
        return files.get(uri);
    }

    /**
     * Stores the whole text of the document.
     */
    public void saveFileWithUri(String uri, String text) {
        files.put(uri, text);
    }

    /**
     * True when both ranges share a position, ends included.
     */
    public boolean rangesOverlap(Range a, Range b) {
        return !isBefore(a.getEnd(), b.getStart()) && !isBefore(b.getEnd(), a.getStart());
    }

    private static boolean isBefore(Position p, Position q) {
        return p.getLine() < q.getLine() || (p.getLine() == q.getLine() && p.getCharacter() < q.getCharacter());
    }
}
