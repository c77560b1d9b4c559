package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

/**
 * Gives the handler of a deep-link action. Known action: "joinfamily" (parameter "token"), which
 * keeps the family invitation token for the family joiner.
 */
public class ClientActionHandlerFactory {

    public interface ClientActionHandler {
        void handle(ClientActionFactory.ClientAction action);
    }

    public static final String ACTION_JOIN_FAMILY = "joinfamily";

    private static final ClientActionHandler JOIN_FAMILY = new ClientActionHandler() {
        public void handle(ClientActionFactory.ClientAction action) {
            String token = action.getParam("token");
            // A missing or empty token stores nothing.
            if (token != null && token.length() > 0) {
                Controller.getGlobalProperties().put(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN, token);
            }
        }
    };

    /** The handler of the action, or null for an unknown one. */
    public ClientActionHandler getHandler(ClientActionFactory.ClientAction action) {
        // The action name is already lowercase, so this constant must stay lowercase to match.
        if (ACTION_JOIN_FAMILY.equals(action.getName())) {
            return JOIN_FAMILY;
        }
        return null;
    }
}
