package com.talrino.emulator;

import unnamed.AppController;
import unnamed.LocationSource;
import unnamed.SocketLink;

/**
 * The platform util on MicroEmulator: its GPS source is a serial GPS reached through a socket.
 */
public class EUtil extends AppController {
    public LocationSource getGpsSource() {
        return new SocketLink();
    }
}
