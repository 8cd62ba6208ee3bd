/*
 * Stand-in for hutool 3.2.3's com.xiaoleilu.hutool.lang.Caller, which comes first on the class
 * path and so takes the place of the jar's class. The jar's Caller reads the calling class through
 * sun.reflect.Reflection, which neither Android nor Java 9 and later have, so hutool's logging,
 * and with it every HttpRequest, failed in its static initializer (NoClassDefFoundError). This one
 * reads the calling classes from the stack trace.
 */
package com.xiaoleilu.hutool.lang;

public class Caller {

    /**
     * Stack frames of classAt and of the method here that calls it: the frame at OFFSET is the
     * method that asks.
     */
    private static final int OFFSET = 2;

    /**
     * The class whose method called the method that asks.
     */
    public static Class<?> getCaller() {
        return classAt(OFFSET + 1);
    }

    /**
     * One call further up than {@link #getCaller()}.
     */
    public static Class<?> getCallerCaller() {
        return classAt(OFFSET + 2);
    }

    /**
     * The class depth calls above the method that asks (0 is that method's own class).
     */
    public static Class<?> getCaller(int depth) {
        return classAt(OFFSET + depth);
    }

    public static boolean isCalledBy(Class<?> clazz) {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().equals(clazz.getName())) {
                return true;
            }
        }
        return false;
    }

    private static Class<?> classAt(int index) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (index >= stack.length) {
            return null;
        }
        try {
            return Class.forName(stack[index].getClassName(), false, Caller.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
