package net.obveno.api.client.serializer;

import net.obveno.api.client.exceptions.VZSerializerException;
import net.obveno.api.client.exceptions.VZServerException;

/**
 * Interface for response serializers.
 */
public interface VZSerializerInterface<T> {
    /**
     * Deserializes a String containing a JSON formatted API response to its response object.
     * Throws {@link VZSerializerException} on errors during the deserialization.
     * Throws {@link VZServerException} if the API server has reported errors.
     *
     * @param string The JSON object to be converted.
     * @return The deserialized response object.
     */
    T deserialize(String string) throws VZSerializerException, VZServerException;
}
