/*
 * Builds quick-fix code actions for a language-server request in two ways. handleNewCodeAction
 * looks up the type inserts held by the type resolver, which are keyed by "line char" strings. It
 * keeps those on the request's start line whose column falls in the requested column span, and
 * turns each into an edit that replaces the whole document with that insert's result.
 * handleCodeAction starts instead from the diagnostics the client sends and keeps those whose
 * range overlaps the request. Its edits put the diagnostic message before the selected text, cover
 * every GENERIC diagnostic cached for the document when the code is GENERIC, and add an import
 * line when one is needed. An action that throws while being built is logged and skipped, so the
 * returned list can be shorter than the number of candidates, or empty.
 */
package de.dhbw.handler;

import de.dhbw.helper.TextHelper;
import de.dhbw.helper.TypeResolver;
import de.dhbw.model.PlaceholderVariable;
import de.dhbw.service.CacheService;
import de.dhbw.service.LogService;
import de.dhbw.service.TextDocumentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class CodeActionHandler {
    private final TextHelper textHelper;
    private final TextDocumentService textDocumentService;
    private final CacheService cacheService;
    private final TypeResolver typeResolver;
    private final LogService logService;

    public CodeActionHandler(TextHelper textHelper, TextDocumentService textDocumentService, CacheService cacheService, TypeResolver typeResolver, LogService logService) {
        this.textHelper = textHelper;
        this.textDocumentService = textDocumentService;
        this.cacheService = cacheService;
        this.typeResolver = typeResolver;
        this.logService = logService;
    }

    /**
     * Computes the range from the document start to its end, so one edit with this range replaces
     * everything. Each line break raises line by one, and "\r\n" counts as a single break. col
     * holds the index of the last break character, so the end character is the number of chars
     * after it. Example: "ab\r\ncd" has n=6; at i=2 the pair sets line=1, col=3 and skips index 3,
     * so character is 6-4=2 and the end is (1,2).
     */
    public static Range wholeDocumentRange(String text) {
        // empty Source File: Use dummy range - no text changes will be applied anyway
        if (text == null || text.isEmpty()) {
            // A zero-length range at the origin, which is also what null text gets.
            return new Range(new Position(0, 0), new Position(0, 0));
        }

        // If not an empty file: determine real range from file contents
        int line = 0;
        int col = -1;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                line++;
                col = i;
            } else if (c == '\r') {
                if (i + 1 < n && text.charAt(i + 1) == '\n') {
                    line++;
                    col = i + 1;
                    i++;
                } else {
                    line++;
                    col = i;
                }
            }
        }

        int character = n - (col + 1);
        return new Range(new Position(0, 0), new Position(line, character));
    }

    public static <V> Map<String, V> getOverlapping(Map<String, V> map,
                                                    int line,
                                                    int startChar,
                                                    int endChar) {
        // swap if the caller gave (hi, lo)
        if (startChar > endChar) {
            // The swap lets the filter use one ascending, inclusive test even when the bounds
            // arrive reversed.
            int t = startChar;
            startChar = endChar;
            endChar = t;
        }
        // The lambda can only capture effectively final locals, and the parameters may have been
        // reassigned by the swap.
        final int s = startChar;
        final int e = endChar;

        return map.entrySet().stream()
                .filter(entry -> {
                    String key = entry.getKey();

                    String[] parts = key.split("\\s+");
                    if (parts.length != 2) return false;

                    try {
                        int kLine = Integer.parseInt(parts[0]);
                        int kChar = Integer.parseInt(parts[1]);
                        return kLine == line && kChar >= s && kChar <= e;
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                })
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue
                ));
    }

    public List<Either<Command, CodeAction>> handleNewCodeAction(CodeActionParams params) {
        String documentUri = params.getTextDocument().getUri();

        Range rangeOfInsert = params.getRange();
        // Client lines are zero-based and are matched as line + 1, so insert keys count lines from
        // one, while columns are passed unchanged. Only the start line is used, and the start and
        // end columns are compared as a span on that line even when the range covers several
        // lines.
        Map<String, List<PlaceholderVariable>> typeInsertsOverlapping = getOverlapping(this.typeResolver.getInserts(), rangeOfInsert.getStart().getLine() + 1, rangeOfInsert.getStart().getCharacter(), rangeOfInsert.getEnd().getCharacter());

        logService.log("Inserts are:");
        typeResolver.getInserts().forEach((key, value) -> logService.log(key));
        logService.log("Size is: " + typeInsertsOverlapping.size());
        logService.log("Range is: " + rangeOfInsert.getStart().getLine() + " -> " + rangeOfInsert.getStart().getCharacter() + " - " + rangeOfInsert.getEnd().getCharacter());

        List<Either<Command, CodeAction>> actions = new ArrayList<>();


        for (var typeInsertList : typeInsertsOverlapping.values()) {
            for (PlaceholderVariable typeInsert : typeInsertList) {

                try {
                    // insert receives the current stored text, and its result is used as the
                    // complete new document content.
                    String typeWithReplacedVariable = typeInsert.insert(textDocumentService.getFileOfUri(documentUri));

                    ArrayList<TextEdit> listOfChanges = new ArrayList<>();
                    // The edit spans the whole current text, so applying it replaces the document
                    // with the insert's result instead of splicing text in.
                    listOfChanges.add(new TextEdit(wholeDocumentRange(textDocumentService.getFileOfUri(documentUri)), typeWithReplacedVariable));

                    Map<String, List<TextEdit>> changes = new HashMap<>();
                    changes.put(documentUri, listOfChanges);

                    // special "changes" object provided by LSP4j
                    WorkspaceEdit edit = new WorkspaceEdit();
                    edit.setChanges(changes);

                    // name of code action, what gets displayed when opening it
                    CodeAction action = new CodeAction("Insert " + typeInsert.getInsertString());
                    action.setKind("quickfix");
                    action.setEdit(edit);

                    actions.add(Either.forRight(action));
                } catch (Exception e) {
                    // log the error and continue with the remaining inserts
                    logService.log("Error creating Actions, returning empty List. The Error was: " + e.getMessage() , MessageType.Error);
                }
            }
        }

        return actions;
    }

    /**
     * Returns possible type inserts in the current hover range.
     *
     * @param params the params of the incoming call
     * @return The code actions for the diagnostics overlapping the requested range
     */
    public List<Either<Command, CodeAction>> handleCodeAction(CodeActionParams params) {
        String documentUri = params.getTextDocument().getUri();
        List<Diagnostic> diagnosticInCurrentDocument = params.getContext().getDiagnostics();

        Range rangeOfInsert = params.getRange();
        // The client's diagnostics are filtered by rangesOverlap against the requested range.
        List<Diagnostic> diagnosticsOverlappingHover = diagnosticInCurrentDocument.stream()
                .filter(diagnostic -> this.textDocumentService.rangesOverlap(diagnostic.getRange(), rangeOfInsert))
                .toList();

        List<Either<Command, CodeAction>> actions = new ArrayList<>();

        for (Diagnostic typeDiagnostic : diagnosticsOverlappingHover) {
            try {
                // The new text is the diagnostic message, a space, then whatever getTextOfChars
                // returns for the request's start line between its start and end columns. For
                // example, the message "String" and the text "name" give "String name".
                String typeWithReplacedVariable = typeDiagnostic.getMessage() + " " + this.textHelper.getTextOfChars(textDocumentService.getFileOfUri(documentUri), rangeOfInsert.getStart().getLine(), rangeOfInsert.getStart().getCharacter(), rangeOfInsert.getEnd().getCharacter());

                ArrayList<TextEdit> listOfChanges = new ArrayList<>();

                // check if we have a generic, and perform generic specific stuff
                if (typeDiagnostic.getCode().getLeft().equals("GENERIC")) {
                    for (Diagnostic listOfDiagnostic : this.cacheService.getGlobalDiagnosticsMap().get(documentUri)) {
                        if (listOfDiagnostic.getCode().getLeft().equals("GENERIC")) {
                            // Each cached diagnostic's own message and text at its own range form
                            // its replacement, on its start line only.
                            String typeWithReplacedVariableForThisVar = listOfDiagnostic.getMessage() + " " + this.textHelper.getTextOfChars(textDocumentService.getFileOfUri(params.getTextDocument().getUri()), listOfDiagnostic.getRange().getStart().getLine(), listOfDiagnostic.getRange().getStart().getCharacter(), listOfDiagnostic.getRange().getEnd().getCharacter());

                            listOfChanges.add(new TextEdit(listOfDiagnostic.getRange(), typeWithReplacedVariableForThisVar));
                        }
                    }
                } else {
                    listOfChanges.add(new TextEdit(rangeOfInsert, typeWithReplacedVariable));
                }


                // insert import
                boolean isTypeImported = false;
                // Only non-generic types are checked against the existing imports.
                if (!typeDiagnostic.getCode().getLeft().equalsIgnoreCase("generic")) {
                    isTypeImported = this.typeResolver.isTypeImported(this.textDocumentService.getFileOfUri(params.getTextDocument().getUri()), typeDiagnostic.getMessage());
                }
                // An import is added unless the type is already imported, is "void", or comes from
                // a GENERIC diagnostic.
                if (!isTypeImported && !typeDiagnostic.getMessage().equals("void") && !typeDiagnostic.getCode().getLeft().equals("GENERIC")) {
                    // the import is inserted at the start of the document
                    Range importRange = new Range(new Position(0, 0), new Position(0, 0));
                    // Type arguments are cut off, so a message like "java.util.List<String>"
                    // becomes "import java.util.List;".
                    String typeWithoutGenerics = typeDiagnostic.getMessage().contains("<") ? typeDiagnostic.getMessage().substring(0, typeDiagnostic.getMessage().indexOf('<')) : typeDiagnostic.getMessage();
                    // The import edit goes into the same list, so a single action inserts both the
                    // type and its import.
                    listOfChanges.add(new TextEdit(importRange, "import " + typeWithoutGenerics + ";\n"));
                }


                Map<String, List<TextEdit>> changes = new HashMap<>();
                changes.put(documentUri, listOfChanges);

                // special "changes" object provided by LSP4j
                WorkspaceEdit edit = new WorkspaceEdit();
                edit.setChanges(changes);

                // name of code action, what gets displayed when opening it
                CodeAction action = new CodeAction("Insert " + typeDiagnostic.getMessage());
                action.setKind("quickfix");
                action.setEdit(edit);

                actions.add(Either.forRight(action));
            } catch (Exception e) {
                // log the error and continue with the remaining diagnostics
                logService.log("Error creating Actions, returning empty List. The Error was: " + e.getMessage() , MessageType.Error);
            }
        }
        return actions;
    }
}
