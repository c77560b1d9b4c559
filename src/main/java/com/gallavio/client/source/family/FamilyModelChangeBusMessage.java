package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the family members, invitations or enabled state change.
 */
public class FamilyModelChangeBusMessage extends BusMessage {
}
