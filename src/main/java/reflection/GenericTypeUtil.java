/*
 * Reads a type argument from the first interface that an object's class directly implements,
 * returning null whenever it cannot.
 */
package reflection;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import log.Logger;

public class GenericTypeUtil {

    public static Class getGenericClass(Object object, int index) {
        Class genericsClass = null;
        if (object != null) {
            try {
                Class<?> objClass = object.getClass();
                Type[] genericTypes = objClass.getGenericInterfaces();
                if (genericTypes != null && genericTypes.length > 0 && genericTypes[0] != null && (genericTypes[0] instanceof ParameterizedType)) {
                    Type[] types = ((ParameterizedType) (genericTypes[0])).getActualTypeArguments();
                    if (types != null && types.length > index) {
                        // For a class implementing Foo<String, Integer>, index 1 yields
                        // Integer.class. An argument that is itself parameterized, or is a type
                        // variable, fails the cast; the catch logs that and null is returned.
                        genericsClass = (Class) types[index];
                    }
                }
            } catch (Throwable e) {
                Logger.d("TypeUtil", "get generics class exception " + e);
            }
        }

        return genericsClass;
    }
}
