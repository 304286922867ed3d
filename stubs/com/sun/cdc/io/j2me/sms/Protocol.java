// Stand-in for the "sms:" connection of the WMA API, which no package registry serves.
// MicroEmulator's Connector.open looks up com.sun.cdc.io.j2me.<protocol>.Protocol, so
// Connector.open("sms://<number>") reaches this class. Sending always fails (unpaid) unless a
// test's own call sets allowSend.
package com.sun.cdc.io.j2me.sms;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface, MessageConnection {
    public static boolean allowSend = false;

    public Connection openPrim(String name, int mode, boolean timeouts) {
        return new Protocol();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            // Drops the text; a WMA TextMessage keeps it.
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (!allowSend) throw new IOException("unpaid");
    }

    public void close() {
    }
}
