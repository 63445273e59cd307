package de.dhbw.service;

import de.dhbw.model.LSPVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.InlayHint;

/**
 * Keeps the last inference results: the variables, and each document's diagnostics and inlay
 * hints by URI.
 */
public class CacheService {
    private List<LSPVariable> variables = new ArrayList<>();
    private final Map<String, List<Diagnostic>> globalDiagnosticsMap = new HashMap<>();
    private final Map<String, List<InlayHint>> globalInlayHintsMap = new HashMap<>();
    private final Map<String, String> lastSavedFiles = new HashMap<>();

    public List<LSPVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<LSPVariable> variables) {
        this.variables = variables;
    }

    public Map<String, List<Diagnostic>> getGlobalDiagnosticsMap() {
        return globalDiagnosticsMap;
    }

    public Map<String, List<InlayHint>> getGlobalInlayHintsMap() {
        return globalInlayHintsMap;
    }

    public Map<String, String> getLastSavedFiles() {
        return lastSavedFiles;
    }

    /**
     * Replaces the diagnostics and inlay hints of the document.
     */
    public void updateGlobalMaps(List<Diagnostic> diagnostics, List<InlayHint> inlayHints, String uri) {
        globalDiagnosticsMap.put(uri, diagnostics);
        globalInlayHintsMap.put(uri, inlayHints);
    }

    /**
     * Forgets the variables, diagnostics and inlay hints.
     */
    public void reset() {
        variables = new ArrayList<>();
        globalDiagnosticsMap.clear();
        globalInlayHintsMap.clear();
    }
}
