/*
 * Handles a document save by resetting the cache and type resolver, checking the stored text for
 * syntax errors, and running full type inference only when the text parses. On success the
 * inferred variables are cached and converted into diagnostics and inlay hints. These are stored
 * for the document through updateGlobalMaps and published as diagnostics. Syntax errors are
 * published on their own and end the run. Any exception is logged with its stack trace and shown
 * to the user, and updateGlobalMaps then receives empty lists for the document. The elapsed time
 * is logged whether the run finishes, stops on syntax errors, or fails.
 */
package de.dhbw.handler;

import com.google.common.base.Stopwatch;

import de.dhbw.helper.ConversionHelper;
import de.dhbw.helper.TypeResolver;
import de.dhbw.model.DiagnosticsAndTypehints;
import de.dhbw.model.LSPVariable;
import de.dhbw.service.CacheService;
import de.dhbw.service.ClientService;
import de.dhbw.service.LogService;
import de.dhbw.service.ParserService;
import de.dhbw.service.TextDocumentService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.MessageType;

public class SaveHandler {

    private final TypeResolver typeResolver;
    private final TextDocumentService textDocumentService;
    private final LogService logService;
    private final CacheService cacheService;
    private final ConversionHelper conversionHelper;
    private final ClientService clientService;
    private final ParserService parserService;

    public SaveHandler(TypeResolver typeResolver, TextDocumentService textDocumentService, LogService logService, CacheService cacheService, ConversionHelper conversionHelper, ClientService clientService, ParserService parserService) {
        this.typeResolver = typeResolver;
        this.textDocumentService = textDocumentService;
        this.logService = logService;
        this.cacheService = cacheService;
        this.conversionHelper = conversionHelper;
        this.clientService = clientService;
        this.parserService = parserService;
    }

    /**
     * Called when the user saves the document that is open.
     * @param didSaveTextDocumentParams incoming params, used for caching
     */
    public void handleSave(DidSaveTextDocumentParams didSaveTextDocumentParams) {
        // Both resets happen before the text is even read, so they apply whatever the outcome
        // below.
        this.cacheService.reset();
        this.typeResolver.reset();
        // Start clock for input translation
        Stopwatch sWatch = Stopwatch.createUnstarted();
        sWatch.start();
        try {
            // read the stored input of the document
            String fileInput = this.textDocumentService.getFileOfUri(didSaveTextDocumentParams.getTextDocument().getUri());
            // determine parse errors before inferring types
            var syntaxErrors = this.parserService.getDiagnosticsOfErrors(fileInput, didSaveTextDocumentParams.getTextDocument().getUri());

            // When there are no syntax errors nothing is published here, and the later publish
            // carries the inference diagnostics instead.
            if (!syntaxErrors.isEmpty()) {
                this.clientService.publishDiagnostics(didSaveTextDocumentParams.getTextDocument().getUri(), syntaxErrors);
            }

            this.logService.log("Found [" + syntaxErrors.size() + "] Syntax Errors in Document.");
            if (!syntaxErrors.isEmpty()) {
                return;
            }

            // The text is recorded as last saved only when it parsed without errors.
            this.cacheService.getLastSavedFiles().put(didSaveTextDocumentParams.getTextDocument().getUri(), fileInput);

            // report missing input
            if (fileInput == null) {
                logService.log("[didSave] Input of Text Document is null in TextDocument-Hashmap.", MessageType.Error);
            }

            // store the inference result for code actions
            ArrayList<LSPVariable> variables = this.typeResolver.infereInput(didSaveTextDocumentParams.getTextDocument().getUri(), fileInput, false);
            this.cacheService.setVariables(variables);

            // Unlike didChange, the conversion here is given the document URI rather than the
            // input text.
            DiagnosticsAndTypehints diagnosticsAndTypehints = conversionHelper.variablesToDiagnosticsAndTypehints(variables, didSaveTextDocumentParams.getTextDocument().getUri());

            List<InlayHint> typeHint = diagnosticsAndTypehints.getInlayHints();
            var diagnostics = diagnosticsAndTypehints.getDiagnostics();
            this.cacheService.updateGlobalMaps(diagnostics, typeHint, didSaveTextDocumentParams.getTextDocument().getUri());

            // Only inference diagnostics are published, since reaching this point means the syntax
            // error list was empty.
            List<Diagnostic> allDiagnostics = new ArrayList<>(diagnostics);

            this.clientService.publishDiagnostics(didSaveTextDocumentParams.getTextDocument().getUri(), allDiagnostics);
        } catch (Exception e) {
            // will cancel operation in case of exceptions
            logService.log("[didSave] Error trying to get Inlay-Hints and Diagnostics for Client: " + e.getMessage(), MessageType.Error);
            for (StackTraceElement elem : e.getStackTrace()) {
                logService.log(elem.toString());
            }

            this.clientService.showMessage(MessageType.Error, e.getMessage() == null ? "null" : e.getMessage());
            // After a failure the document's entries are updated with empty diagnostic and hint
            // lists.
            this.cacheService.updateGlobalMaps(new ArrayList<>(), new ArrayList<>(), didSaveTextDocumentParams.getTextDocument().getUri());
            return;
        } finally {
            // End and format input translation clock
            sWatch.stop();
            // toSeconds truncates, so any run shorter than one second logs 0s.
            logService.log("[didSave] Finished Calculating in [" + sWatch.elapsed().toSeconds() + "s]", MessageType.Info);
        }
    }
}
