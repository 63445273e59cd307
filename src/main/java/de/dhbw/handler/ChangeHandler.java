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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.MessageType;

/**
 * Handles "textDocument/didChange": stores the new text, stops at syntax errors, and otherwise
 * reruns type inference on a temporary copy to refresh cached hints and diagnostics.
 */
public class ChangeHandler {
    private final TextDocumentService textDocumentService;
    private final ParserService parserService;
    private final ConversionHelper conversionHelper;
    private final ClientService clientService;
    private final TypeResolver typeResolver;
    private final CacheService cacheService;
    private final LogService logService;

    public ChangeHandler(TextDocumentService textDocumentService, ParserService parserService, ConversionHelper conversionHelper, ClientService clientService, TypeResolver typeResolver, CacheService cacheService, LogService logService) {
        this.textDocumentService = textDocumentService;
        this.parserService = parserService;
        this.conversionHelper = conversionHelper;
        this.clientService = clientService;
        this.typeResolver = typeResolver;
        this.cacheService = cacheService;
        this.logService = logService;
    }

    /**
     * Returns the part of text that differs from old once the common prefix and suffix are
     * removed, or null when both are equal. Example: old "int x;" and text "int xy;" share the
     * prefix "int x" and suffix ";", giving "y". A pure deletion gives "".
     */
    public static String findAddedWord(String old, String text) {
        // whats the difference between the two
        // skip the common prefix
        int i = 0, j = 0;
        while (i < old.length() && j < text.length() && old.charAt(i) == text.charAt(j)) {
            i++;
            j++;
        }
        // both texts are identical
        if (i == old.length() && j == text.length()) {
            return null;
        }
        // now look on the other side: skip the common suffix
        int iEnd = old.length() - 1;
        int jEnd = text.length() - 1;
        // Bounding by i and j keeps the suffix from overlapping the prefix. For old "aa" and text
        // "aaa" the loop stops at once, so the result is "a".
        while (iEnd >= i && jEnd >= j && old.charAt(iEnd) == text.charAt(jEnd)) {
            iEnd--;
            jEnd--;
        }

        // The loop stops with jEnd at least j - 1, so the substring length is never negative.
        return text.substring(j, jEnd + 1);
    }

    /**
     * This method is the implementation of the LSP function "textDocument/didChange"
     * In this function the Input of the parser is used to determine possible syntax errors and if the server is able to return the diagnostics and inlay hints than it does so
     *
     * @param params this is a singular type of argument sent by the lsp protocol with additional parameters
     */
    public void didChange(DidChangeTextDocumentParams params) {
        // Read before saving, so it still holds the previous text that findAddedWord compares
        // against.
        String currentText = textDocumentService.getFileOfUri(params.getTextDocument().getUri());

        // sum up all the changes into one string
        AtomicReference<String> summedUp = new AtomicReference<>("");
        // The texts of all changes are joined without applying their ranges, so the result is the
        // whole document only when each change carries full content.
        params.getContentChanges().forEach(el -> summedUp.set(summedUp.get() + el.getText()));

        // save the whole file contents all new changes
        textDocumentService.saveFileWithUri(params.getTextDocument().getUri(), summedUp.get());

        // we need to check for parse errors anyway, might as well use them
        var syntaxErrors = parserService.getDiagnosticsOfErrors(summedUp.get(), params.getTextDocument().getUri());

        if (!syntaxErrors.isEmpty()) {
            clientService.publishDiagnostics(params.getTextDocument().getUri(), syntaxErrors);

        }

        logService.log("Found [" + syntaxErrors.size() + "] Syntax Errors in Document.");
        // With syntax errors, the new text is already stored but cached variables, hints and
        // diagnostics are left as they were.
        if (!syntaxErrors.isEmpty()) {
            return;
        }
        // An unchanged text adds no word, so it is compared as the empty string.
        String type = Objects.requireNonNullElse(findAddedWord(currentText, summedUp.get()), "");

        String input = summedUp.get();
        boolean shouldCalculate = false;

        logService.log("Variables are: " + cacheService.getVariables().size());
        logService.log("Type is here: " + type);
        // Checks whether the added text, with spaces removed, contains any cached possible type.
        // Once true it stays true through the remaining variables.
        for (var el : cacheService.getVariables()) {
            for (var possibleTypes : el.getPossibleTypes()) {
                logService.log(possibleTypes.getType() + " <> " + type.replaceAll(" ", "") + ": " + type.replaceAll(" ", "").contains(possibleTypes.getType().replaceAll(" ", "")));
                shouldCalculate = shouldCalculate || type.replaceAll(" ", "").contains(possibleTypes.getType().replaceAll(" ", ""));
                if (shouldCalculate) {
                    break;
                }
            }
        }

        logService.log("Should Calculate is: " + shouldCalculate);

        // get Variables from parser
        logService.log("Calculating again.");


        // Time how long input translation takes
        Stopwatch sWatch = Stopwatch.createUnstarted();
        sWatch.start();

        // The outer catch covers exceptions thrown while reporting an error or logging the time.
        try {
            File tempFile = null;
            try {
                // create tmp file
                File tempDir = new File(System.getProperty("java.io.tmpdir"));
                // Inference reads a fresh temporary file holding the new text, not the document's
                // own URI.
                tempFile = File.createTempFile("newText", ".tmp", tempDir);

                FileWriter fileWriter = new FileWriter(tempFile, true);
                BufferedWriter writer = new BufferedWriter(fileWriter);
                writer.write(input);
                writer.close();

                ArrayList<LSPVariable> variables = this.typeResolver.infereInput(tempFile.toURI().toString(), input, false);
                this.cacheService.setVariables(variables);

                DiagnosticsAndTypehints diagnosticsAndTypehints = conversionHelper.variablesToDiagnosticsAndTypehintsWithInput(variables, input);

                List<InlayHint> typeHint = diagnosticsAndTypehints.getInlayHints();
                var diagnostics = diagnosticsAndTypehints.getDiagnostics();


                // Cache is updated before publishing, so requests that read it see the same
                // results the client gets.
                cacheService.updateGlobalMaps(diagnostics, typeHint, params.getTextDocument().getUri());

                List<Diagnostic> allDiagnostics = new ArrayList<>(diagnostics);

                // determine and add parse errors now that the inlay hints and diagnostics have been set
                allDiagnostics.addAll(parserService.getDiagnosticsOfErrors(input, params.getTextDocument().getUri()));
                // Parse errors are checked again on the same input and published together with the
                // inferred diagnostics.
                this.clientService.publishDiagnostics(params.getTextDocument().getUri(), allDiagnostics);
            } catch (Exception e) {
                logService.log("[didSave] Error trying to get Inlay-Hints and Diagnostics for Client: " + e.getMessage(), MessageType.Error);
                for (StackTraceElement elem : e.getStackTrace()) {
                    logService.log(elem.toString());
                }
                this.clientService.showMessage(MessageType.Error, e.getMessage() == null ? "null" : e.getMessage());

                // After a failure, the document's cached hints and diagnostics are cleared so
                // stale results are not served.
                this.cacheService.updateGlobalMaps(new ArrayList<>(), new ArrayList<>(), params.getTextDocument().getUri());
            } finally {
                // the temporary copy is removed whether inference succeeded or failed
                if (tempFile != null) {
                    tempFile.delete();
                }
                // End and format input translation clock
                sWatch.stop();
                // Elapsed time is truncated to whole seconds; 1.9s is logged as 1s.
                logService.log("[didSave] Finished Calculating in [" + sWatch.elapsed().toSeconds() + "s]", MessageType.Info);
            }
        } catch (Exception e) {
            // errors while reporting an error are only logged
            logService.log(e.getMessage());
        }
    }
}
