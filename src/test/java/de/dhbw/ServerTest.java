/*
 * Drives the real server as a client would, over in-memory pipes, and checks what it publishes and
 * returns for saves, changes and code actions. Notifications such as didSave get no reply. Each
 * helper therefore ends with an inlay-hint request, whose answer comes only after the earlier
 * notifications have been handled. The files are written to a temporary folder so the server can
 * read them by URI.
 */
package de.dhbw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the server, launched over in-memory pipes. */
class ServerTest {
    /**
     * Expected results, 0-based: size at 1:4 returns 1 and gets Integer. pick at 4:4 returns 2.5
     * and "text" and gets Double and String. Its parameters flag at 4:9 and other at 4:15 get T1
     * and T2.
     */
    private static final String SOURCE = "class Demo {\n    size() {\n        return 1;\n    }\n"
            + "    pick(flag, other) {\n        if (flag) {\n            return 2.5;\n        }\n        return \"text\";\n    }\n}\n";

    /**
     * The client callbacks run on the client launcher's listener thread while the assertions read
     * on the test thread, so both lists must be safe for concurrent use.
     */
    private final List<PublishDiagnosticsParams> published = new CopyOnWriteArrayList<>();
    private final List<MessageParams> shown = new CopyOnWriteArrayList<>();
    /**
     * A remote proxy, so every call crosses the pipes as JSON-RPC just as it would from an editor.
     */
    private LanguageServer server;

    @TempDir
    Path dir;

    @BeforeEach
    void launch() throws IOException {
        // both pipes are joined before either side starts reading
        PipedInputStream serverIn = new PipedInputStream();
        PipedInputStream clientIn = new PipedInputStream();
        PipedOutputStream serverOut = new PipedOutputStream(clientIn);
        PipedOutputStream clientOut = new PipedOutputStream(serverIn);
        // Wired the same way as main, with the server's client proxy connected before listening
        // starts.
        TypeInferenceLanguageServer real = new TypeInferenceLanguageServer();
        var serverLauncher = LSPLauncher.createServerLauncher(real, serverIn, serverOut);
        real.connect(serverLauncher.getRemoteProxy());
        serverLauncher.startListening();
        // The fake client records published diagnostics and shown messages, answers message
        // requests with null and drops log messages.
        LanguageClient client = new LanguageClient() {
            public void telemetryEvent(Object object) {
            }

            public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
                published.add(diagnostics);
            }

            public void showMessage(MessageParams message) {
                shown.add(message);
            }

            public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams request) {
                return CompletableFuture.completedFuture(null);
            }

            public void logMessage(MessageParams message) {
            }
        };
        var clientLauncher = LSPLauncher.createClientLauncher(client, clientIn, clientOut);
        clientLauncher.startListening();
        server = clientLauncher.getRemoteProxy();
    }

    @Test
    void saveInfersTypesOrReportsErrors() throws Exception {
        String uri = save("Demo.java", SOURCE);
        // Each diagnostic is rendered as message, code and start. There is one diagnostic per
        // possible type, so Double and String both sit at 4:4.
        assertEquals(List.of("java.lang.Integer TYPE 1:4", "java.lang.Double TYPE 4:4", "java.lang.String TYPE 4:4", "T1 GENERIC 4:9", "T2 GENERIC 4:15"),
                lastPublished().stream().map(d -> d.getMessage() + " " + d.getCode().getLeft() + " "
                        + d.getRange().getStart().getLine() + ":" + d.getRange().getStart().getCharacter()).toList());
        // There is one hint per variable, with its types joined by " | ".
        assertEquals(List.of("java.lang.Integer", "java.lang.Double | java.lang.String", "T1", "T2"), labels(uri));

        // The class brace has no partner, because the only "}" closes size's body. A syntax error
        // leaves this new file with no hints.
        String broken = save("Broken.java", "class Broken {\n    size() {\n        return 1;\n}\n");
        assertEquals(List.of("'{' is never closed"), lastPublished().stream().map(Diagnostic::getMessage).toList());
        assertEquals(List.of(), labels(broken));

        // With the file gone, the save cannot be inferred. The hints of that URI are dropped, and
        // the first message shown is an Error.
        Files.delete(Path.of(java.net.URI.create(uri)));
        server.getTextDocumentService().didSave(new DidSaveTextDocumentParams(new TextDocumentIdentifier(uri)));
        assertEquals(List.of(), labels(uri));
        assertEquals(MessageType.Error, shown.get(0).getType());
    }

    @Test
    void changeInfersTheNewTextAndKeepsHintsOnSyntaxErrors() throws Exception {
        String uri = save("Demo.java", SOURCE);
        // an unchanged text is inferred and published again, not aborted
        int before = published.size();
        change(uri, SOURCE);
        assertEquals(before + 1, published.size());
        // Adds a method ok() that returns true, which should be inferred as Boolean.
        String added = SOURCE.replace("}\n}", "}\n    ok() {\n        return true;\n    }\n}");
        change(uri, added);
        assertTrue(lastPublished().stream().anyMatch(d -> d.getMessage().equals("java.lang.Boolean")));
        List<String> hints = labels(uri);

        // An extra "}" publishes only the syntax error, while the inlay hints from the last good
        // text stay unchanged.
        change(uri, added + "}");
        assertEquals(List.of("'}' without opening '{'"), lastPublished().stream().map(Diagnostic::getMessage).toList());
        assertEquals(hints, labels(uri));
    }

    @Test
    void codeActionsInsertTheInferredTypes() throws Exception {
        String uri = save("Demo.java", SOURCE);
        List<Diagnostic> diagnostics = lastPublished();

        List<CodeAction> atMethod = actions(uri, new Range(new Position(1, 4), new Position(1, 8)), diagnostics);
        assertEquals(List.of("Insert java.lang.Integer", "Insert java.lang.Integer"), atMethod.stream().map(CodeAction::getTitle).toList());
        // The first action's single edit holds the whole source with the type written before the
        // name.
        assertEquals(SOURCE.replace("size", "java.lang.Integer size"), edits(atMethod.get(0), uri).get(0).getNewText());
        // The second action replaces the name and adds an import, because "java.lang.Integer"
        // contains a dot and the source has no matching import.
        assertEquals(List.of("java.lang.Integer size", "import java.lang.Integer;\n"),
                edits(atMethod.get(1), uri).stream().map(TextEdit::getNewText).toList());

        // This range covers "flag". The second action writes the types of both parameters, T1 and
        // T2.
        List<CodeAction> atParameter = actions(uri, new Range(new Position(4, 9), new Position(4, 13)), diagnostics);
        assertEquals(List.of("T1 flag", "T2 other"), edits(atParameter.get(1), uri).stream().map(TextEdit::getNewText).toList());
    }

    /**
     * Writes the file to disk first, because inference reads it from there, then opens and saves
     * it.
     */
    private String save(String name, String text) throws Exception {
        Path file = Files.writeString(dir.resolve(name), text);
        String uri = file.toUri().toString();
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri, "java", 1, text)));
        server.getTextDocumentService().didSave(new DidSaveTextDocumentParams(new TextDocumentIdentifier(uri)));
        labels(uri);
        return uri;
    }

    private void change(String uri, String text) throws Exception {
        server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                new VersionedTextDocumentIdentifier(uri, 2), List.of(new TextDocumentContentChangeEvent(text))));
        labels(uri);
    }

    // Requests are answered after the notifications sent before them, and after what those publish.
    private List<String> labels(String uri) throws Exception {
        // The range is wide on purpose, though the server returns all hints of the document
        // anyway.
        InlayHintParams params = new InlayHintParams(new TextDocumentIdentifier(uri), new Range(new Position(0, 0), new Position(99, 0)));
        return server.getTextDocumentService().inlayHint(params).get().stream().map(h -> h.getLabel().getLeft()).toList();
    }

    private List<Diagnostic> lastPublished() {
        // Only the latest publish matters, since each one replaces the document's diagnostics.
        return published.get(published.size() - 1).getDiagnostics();
    }

    private List<CodeAction> actions(String uri, Range range, List<Diagnostic> diagnostics) throws Exception {
        CodeActionParams params = new CodeActionParams(new TextDocumentIdentifier(uri), range, new CodeActionContext(diagnostics));
        // Every entry is expected to be a CodeAction, the right side of the Either.
        return server.getTextDocumentService().codeAction(params).get().stream().map(Either::getRight).toList();
    }

    private static List<TextEdit> edits(CodeAction action, String uri) {
        // The edits are keyed by document URI.
        return action.getEdit().getChanges().get(uri);
    }
}
