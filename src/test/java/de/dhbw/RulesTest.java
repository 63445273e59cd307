/*
 * Checks the static rules of ChangeHandler and CodeActionHandler and the range and import checks
 * directly, without a running server. Each assertion pins one edge case.
 */
package de.dhbw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dhbw.handler.ChangeHandler;
import de.dhbw.handler.CodeActionHandler;
import de.dhbw.helper.TypeResolver;
import de.dhbw.service.TextDocumentService;

import java.util.Map;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.Test;

/** The rules that the handlers rest on. */
class RulesTest {

    @Test
    void findAddedWordGivesTheChangedPart() {
        // Identical texts give null, which means nothing was added.
        assertNull(ChangeHandler.findAddedWord("int x;", "int x;"));
        assertEquals("y", ChangeHandler.findAddedWord("int x;", "int xy;"));
        // A pure deletion gives an empty string rather than null.
        assertEquals("", ChangeHandler.findAddedWord("int xy;", "int x;"));
        // Here "aaa" holds one extra "a" that could sit at any of three places; only its text is
        // expected.
        assertEquals("a", ChangeHandler.findAddedWord("aa", "aaa"));
    }

    @Test
    void wholeDocumentRangeEndsAfterTheLastCharacter() {
        // An empty text gives the empty range at 0:0.
        assertEquals(range(0, 0, 0, 0), CodeActionHandler.wholeDocumentRange(""));
        assertEquals(range(0, 0, 0, 3), CodeActionHandler.wholeDocumentRange("abc"));
        assertEquals(range(0, 0, 1, 2), CodeActionHandler.wholeDocumentRange("ab\r\ncd"));
        // A lone "\r" also ends a line, so "a\rb\nc" has three lines and ends at 2:1, after "c".
        assertEquals(range(0, 0, 2, 1), CodeActionHandler.wholeDocumentRange("a\rb\nc"));
        // A trailing newline puts the end at the start of an empty next line, 1:0.
        assertEquals(range(0, 0, 1, 0), CodeActionHandler.wholeDocumentRange("ab\n"));
    }

    @Test
    void getOverlappingKeepsKeysOnTheLineInsideTheRange() {
        Map<String, Integer> map = Map.of("3 5", 1, "3 9", 2, "3 10", 3, "4 7", 4, " 3 7", 5, "3 x", 6, "3 7 1", 7);
        assertEquals(Map.of("3 5", 1, "3 9", 2), CodeActionHandler.getOverlapping(map, 3, 5, 9));
        // Swapped bounds give the same result.
        assertEquals(Map.of("3 5", 1, "3 9", 2), CodeActionHandler.getOverlapping(map, 3, 9, 5));
    }

    @Test
    void rangesOverlapWhenTheyShareAPosition() {
        TextDocumentService service = new TextDocumentService();
        Range name = range(2, 4, 2, 8);
        // An empty range at the start or at the end of the name counts as overlapping.
        assertTrue(service.rangesOverlap(name, range(2, 4, 2, 4)));
        assertTrue(service.rangesOverlap(name, range(2, 8, 2, 8)));
        assertTrue(service.rangesOverlap(range(1, 9, 2, 5), name));
        // A position one past the end does not overlap, nor does a range that stops before the
        // start.
        assertFalse(service.rangesOverlap(name, range(2, 9, 2, 9)));
        assertFalse(service.rangesOverlap(name, range(1, 0, 2, 3)));
    }

    @Test
    void isTypeImportedNeedsTheImportOnlyForPackagedTypes() {
        TypeResolver resolver = new TypeResolver();
        assertTrue(resolver.isTypeImported("import java.util.List;\nclass A {}", "java.util.List"));
        assertFalse(resolver.isTypeImported("import java.util.Map;\nclass A {}", "java.util.List"));
        // A type with no dot needs no import.
        assertTrue(resolver.isTypeImported("class A {}", "T1"));
    }

    private static Range range(int startLine, int startChar, int endLine, int endChar) {
        return new Range(new Position(startLine, startChar), new Position(endLine, endChar));
    }
}
