/*
 * Turns typed input into an HTTPS URL or a search URL, and validates HTTPS URLs that carry no
 * login details. address routes all URLs through secure, while allowed and host wrap validation
 * and parsing so callers get false or "" instead of an exception. filename reduces a suggested
 * name to a single sanitized path segment.
 */
package com.fensato.browser;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

final class BrowserPolicy {
    static String address(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty() || value.length() > 4096) throw new IllegalArgumentException("Enter a website or search up to 4,096 characters.");
        // Any scheme other than http or https is rejected, for example "file:" or "intent:". A host
        // with a port ("example.org:8443/a") and a word before ": " ("define: privacy") are no scheme.
        if (value.matches("(?i)^[a-z][a-z0-9+.-]*:(?!\\d+([/?#].*)?$|\\s).*") && !value.matches("(?i)^https?://.*")) throw new IllegalArgumentException("Only secure websites can be opened. File and external-app links are blocked.");
        if (value.matches("(?i)^https?://.*")) return secure(value.replaceFirst("(?i)^http://", "https://"));
        if (!value.matches(".*\\s.*") && value.contains(".")) try { return secure("https://" + value); } catch (Exception ignored) {}
        // UTF-8 is always supported, so this exception is not expected.
        try { return "https://duckduckgo.com/?q=" + URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    static String secure(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getRawAuthority() == null || uri.getRawAuthority().contains("@")) throw new Exception();
            // getHost is null for authorities URI cannot parse as a server name, such as non-ASCII
            // names. These are converted with IDN.toASCII and the URI is rebuilt with the raw
            // path, query and fragment. A colon in such an authority is rejected.
            String host = uri.getHost(); if (host == null) { String authority = uri.getRawAuthority(); if (authority.contains(":")) throw new Exception(); host = IDN.toASCII(authority); uri = new URI("https://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment())); }
            if (host.isEmpty()) throw new Exception();
            return uri.toASCIIString();
        } catch (Exception e) { throw new IllegalArgumentException("Use an HTTPS web address without embedded login details."); }
    }

    static boolean allowed(String value) { try { secure(value); return true; } catch (Exception ignored) { return false; } }
    /**
     * Unparsable or hostless input returns "", since a null host throws inside the try.
     */
    static String host(String value) { try { return new URI(value).getHost().toLowerCase(Locale.ROOT); } catch (Exception ignored) { return ""; } }

    static String filename(String value) {
        String name = value == null ? "download" : value.replace('\\', '/');
        // Keeps only the last segment after backslashes become slashes, then replaces reserved and
        // control characters; for example, "C:\dir\a?.txt" becomes "a_.txt".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[<>:\"/\\\\|?*\\p{Cntrl}]", "_");
        if (name.trim().isEmpty()) name = "download";
        // Blank names become "download", and every name is cut to at most 150 characters.
        return name.substring(0, Math.min(150, name.length()));
    }
}
