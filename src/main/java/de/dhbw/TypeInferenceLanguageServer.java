/*
 * Runs an LSP server for type inference and wires together the shared services, helpers and
 * handlers that serve its messages. It answers as its own text-document and workspace service.
 * didOpen stores the text. didChange and didSave pass their messages to ChangeHandler and
 * SaveHandler. codeAction merges the two lists that CodeActionHandler returns, and inlayHint reads
 * the hints that CacheService keeps by URI. Several handlers share one TextDocumentService,
 * CacheService, TypeResolver and ClientService, so the text stored on open and the results cached
 * by one handler are what the others read. connect must set the client before any handler logs or
 * publishes.
 */
package de.dhbw;

import de.dhbw.handler.ChangeHandler;
import de.dhbw.handler.CodeActionHandler;
import de.dhbw.handler.SaveHandler;
import de.dhbw.helper.ConversionHelper;
import de.dhbw.helper.TextHelper;
import de.dhbw.helper.TypeResolver;
import de.dhbw.service.CacheService;
import de.dhbw.service.ClientService;
import de.dhbw.service.LogService;
import de.dhbw.service.ParserService;
import de.dhbw.service.TextDocumentService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.SaveOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * The language server: creates and joins the services, helpers and handlers, and hands them the
 * LSP messages. It serves as its own text-document and workspace service.
 */
public class TypeInferenceLanguageServer implements LanguageServer, LanguageClientAware,
        org.eclipse.lsp4j.services.TextDocumentService, WorkspaceService {
    /**
     * Holds no client until connect runs, and every log, message or diagnostic sent through it
     * goes to that client.
     */
    private final ClientService clientService = new ClientService();
    /**
     * These three instances are each handed to more than one handler, so all handlers read and
     * write the same texts, cached results and inserts.
     */
    private final TextDocumentService textDocumentService = new TextDocumentService();
    private final CacheService cacheService = new CacheService();
    private final TypeResolver typeResolver = new TypeResolver();
    private final SaveHandler saveHandler;
    private final ChangeHandler changeHandler;
    private final CodeActionHandler codeActionHandler;

    /**
     * LogService and ParserService exist only inside the handlers that receive them; the server
     * keeps no reference of its own.
     */
    public TypeInferenceLanguageServer() {
        LogService logService = new LogService(clientService);
        ParserService parserService = new ParserService();
        ConversionHelper conversionHelper = new ConversionHelper(textDocumentService);
        this.saveHandler = new SaveHandler(typeResolver, textDocumentService, logService, cacheService, conversionHelper, clientService, parserService);
        this.changeHandler = new ChangeHandler(textDocumentService, parserService, conversionHelper, clientService, typeResolver, cacheService, logService);
        this.codeActionHandler = new CodeActionHandler(new TextHelper(), textDocumentService, cacheService, typeResolver, logService);
    }

    /**
     * Starts the server on standard input and output.
     */
    public static void main(String[] args) {
        TypeInferenceLanguageServer server = new TypeInferenceLanguageServer();
        // The launcher reads JSON-RPC from standard input and writes it to standard output, so
        // standard output carries only protocol messages.
        var launcher = LSPLauncher.createServerLauncher(server, System.in, System.out);
        // The client proxy is handed over before listening starts, so no message is handled while
        // the client is still null.
        server.connect(launcher.getRemoteProxy());
        launcher.startListening();
    }

    @Override
    public void connect(LanguageClient client) {
        clientService.setClient(client);
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        TextDocumentSyncOptions sync = new TextDocumentSyncOptions();
        sync.setOpenClose(true);
        // ChangeHandler takes the joined change texts as the whole document
        sync.setChange(TextDocumentSyncKind.Full);
        // Save notifications carry only the URI, not the text (includeText false).
        sync.setSave(new SaveOptions(false));
        ServerCapabilities capabilities = new ServerCapabilities();
        capabilities.setTextDocumentSync(sync);
        // These two flags announce the requests that codeAction and inlayHint below answer.
        capabilities.setCodeActionProvider(true);
        capabilities.setInlayHintProvider(true);
        return CompletableFuture.completedFuture(new InitializeResult(capabilities));
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        // There is nothing to release; the process ends only in exit.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        // Ends the process with status 0, whether or not shutdown came first.
        System.exit(0);
    }

    @Override
    public org.eclipse.lsp4j.services.TextDocumentService getTextDocumentService() {
        // Returns this object, so the didOpen, didChange and other overrides below receive the
        // document messages.
        return this;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return this;
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        // Opening only stores the text. Nothing is inferred or published here until a change or a
        // save arrives.
        textDocumentService.saveFileWithUri(params.getTextDocument().getUri(), params.getTextDocument().getText());
    }

    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        changeHandler.didChange(params);
    }

    /**
     * The stored text and the cached diagnostics and hints stay in place after the document is
     * closed.
     */
    @Override
    public void didClose(DidCloseTextDocumentParams params) {
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
        saveHandler.handleSave(params);
    }

    @Override
    public CompletableFuture<List<Either<Command, CodeAction>>> codeAction(CodeActionParams params) {
        // The new-code actions come first, followed by the handler's other actions, all in a fresh
        // list.
        List<Either<Command, CodeAction>> actions = new ArrayList<>(codeActionHandler.handleNewCodeAction(params));
        actions.addAll(codeActionHandler.handleCodeAction(params));
        return CompletableFuture.completedFuture(actions);
    }

    @Override
    public CompletableFuture<List<InlayHint>> inlayHint(InlayHintParams params) {
        // The hints cover the whole document; the requested range is not read. A URI with no
        // cached hints gives an empty list.
        return CompletableFuture.completedFuture(cacheService.getGlobalInlayHintsMap().getOrDefault(params.getTextDocument().getUri(), List.of()));
    }

    /**
     * Configuration changes are ignored.
     */
    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
    }

    /**
     * Changes to watched files are ignored.
     */
    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
    }
}
