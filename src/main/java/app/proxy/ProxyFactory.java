/*
 * Builds a java.lang.reflect.Proxy for a single interface. Its handler answers equals, hashCode
 * and toString itself. Any other method is logged and returns defaultValue of its return type. The
 * match is on the method name only, so an interface method with one of those names, whatever its
 * parameters, gets the same answers.
 */
package app.proxy;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import log.Logger;

/**
 * Stands a do-nothing object in for an interface that has no implementation: every call is
 * logged and answers the type's default (null, false, 0). Object's own methods behave as for a
 * plain object.
 */
public final class ProxyFactory {

    private ProxyFactory() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> T create(@NonNull final Class<T> iface) {
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "equals":
                        // Identity only: a proxy equals itself and nothing else, not even another
                        // proxy of the same interface.
                        return args != null && args.length == 1 && proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        // For an interface named Foo this gives "NoOpFoo".
                        return "NoOp" + iface.getSimpleName();
                    default:
                        Logger.d("ProxyFactory", "no implementation of %s.%s", iface.getSimpleName(), method.getName());
                        // Proxy unboxes the result for a primitive return type, so returning null
                        // there would throw NullPointerException; defaultValue avoids that.
                        return defaultValue(method.getReturnType());
                }
            }
        });
    }

    /**
     * Each primitive gets a zero boxed in its exact wrapper, since Proxy casts the result to that
     * wrapper. An Integer returned for a long method would throw ClassCastException.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        // Every other primitive was handled above, so only int reaches this line.
        return 0;
    }
}
