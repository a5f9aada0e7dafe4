/*
 * Pins the outputs of three helpers in Tools to exact strings: token encryption, list joining and
 * login token building.
 */
package net.obveno.api.tests;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import net.obveno.api.tools.Tools;

public class TestTools extends TestCase {

    public void testGetEncryptedLoginToken() {
        // Fixed inputs give a fixed output, so any change to the encryption or its encoding breaks
        // this assertion.
        String loginToken = Tools.getEncryptedLoginToken("dummy@gmail.com", "mySecretPassword0123", "4b9eb6a8517633a470d7bcd293aa89ae");
        assertEquals("YCf4IARDvNBSRZ3nRXZVz9fFipKYJM7Ho1ZvsO0sx+SApstPG0g3fvMpH01YX+ob", loginToken);
    }

    public void testJoin() {
        List<String> list = new ArrayList<String>();
        // An empty list joins to an empty string, one item gets no separator, and two items get
        // exactly one.
        assertEquals("", Tools.join(list, ";"));
        list.add("Hello");
        assertEquals("Hello", Tools.join(list, ";"));
        list.add("World");
        assertEquals("Hello;World", Tools.join(list, ";"));
    }

    public void testCreateLoginToken() throws UnsupportedEncodingException {
        String token = Tools.createLoginToken("hinz.kunz@test.com", "password1234");
        // The token is the UTF-8 URL-encoded mail and password joined by an ampersand, so reserved
        // characters in either cannot break the split.
        assertEquals(URLEncoder.encode("hinz.kunz@test.com", "UTF-8") + "&" + URLEncoder.encode("password1234", "UTF-8"), token);
    }

}
