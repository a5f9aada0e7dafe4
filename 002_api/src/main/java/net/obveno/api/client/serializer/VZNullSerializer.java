/*
 * Deserializer that discards the response body and always returns null.
 */
package net.obveno.api.client.serializer;

public class VZNullSerializer implements VZSerializerInterface<Object> {
    @Override
    public Object deserialize(String string) {
        return null;
    }
}
