package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

/**
 * Sends queued lines to all attached connections in a separate thread, so
 * that the blocking send operations do not hold up the caller.
 */
final class LineBroadcaster implements Runnable {
    
    /** The thread that transmits data */
    private Thread thread;

    /** 
     * The open client connections, shared between initialization and run
     * threads 
     */
    private Vector conns;
    
    /** 
     * The output streams of the open connections, shared between
     * initialization and run threads 
     */
    private Vector streams;

    /** 
     * The lines to be transmitted, added in sendLine, shared between
     * caller and run threads
     */
    private Vector pendingLines;
    
    /** Indicates whether the broadcaster has been closed. */
    private boolean closed;

    private final BluetoothServer owner;

    /**
     * The thread is started last, after every vector exists, because run reads them straight away.
     */
    LineBroadcaster(final BluetoothServer owner_) {
        owner = owner_;
        conns = new Vector();
        streams = new Vector();
        pendingLines = new Vector();
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Thread entry - Perform watch/send through connection.
     */
    public final void run() {
        // Loop until the owner stops.
        while (!owner.isStopping()) {
            // Waits while there are no connections; sendLine and shutdown are the only callers of
            // notify.
            synchronized (this) {
                if (conns.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        System.err.println("Unexpected exception: " + e);
                        shutdown();
                        return;
                    }
                }
            }
	
            // Each wait checks its condition once rather than in a loop, so the block below checks
            // the stop flag and queue size again before sending.
            synchronized (this) {
                // shutdown may have woken the wait above; then waiting again would never end
                if (pendingLines.size() == 0 && !owner.isStopping()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        System.err.println("Unexpected exception: " + e);
                        shutdown();
                        return;
                    }
                }
            }
            synchronized (this) {
                // shutdown notifies to release this thread, so the stop flag is checked again
                // after waking.
                if (owner.isStopping())
                    break;
	    	
                if (pendingLines.size() > 0) {
			String line = (String)pendingLines.firstElement();
			pendingLines.removeElementAt(0);
			// Sends one queued line per pass to every stream. A failed write is logged, and the
			// remaining streams still receive the line.
			for(int n = conns.size()-1; n>=0; n--){
                        OutputStream os = (OutputStream)streams.elementAt(n);
                    try {            	    
                        // The newline is added here, and the bytes use the platform default
                        // encoding.
                        os.write((line + "\n").getBytes());
                    } catch(Exception ex) {
                        System.out.println("Error writing line BTGPSServer: " + n);
	             }
				    
                }
            }		
        }
    }
    }

    /**
     * The connection and its stream are added under the same lock that run holds while reading
     * them.
     */
    final void addConnection(StreamConnection conn) {
        synchronized (this) {
            conns.addElement(conn);
            OutputStream os;
	    	try {
            os = conn.openOutputStream();
	    	streams.addElement(os);
	    	}catch(IOException ex){
	    		System.err.println("Can't open output stream: " + ex);
	    		// Without a stream the connection is not kept, so both lists stay in step
	    		conns.removeElement(conn);
	    	}
        }
    }			 
    /** 
    * Set line to transmit to attached clients.
    * @param line  Line to transmit. A "\n" will be appended to
    * this line.
    */	
    final void sendLine(final String line) {
        synchronized (this) {
        	// Lines sent while no client is attached are dropped, not queued.
        	if(conns.size() > 0) {
        	pendingLines.addElement(line);
            notify();
        }
    }
    }

    /** 
     * Shuts down the broadcaster, closing all streams and connections.
     */
    final void shutdown() {
        // Notifies first to wake run, then closes every stream and connection under the lock.
        // Close errors are ignored so the remaining ones still close.
        synchronized(this) {       
        	notify();
	    	while (conns.size() != 0) {
	    		OutputStream os = (OutputStream)streams.firstElement();
	    		streams.removeElementAt(0);

        	Connection conn = (StreamConnection) conns.firstElement();
        	conns.removeElementAt(0);
			try {
		    	os.close();
		}catch(IOException ex){}
			try {
		    	conn.close();
		}catch(IOException ex){}
	    }
        }
        try{
        	// The lock is released before join so that run can take it and finish.
        	thread.join();
        } catch(InterruptedException ex) {
	        // Not a lot to do here ...
        }
    }
}
