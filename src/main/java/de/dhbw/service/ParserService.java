package de.dhbw.service;

import compiler.InferenceCompiler;

import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Turns the syntax errors of a source text into diagnostics.
 */
public class ParserService {

    /**
     * Returns one Error diagnostic per syntax error of the input, at its position.
     */
    public List<Diagnostic> getDiagnosticsOfErrors(String input, String uri) {
        return InferenceCompiler.checkSyntax(input).stream().map(error -> {
            // the compiler counts lines from 1, LSP from 0
            Position start = new Position(error.line() - 1, error.column());
            Position end = new Position(error.line() - 1, error.column() + 1);
            return new Diagnostic(new Range(start, end), error.message(), DiagnosticSeverity.Error, "parser");
        }).toList();
    }
}
