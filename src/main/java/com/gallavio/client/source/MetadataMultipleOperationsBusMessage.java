/*
 * Carries several row-change messages on the bus as one message, in list order.
 */
package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

import java.util.List;

/**
 * A batch of metadata table changes.
 */
public class MetadataMultipleOperationsBusMessage extends BusMessage {

    private final List<MetadataBusMessage> messages;

    public MetadataMultipleOperationsBusMessage(List<MetadataBusMessage> messages) {
        // The list is kept as given, not copied, so the sender and the receivers share it.
        this.messages = messages;
    }

    public List<MetadataBusMessage> getMetadataBusMessages() {
        return messages;
    }
}
