/*
 * Turns a JSON response string into a Comments object by parsing the whole string and handing the
 * resulting object straight to the Comments constructor, with no result or meta checks; any JSON
 * parse error is printed and rethrown wrapped in VZSerializerException.
 */
package net.obveno.api.client.serializer;

import net.obveno.api.client.exceptions.VZSerializerException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Comments;

import org.json.JSONException;
import org.json.JSONObject;

public class VZSerializerComments implements VZSerializerInterface<Comments> {
    @Override
    public Comments deserialize(String string) throws VZSerializerException, VZServerException {
        try {
            JSONObject jo = new JSONObject(string);
            return new Comments(jo);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new VZSerializerException(e);
        }
    }
}
