/*
 * Carries a typed message with an optional source and payload, and routes it to entities
 * registered in one static list per event type. Callers must run initListeners before register,
 * dispatch or the other static methods, because all the lists start null. register keeps each list
 * free of duplicates and sorted. dispatch walks the matching list from its end, handing the same
 * Event to each active entity until one calls stop; NETWORK and ERROR events then reach
 * Core.handleEvent. Events can also be written through a DataWriter and rebuilt by parse, and two
 * helpers encrypt and decrypt strings with AES.
 */
package com.dranotec.core;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Event
{
	public Entity2 source;
	public EventType type;
	public String message;
	public Object data;
	/**
	 * Entities added through addListener; the list stays null until the first add, so hasListener
	 * treats null as empty.
	 */
	private ArrayList listeners;
	private boolean queued;
	private boolean stopped;
	/**
	 * Set by dispatch so the same Event is delivered at most once; a second dispatch of it returns
	 * at once.
	 */
	private boolean thrown;
	/**
	 * Cleared by dispatch before delivery; it is public, so handlers can read or set it.
	 */
	public boolean cancelled;
	
	private final static String INIT = "<Event>";
	private final static String SOURCE = "source";
	private final static String TYPE = "type";
	private final static String MESSAGE = "message";
	private final static String DATA = "data";
	
	/**
	 * Used by dispatch in place of a null source, so log lines and handlers can read source.name.
	 */
	private static Entity2 defaultSource;
	/**
	 * There is one list per dispatchable type; NONE, GETTER and SETTER have none, so register,
	 * unregister and dispatch ignore them.
	 */
	private static ArrayList gameListeners;
	private static List keyboardListeners;
	private static List mouseListeners;
	private static List controllerListeners;
	private static List motionListeners;
	private static List guiListeners;
	private static List networkListeners;
	private static List errorListeners;
	
	
	public Event(Entity2 e, EventType t, String m)
	{
		source = e;
		type = t;
		message = m;
		listeners = null;
		queued = false;
		stopped = false;
		thrown = false;
		cancelled = false;
	}
	
	public Event(Entity2 e, EventType t, String m, Object d)
	{
		source = e;
		type = t;
		message = m;
		data = d;
		listeners = null;
		queued = false;
		stopped = false;
		thrown = false;
		cancelled = false;
	}
	
	public final void setQueued()
	{
		queued = true;
	}
	
	private boolean isQueued()
	{
		return queued;
	}
	 
	/**
	 * Also marks the event queued. dispatch checks stopped after each handler and returns, so
	 * later listeners never see the event; stopping before dispatch suppresses delivery entirely.
	 */
	public final void stop()
	{
		queued = true;
		stopped = true;
	}
	
	public final void addListener(Entity2 l)
	{
		if(listeners == null)
		{
			listeners = new ArrayList();
		}
		listeners.add(l);
	}
	
	public final boolean hasListener(Entity2 l)
	{
		if(listeners == null) return false;
		return listeners.contains(l);
	}
	
	public final boolean isStopped()
	{
		return stopped;
	}
	
	public final boolean isThrown()
	{
		return thrown;
	}
	
	/**
	 * Source is written by name only and data only when it is a String, so other payloads are
	 * dropped; the message passes through Storage.escape.
	 */
	public final void writeTo(DataWriter dw)
	{
		dw.begin("Event");
		if(source != null) dw.write(SOURCE, source.name);
		dw.write(TYPE, type.name());
		dw.write(MESSAGE, Storage.escape(message));
		if(data instanceof String) dw.write(DATA, (String)data);
		dw.end();
	}
	
	/**
	 * Reads name/value pairs in any order. Missing fields fall back to an empty source name, type
	 * NONE, an empty message and null data. An unmatched opening tag only posts a data_cast_fail
	 * error, and parsing continues. EventType.valueOf throws IllegalArgumentException for a name
	 * not in the enum, and data always comes back as a String or null.
	 */
	public static Event parse(String str)
	{
		String src = "";
		String typ = "NONE";
		String mes = "";
		String dat = null;
		DataReader dr = new DataReader(str);
		String tag = dr.readTag();
		if(!tag.equals(INIT))
		{
			ErrorReport er = ErrorReport.fromKey("data_cast_fail");
			er.addDetail(dr.readTag()+" =/= "+INIT);
			post(null, EventType.ERROR, "data_cast_fail", er);
		}
		while(dr.hasNext())
		{
			tag = dr.next();
			// Each known tag consumes the next token as its value; an unknown tag consumes nothing
			// more, so the loop moves on one token at a time.
			if(tag.equals(SOURCE)) src = dr.next();
			else if(tag.equals(TYPE)) typ = dr.next();
			else if(tag.equals(MESSAGE)) mes = dr.next();
			else if(tag.equals(DATA)) dat = dr.next();
		}
		return new Event(new Entity2(src), EventType.valueOf(typ), mes, dat);
	}
	
	/**
	 * Must run before any other static method here; calling it again replaces every list, which
	 * drops all registrations.
	 */
	public static void initListeners()
	{
		defaultSource = new Entity2("NULL");
		gameListeners = new ArrayList();
		keyboardListeners = new ArrayList();
		mouseListeners = new ArrayList();
		controllerListeners = new ArrayList();
		motionListeners = new ArrayList();
		guiListeners = new ArrayList();
		networkListeners = new ArrayList();
		errorListeners = new ArrayList();
	}
	
	/**
	 * Adds e to the list for t unless an equal entity is already there, then re-sorts by the
	 * elements' natural ordering. Because dispatch walks from the end, the entity that sorts last
	 * is reached first. Types without a list are ignored.
	 */
	public static void register(Entity2 e, EventType t)
	{
		if(t == EventType.GAME)
		{
			if(!gameListeners.contains(e))
			{
				if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.VERBOSE, "Registered game event listener: "+e.describe());
				gameListeners.add(e);
				Collections.sort(gameListeners);
			}
		}
		else if(t == EventType.KEYBOARD)
		{
			if(!keyboardListeners.contains(e))
			{
				if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.VERBOSE, "Registered keyboard event listener: "+e.describe());
				keyboardListeners.add(e);
				Collections.sort(keyboardListeners);
			}
		}
		else if(t == EventType.MOUSE)
		{
			if(!mouseListeners.contains(e))
			{
				if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.VERBOSE, "Registered mouse event listener: "+e.describe());
				mouseListeners.add(e);
				Collections.sort(mouseListeners);
			}
		}
		else if(t == EventType.CONTROLLER)
		{
			if(!controllerListeners.contains(e))
			{
				if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.VERBOSE, "Registered controller event listener: "+e.describe());
				controllerListeners.add(e);
				Collections.sort(controllerListeners);
			}
		}
		else if(t == EventType.MOTION)
		{
			if(!motionListeners.contains(e))
			{
				if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.VERBOSE, "Registered motion event listener: "+e.describe());
				motionListeners.add(e);
				Collections.sort(motionListeners);
			}
		}
		else if(t == EventType.GUI)
		{
			if(!guiListeners.contains(e))
			{
				if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.VERBOSE, "Registered gui event listener: "+e.describe());
				guiListeners.add(e);
				Collections.sort(guiListeners);
			}
		}
		else if(t == EventType.NETWORK)
		{
			if(!networkListeners.contains(e))
			{
				if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.VERBOSE, "Registered network event listener: "+e.describe());
				networkListeners.add(e);
				Collections.sort(networkListeners);
			}
		}
		else if(t == EventType.ERROR)
		{
			if(!errorListeners.contains(e))
			{
				if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.VERBOSE, "Registered error event listener: "+e.describe());
				errorListeners.add(e);
				Collections.sort(errorListeners);
			}
		}
	}
	
	/**
	 * Removes e from every list, where unregister touches only one, and clears
	 * InputManager2.activeScene if it was e; a list that does not hold e is left unchanged.
	 */
	public static void deregister(Entity2 e)
	{
		if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.VERBOSE, "Deregistered event listener: "+e.describe());
		if(InputManager2.activeScene == e) InputManager2.activeScene = null;
		gameListeners.remove(e);
		keyboardListeners.remove(e);
		mouseListeners.remove(e);
		controllerListeners.remove(e);
		motionListeners.remove(e);
		guiListeners.remove(e);
		networkListeners.remove(e);
		errorListeners.remove(e);
	}
	
	/**
	 * Removes e only from the list for t. Types without a list match no case and change nothing,
	 * though activeScene is still cleared when it equals e.
	 */
	public static void unregister(EventType t, Entity2 e)
	{
		if(InputManager2.activeScene == e) InputManager2.activeScene = null;
		switch(t)
		{
			case GAME:
				gameListeners.remove(e);
				break;
			case KEYBOARD:
				keyboardListeners.remove(e);
				break;
			case MOUSE:
				mouseListeners.remove(e);
				break;
			case CONTROLLER:
				controllerListeners.remove(e);
				break;
			case MOTION:
				motionListeners.remove(e);
				break;
			case GUI:
				guiListeners.remove(e);
				break;
			case NETWORK:
				networkListeners.remove(e);
				break;
			case ERROR:
				errorListeners.remove(e);
				break;
		}
	}
	
	private static int gameListenerCount()
	{
		return gameListeners.size();
	}
	
	private static int keyboardListenerCount()
	{
		return keyboardListeners.size();
	}
	
	private static int mouseListenerCount()
	{
		return mouseListeners.size();
	}
	
	private static int controllerListenerCount()
	{
		return controllerListeners.size();
	}
	
	public static int motionListenerCount()
	{
		return motionListeners.size();
	}
	
	private static int guiListenerCount()
	{
		return guiListeners.size();
	}
	
	private static int networkListenerCount()
	{
		return networkListeners.size();
	}
	
	private static int errorListenerCount()
	{
		return errorListeners.size();
	}
	
	/**
	 * Leaves data null.
	 */
	private static void post(Entity2 e, EventType t, String m)
	{
		Event evt = new Event(e, t, m);
		dispatch(evt);
	}
	
	public static void post(Entity2 e, EventType t, String m, Object d)
	{
		Event evt = new Event(e, t, m, d);
		dispatch(evt);
	}
	
	/**
	 * Delivers evt synchronously to the list for its type, from the last index down, skipping
	 * inactive entities and returning as soon as a handler stops it. Any exception from a handler
	 * ends delivery, is printed and logged, and posts an event_throw_fail ERROR event. The message
	 * check keeps a failure while delivering that same event from posting yet another one.
	 */
	public static void dispatch(Event evt)
	{
		// thrown is set before the stopped check, so an event stopped before dispatch can never be
		// delivered later.
		if(evt.thrown) return;
		evt.thrown = true;
		evt.cancelled = false;
		if(evt.source == null) evt.source = defaultSource;
		if(evt.stopped) return;
		if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.VERBOSE, "Throwing event: "+evt.source.name+", "+evt.type+", "+evt.message);
		try
		{
			if(evt.type == EventType.GAME)
			{
				// Walking backwards lets the last element in sort order handle first: with
				// listeners sorted as A, B, C, C sees the event first and can stop it before B and
				// A.
				for(int i = gameListeners.size()-1; i >= 0; i--)
				{
					Entity2 c = (Entity2)gameListeners.get(i);
					if(c.isActive())
					{
						c.handleEvent(evt);
						if(evt.stopped) return;
					}
				}
			}
			else if(evt.type == EventType.KEYBOARD)
			{
				for(int i = keyboardListeners.size()-1; i >= 0; i--)
				{
					Entity2 c = (Entity2)keyboardListeners.get(i);
					if(c.isActive())
					{
						c.handleEvent(evt);
						if(evt.stopped) return;
					}
				}
			}
			else if(evt.type == EventType.MOUSE)
			{
				for(int i = mouseListeners.size()-1; i >= 0; i--)
				{
					Entity2 c = (Entity2)mouseListeners.get(i);
					if(c.isActive())
					{
						c.handleEvent(evt);
						if(evt.stopped) return;
					}
				}
			}
			else if(evt.type == EventType.CONTROLLER)
			{
				for(int i = controllerListeners.size()-1; i >= 0; i--)
				{
					Entity2 c = (Entity2)controllerListeners.get(i);
					if(c.isActive())
					{
						c.handleEvent(evt);
						if(evt.stopped) return;
					}
				}
			}
			else if(evt.type == EventType.MOTION)
			{
				for(int i = motionListeners.size()-1; i >= 0; i--)
				{
					Entity2 c = (Entity2)motionListeners.get(i);
					if(c.isActive())
					{
						c.handleEvent(evt);
						if(evt.stopped) return;
					}
				}
			}
			else if(evt.type == EventType.GUI)
			{
				// Example of the clamp: with three listeners, i starts at 2; if that handler
				// removes two entities, size becomes 1, so on the next pass i = 1 is clamped to 0.
				for(int i = guiListeners.size()-1; i >= 0; i--)
				{
					// a listener may have removed others from the list while handling the event
					if(i >= guiListeners.size()) i = guiListeners.size()-1;
					Entity2 c = (Entity2)guiListeners.get(i);
					if(c.isActive())
					{
						c.handleEvent(evt);
						if(evt.stopped) return;
					}
				}
			}
			else if(evt.type == EventType.NETWORK)
			{
				for(int i = networkListeners.size()-1; i >= 0; i--)
				{
					Entity2 c = (Entity2)networkListeners.get(i);
					if(c.isActive())
					{
						c.handleEvent(evt);
						if(evt.stopped) return;
					}
				}
				// Core.handleEvent is the last receiver for network events that no listener
				// stopped.
				if(!evt.stopped) Core.handleEvent(evt);
			}
			else if(evt.type == EventType.ERROR)
			{
				for(int i = errorListeners.size()-1; i >= 0; i--)
				{
					Entity2 c = (Entity2)errorListeners.get(i);
					if(c.isActive())
					{
						c.handleEvent(evt);
						if(evt.stopped) return;
					}
				}
				// Error events likewise fall through to Core when no listener stopped them.
				if(!evt.stopped) Core.handleEvent(evt);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.MAJOR, "Error throwing event: "+evt.source.name+", "+evt.type+", "+evt.message);
			if(!"event_throw_fail".equals(evt.message)) post(null, EventType.ERROR, "event_throw_fail", ErrorReport.fromKey("event_throw_fail"));
		}
	}
	
	/**
	 * register sorts only when an entity is added, so this re-sorts every list after the ordering
	 * of already registered entities changes; a failing comparison is logged rather than thrown.
	 */
	public static void sortListeners()
	{
		try
		{
			Collections.sort(gameListeners);
			Collections.sort(keyboardListeners);
			Collections.sort(mouseListeners);
			Collections.sort(controllerListeners);
			Collections.sort(motionListeners);
			Collections.sort(guiListeners);
			Collections.sort(networkListeners);
			Collections.sort(errorListeners);
		}
		catch(Exception e)
		{
			Log.post(LogLevel.MAJOR, "Error sorting event listeners!");
			Log.post(LogLevel.MAJOR, ErrorReport.stackTraceOf(e));
		}
	}
	
	/**
	 * Logs only the game, mouse and GUI lists, and only when debug logging is on or the platform
	 * is DESKTOP.
	 */
	public static void printListeners()
	{
		if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.MAJOR, "Printing game listeners. Size: "+gameListeners.size());
		for(Iterator i = gameListeners.iterator(); i.hasNext();)
		{
			Entity2 c = (Entity2)i.next();
			if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.MAJOR, c.describe());
		}
		if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.MAJOR, "Printing mouse listeners. Size: "+mouseListeners.size());
		for(Iterator i = mouseListeners.iterator(); i.hasNext();)
		{
			Entity2 c = (Entity2)i.next();
			if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.MAJOR, c.describe());
		}
		if(Log.debugEnabled || Core.platform == Platform.DESKTOP) Log.post(LogLevel.MAJOR, "Printing gui listeners. Size: "+guiListeners.size());
		for(Iterator i = guiListeners.iterator(); i.hasNext();)
		{
			Entity2 c = (Entity2)i.next();
			if(Log.debugEnabled || Core.platform == Platform.DESKTOP)  Log.post(LogLevel.MAJOR, c.describe());
		}
	}
	
	/**
	 * Leaves every field at its default: source, type and message are null, and all flags are
	 * false.
	 */
	public Event()
	{
	}
	
	/**
	 * Hashes the UTF-8 key with SHA-1 and keeps the first 16 of its 20 bytes as an AES-128 key, so
	 * any key string gives a valid key length. The UTF-8 message is encrypted with PKCS5 padding,
	 * and Core.host.encode turns the bytes into a string. On any failure it prints the stack trace
	 * and returns null.
	 */
	public static String encrypt(String message, String key)
	{
		try
		{
			MessageDigest sha = null;
			    
			byte[] keyBytes = key.getBytes("UTF-8");
			sha = MessageDigest.getInstance("SHA-1");
			keyBytes = sha.digest(keyBytes);
			keyBytes = Arrays.copyOf(keyBytes, 16);
			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			byte[] encryptedBytes = cipher.doFinal(message.getBytes("UTF-8"));
			return Core.host.encode(encryptedBytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	 
	/**
	 * Reverses encrypt: it derives the same 16-byte key, so only the same key string decrypts,
	 * then decodes the input through Core.host.decode and decrypts it. The result is built with
	 * the platform default charset. Returns null on any failure, such as invalid padding from a
	 * wrong key.
	 */
	public static String decrypt(String encryptedBytes, String key)
	{
		try
		{
			MessageDigest sha = null;
			    
			byte[] keyBytes = key.getBytes("UTF-8");
			sha = MessageDigest.getInstance("SHA-1");
			keyBytes = sha.digest(keyBytes);
			keyBytes = Arrays.copyOf(keyBytes, 16);
			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] decryptedBytes = cipher.doFinal(Core.host.decode(encryptedBytes));
			return new String(decryptedBytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
