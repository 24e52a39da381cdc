package unnamed;

final class SerialPortReader implements Runnable {
	

	private final SocketLink owner;
	
	SerialPortReader(final SocketLink owner_){
		owner = owner_;
	}
	
    /**
     * Polls every 100 ms while the owner runs, appending the available bytes, up to 1024 at a
     * time, to owner.buffer and then parsing. Any exception ends the loop and marks the owner disconnected.
     */
    public final void run() {
        int readThisMuch;
        int read;
        byte[] buf;
    	try {
    		while (owner.isRunning()) {
    		    buf = new byte[1024];
    		    read = 0;
    		    if ((readThisMuch = owner.inputStream.available()) > 0) {
    		    	readThisMuch = owner.inputStream.read(buf, read, Math.min(readThisMuch, buf.length));
    		 		for (int j = 0; j < readThisMuch; j++) 
    		    	{   	
    		     		// Each byte is cast to one char, with no multi-byte decoding.
    		     		owner.buffer += (char) (buf[j] & 0xFF);
    		     	}
    		 	owner.parseInto();
    		    } 
    		    try {
    		    	Thread.sleep(100);
    		    } catch (Exception e){};
    		}
    	} catch (Exception e) {
    		owner.connected = false; 
    		System.out.println(e.toString());
    		}
    }
}
