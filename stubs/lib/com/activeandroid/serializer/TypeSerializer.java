// Stand-in for ActiveAndroid's TypeSerializer: converts a field type the store cannot hold to one it
// can (registered through the AA_SERIALIZERS manifest meta-data).
package com.activeandroid.serializer;

public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
