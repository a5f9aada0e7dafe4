/*
 * Sorts four parameters with their natural ordering and checks that each lands at a fixed
 * position.
 */
package net.obveno.api.tests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import net.obveno.api.requests.Parameter;

public class TestParameter extends TestCase {

    /**
     * The values are arbitrary; the fourth holds commas and a non-ASCII character.
     */
    Parameter p1 = new Parameter("login_token", "ergerigijgig");
    Parameter p2 = new Parameter("auth_token", "gergegrgagw");
    Parameter p3 = new Parameter("signature", "adsdjoergjeorg");
    Parameter p4 = new Parameter("text", "no,gon,\u00fcpnhz,z");

    public void testCompare() {

        List<Parameter> ps = setupList();
        Collections.sort(ps);

        // Compared with != so the test needs the very same instances back, not equal copies; the
        // expected order puts text ahead of signature.
        if(ps.get(0) != p2) fail(p2 + " should be at 0, not " + ps.get(0));
        if(ps.get(1) != p1) fail(p1 + " should be at 1, not " + ps.get(1));
        if(ps.get(2) != p4) fail(p4 + " should be at 2, not " + ps.get(2));
        if(ps.get(3) != p3) fail(p3 + " should be at 3, not " + ps.get(3));

    }

    private List<Parameter> setupList() {
        List<Parameter> ps = new ArrayList<Parameter>();
        ps.add(p1);
        ps.add(p2);
        ps.add(p3);
        ps.add(p4);
        return ps;
    }

}
