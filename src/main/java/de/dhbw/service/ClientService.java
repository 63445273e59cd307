package de.dhbw.service;

import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * Holds the connected client and sends it notifications.
 */
public class ClientService {
    private LanguageClient client;

    public LanguageClient getClient() {
        return client;
    }

    public void setClient(LanguageClient client) {
        this.client = client;
    }

    /**
     * Replaces the diagnostics that the client shows for the document.
     */
    public void publishDiagnostics(String uri, List<Diagnostic> diagnostics) {
        client.publishDiagnostics(new PublishDiagnosticsParams(uri, diagnostics));
    }

    /**
     * Shows a message to the user.
     */
    public void showMessage(MessageType type, String message) {
        client.showMessage(new MessageParams(type, message));
    }
}
