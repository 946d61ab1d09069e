/*
 * Class loader whose parent is the context's loader. Names the parent cannot resolve are defined
 * by native code, using the int handle (cookie) that open returns. release closes that handle at
 * most once, and finalize calls it.
 */
package com.welnevel.videodownloader;

import android.content.Context;

// Defines classes through the native "ld" library.
public class Loader extends ClassLoader {
	static {
		System.loadLibrary("ld");
	}
	
	private int cookie;
	
	private static native int open(Context context);
	
	private static native Class defineClass(String name, ClassLoader loader, int cookie);
	
	private static native void close(int cookie);
	
	public Loader(Context context) {
		super(context.getClassLoader());
		// A cookie of 0 means no native handle, and findClass refuses to work without one.
		cookie = open(context);
	}
	
	@Override
	public Class loadClass(String name) throws ClassNotFoundException {
		// Only delegates; standard parent delegation reaches findClass below when the parent lacks
		// the class.
		return super.loadClass(name);
	}
	
	@Override
	protected Class findClass(String name) throws ClassNotFoundException {
		if (cookie == 0)
			throw new IllegalStateException("cookie can't be null");
		
		Class klass = defineClass(name, this, cookie);
		// Native code signals an unknown name with null, which becomes the usual
		// ClassNotFoundException.
		if (klass == null)
			throw new ClassNotFoundException();
		return klass;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}
	
	protected void release() {
		if (cookie != 0)
			close(cookie);
		// Zeroing after close makes a second release, for example from finalize after an explicit
		// call, do nothing.
		cookie = 0;
	}
}
