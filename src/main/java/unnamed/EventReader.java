/*
 * Abstract pull-style event reader: subclasses supply peekEvent, which shows the current
 * ParseEvent without consuming it, and nextEvent, which consumes it. Every helper here is built on
 * that pair: it peeks to decide by the event's type code, then calls nextEvent to move past it.
 * Nested reading recurses on type 64, and types 8 and 16 close a level. The active flag is state
 * that is shared with subclasses.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Base class for readers that deliver a stream of parse events.
 */
public abstract class EventReader {
	
	/** Whether this reader is still active. */
	protected boolean active = true;

	private void readElement() throws IOException {
		readElementInto(null);
	} 

	/**
	 * Consumes the current event, then consumes following events until a type 8 or 16 event, which
	 * is consumed too. Each peeked event is appended to v when v is non-null. A type 64 event is
	 * handled by a recursive call, which consumes it and its own closing event, so the nested
	 * events are recorded as well.
	 */
	private void readElementInto(Vector v) throws IOException {
		nextEvent();

		while(true) {
			ParseEvent next = peekEvent();
			if(v != null) {
				v.addElement(next);
			}

			switch(next.getType()) { 
			case 64:
				readElementInto(v); 
				break;

			case 8:
			case 16:
				nextEvent();
				return; 

			default: 
				nextEvent();
			}
		}
	} 

	public int getEventType() throws IOException {
		return peekEvent().getType();
	} 

	public abstract ParseEvent nextEvent() throws IOException;

	/**
	 * Succeeds only when the peeked event has type 16 and matches namespace and name. It then
	 * consumes that event and returns it. Otherwise it throws ParseFailure with the peeked event's
	 * index and -1, and consumes nothing.
	 */
	public final ParseEvent expectEvent(int type, String namespace, String name) throws IOException {
		if(!matchesEvent(16, namespace, name)) {
			throw new ParseFailure("unexpected: " + peekEvent(),
					null, peekEvent().index,
					-1);
		}
		return nextEvent();
	}

	private boolean matchesEvent(int type, String namespace, String name) throws IOException {
		ParseEvent event = peekEvent();
		if(event.getType() != type) {
			return false;
		} 

		// A null namespace or name matches any value.
		if ((namespace == null || namespace.equals(event.getNamespace()))
			&& (name == null ||name.equals(event.getName())))
		{
			return true;
		}
		return false;
	}

	/** Skips events of the types 1, 2, 32 and 256. */
	private void skipWhitespace() throws IOException {
		int type;
		// Ends at the first event of any other type, and leaves that event unconsumed.
		do {
			type = peekEvent().type;
			switch(type) { 
			case 1:
			case 2:
			case 32:
			case 256:
				nextEvent();
				break;
			} 
		} while(type == 1
					|| type == 2
					|| type == 32
					|| type == 256);
	} 

	public abstract ParseEvent peekEvent() throws IOException;

	/** 
	 * Sets whether this reader is active.
	 */
	private void setActive(boolean type){
		this.active = type;
	}
	
	/**
	 * Collects the text of type 128 and 256 events and consumes the other event types. It stops at
	 * a type 16 event without consuming it, so the caller still sees it, and returns an empty
	 * string when no text came first.
	 */
	private String readText() throws IOException { 
		StringBuffer buf = new StringBuffer(); 
		for(;;) {
			ParseEvent event = peekEvent();
			switch(event.getType()) {
			case 128:
			case 256: 
				nextEvent();
				buf.append(event.text);
				break;

			case 2:
			case 8:
			case 64:
				throw new RuntimeException("Illegal event: " + event);

			case 16:
				return buf.toString();

			default:
				nextEvent();
			}
		}
	}

}
