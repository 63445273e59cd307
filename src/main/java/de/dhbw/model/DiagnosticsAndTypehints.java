/*
 * Pairs the diagnostics and the inlay hints of one conversion.
 */
package de.dhbw.model;

import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.InlayHint;

/**
 * The diagnostics and inlay hints made from one inference result.
 */
public class DiagnosticsAndTypehints {
    private final List<Diagnostic> diagnostics;
    private final List<InlayHint> inlayHints;

    /**
     * Keeps the given lists as they are, so changes to them show through the getters.
     */
    public DiagnosticsAndTypehints(List<Diagnostic> diagnostics, List<InlayHint> inlayHints) {
        this.diagnostics = diagnostics;
        this.inlayHints = inlayHints;
    }

    public List<Diagnostic> getDiagnostics() {
        return diagnostics;
    }

    public List<InlayHint> getInlayHints() {
        return inlayHints;
    }
}
