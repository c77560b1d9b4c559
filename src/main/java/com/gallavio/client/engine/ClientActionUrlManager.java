/*
 * Passes a URI through the action factory and then the handler factory, and runs the handler it
 * finds. It logs instead of throwing when any step fails.
 */
package com.gallavio.client.engine;

import com.gallavio.util.Log;

import java.net.URI;

/**
 * Runs the client actions that deep links name; unknown actions are ignored.
 */
public class ClientActionUrlManager {

    private static final String TAG_LOG = ClientActionUrlManager.class.getSimpleName();

    private final ClientActionFactory actionFactory;
    private final ClientActionHandlerFactory handlerFactory;

    public ClientActionUrlManager(ClientActionFactory actionFactory, ClientActionHandlerFactory handlerFactory) {
        this.actionFactory = actionFactory;
        this.handlerFactory = handlerFactory;
    }

    public void handleNewUri(URI uri) {
        try {
            ClientActionFactory.ClientAction action = actionFactory.createAction(uri);
            // A URI that yields no action skips the handler lookup and is logged like an unknown
            // action.
            ClientActionHandlerFactory.ClientActionHandler handler =
                    action == null ? null : handlerFactory.getHandler(action);
            if (handler == null) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Ignoring unknown client action " + uri);
                }
                return;
            }
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Running client action " + action);
            }
            handler.handle(action);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot run client action " + uri, e);
        }
    }
}
