package de.dhbw.service;

import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;

/**
 * Traces to the client's log; stdout carries the protocol, so nothing is printed there.
 */
public class LogService {
    private final ClientService clientService;

    public LogService(ClientService clientService) {
        this.clientService = clientService;
    }

    /**
     * Sends the message to the client's log.
     */
    public void log(String message) {
        log(message, MessageType.Log);
    }

    /**
     * Sends the message to the client's log with the given type.
     */
    public void log(String message, MessageType type) {
        clientService.getClient().logMessage(new MessageParams(type, message));
    }
}
