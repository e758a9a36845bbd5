package com.hg.android.cocos2dx.nativegame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native game library (C++ on cocos2d-x), which is not part of this project.
 * Its shadows answer every native method of the Java side by recording the call here, where tests
 * and the example start read it.
 */
public class NativeGame {

	/** One native call: the Java method's name and its arguments. */
	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		/** The string arguments of a NativeMessageHandler event (element 3), or null. */
		public String[] strings() {
			return (String[]) args[3];
		}

		/** The byte payload of a NativeMessageHandler event (element 4), or null. */
		public byte[] data() {
			return (byte[]) args[4];
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				Object a = args[i];
				if (i > 0) sb.append(", ");
				if (a instanceof String[]) sb.append(Arrays.toString((String[]) a));
				else if (a instanceof byte[]) sb.append("byte[").append(((byte[]) a).length).append(']');
				else sb.append(a);
			}
			return sb.append(')').toString();
		}
	}

	/** Called with each call as it arrives; the example start prints them. */
	public interface Listener {
		void onNativeCall(Call call);
	}

	private static final List<Call> sCalls = new ArrayList<Call>();
	private static Listener sListener;

	/**
	 * The listener runs inside the lock on the caller's thread, before record returns.
	 */
	public static synchronized void record(String name, Object... args) {
		Call call = new Call(name, args);
		sCalls.add(call);
		if (sListener != null) {
			sListener.onNativeCall(call);
		}
	}

	public static synchronized List<Call> calls() {
		// A copy, so a later record or clear leaves the returned list unchanged; the Call objects
		// are shared.
		return new ArrayList<Call>(sCalls);
	}

	/** The calls with this name (for NativeMessageHandler: "manager/event"), oldest first. */
	public static synchronized List<Call> calls(String name) {
		List<Call> found = new ArrayList<Call>();
		for (Call call : sCalls) {
			if (call.name.equals(name)) {
				found.add(call);
			}
		}
		return found;
	}

	/** The names of all calls so far, oldest first. */
	public static synchronized List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Call call : sCalls) {
			names.add(call.name);
		}
		return names;
	}

	public static synchronized void clear() {
		sCalls.clear();
	}

	public static synchronized void setListener(Listener listener) {
		sListener = listener;
	}
}
