// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): Config, a set of options read by key.
package androidx.camera.core.impl;

public interface Config {
    <ValueT> ValueT retrieveOption(Option<ValueT> id, ValueT valueIfMissing);

    final class Option<T> {
        private final String id;
        private final Class<?> valueClass;

        private Option(String id, Class<?> valueClass) {
            this.id = id;
            this.valueClass = valueClass;
        }

        public static <T> Option<T> create(String id, Class<?> valueClass) {
            return new Option<>(id, valueClass);
        }

        public String getId() {
            return id;
        }

        public Class<?> getValueClass() {
            return valueClass;
        }
    }
}
