package de.dhbw.helper;

import de.dhbw.model.DiagnosticsAndTypehints;
import de.dhbw.model.LSPVariable;
import de.dhbw.model.Type;
import de.dhbw.service.TextDocumentService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Turns inferred variables into inlay hints and diagnostics.
 */
public class ConversionHelper {
    private final TextDocumentService textDocumentService;

    public ConversionHelper(TextDocumentService textDocumentService) {
        this.textDocumentService = textDocumentService;
    }

    /**
     * Converts the variables against the stored text of the document.
     */
    public DiagnosticsAndTypehints variablesToDiagnosticsAndTypehints(List<LSPVariable> variables, String uri) {
        return variablesToDiagnosticsAndTypehintsWithInput(variables, textDocumentService.getFileOfUri(uri));
    }

    /**
     * Gives each variable one inlay hint with its types, and one diagnostic per possible type
     * whose message is the type and whose range covers the name in the input.
     */
    public DiagnosticsAndTypehints variablesToDiagnosticsAndTypehintsWithInput(List<LSPVariable> variables, String input) {
        String[] lines = input.split("\r?\n", -1);
        List<Diagnostic> diagnostics = new ArrayList<>();
        List<InlayHint> inlayHints = new ArrayList<>();
        for (LSPVariable variable : variables) {
            // variables count lines from 1, LSP from 0
            int line = variable.getLine() - 1;
            String text = lines[line];
            int end = variable.getCharacter();
            while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
                end++;
            }
            Position start = new Position(line, variable.getCharacter());
            Range range = new Range(start, new Position(line, end));

            String label = variable.getPossibleTypes().stream().map(Type::getType).collect(Collectors.joining(" | "));
            InlayHint hint = new InlayHint(start, Either.forLeft(label));
            hint.setPaddingRight(true);
            inlayHints.add(hint);

            for (Type type : variable.getPossibleTypes()) {
                diagnostics.add(new Diagnostic(range, type.getType(), DiagnosticSeverity.Information, "type inference", type.isGeneric() ? "GENERIC" : "TYPE"));
            }
        }
        return new DiagnosticsAndTypehints(diagnostics, inlayHints);
    }
}
