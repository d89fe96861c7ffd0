package com.fensato.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BrowserPolicyTest {
    private static void refused(String input, String message) {
        try { BrowserPolicy.address(input); fail(input); } catch (IllegalArgumentException e) { assertEquals(message, e.getMessage()); }
    }

    @Test
    public void addressOpensSitesSearchesWordsAndRefusesTheRest() {
        assertEquals("https://example.org", BrowserPolicy.address("  example.org "));
        assertEquals("https://example.org/a?b=1", BrowserPolicy.address("http://example.org/a?b=1"));
        assertEquals("https://duckduckgo.com/?q=private+browser", BrowserPolicy.address("private browser"));
        assertEquals("https://duckduckgo.com/?q=localhost", BrowserPolicy.address("localhost"));
        // Dotted input that is no HTTPS address (login details) becomes a search.
        assertEquals("https://duckduckgo.com/?q=me%40example.org", BrowserPolicy.address("me@example.org"));
        String length = "Enter a website or search up to 4,096 characters.";
        refused(null, length); refused("   ", length); refused("a".repeat(4097), length);
        assertEquals("https://duckduckgo.com/?q=" + "a".repeat(4096), BrowserPolicy.address("a".repeat(4096)));
        String scheme = "Only secure websites can be opened. File and external-app links are blocked.";
        refused("file:///sdcard/x.html", scheme); refused("intent://scan#Intent;end", scheme); refused("javascript:alert(1)", scheme);
    }

    @Test
    public void secureAcceptsOnlyPlainHttpsAddresses() {
        assertEquals("https://xn--bcher-kva.de/", BrowserPolicy.secure("https://bücher.de/"));
        assertTrue(BrowserPolicy.allowed("https://example.org:8443/x"));
        for (String bad : new String[] {"http://example.org", "https://user:pw@example.org/", "https:///path",
                "https://bücher.de:8443/", "ftp://example.org", "not a url"}) {
            assertFalse(bad, BrowserPolicy.allowed(bad));
            try { BrowserPolicy.secure(bad); fail(bad); } catch (IllegalArgumentException e) {
                assertEquals("Use an HTTPS web address without embedded login details.", e.getMessage());
            }
        }
    }

    @Test
    public void hostIsLowerCaseOrEmpty() {
        assertEquals("www.example.org", BrowserPolicy.host("https://WWW.Example.org/path"));
        assertEquals("", BrowserPolicy.host("about:blank"));
        assertEquals("", BrowserPolicy.host("%%"));
    }

    @Test
    public void filenameKeepsASafeLastSegment() {
        assertEquals("download", BrowserPolicy.filename(null));
        assertEquals("download", BrowserPolicy.filename("dir/  "));
        assertEquals("report.pdf", BrowserPolicy.filename("C:\\Users\\me\\report.pdf"));
        assertEquals("a_b_c_d_e_f_g_.txt", BrowserPolicy.filename("a<b>c:d\"e|f?g*.txt"));
        assertEquals("x\u0001y".replace('\u0001', '_'), BrowserPolicy.filename("x\u0001y"));
        assertEquals(150, BrowserPolicy.filename("n".repeat(200)).length());
    }
}
