// EasyList (ads): a bundled subset of its domain rules, in the list's own syntax.
var EASYLIST = `[Adblock Plus 2.0]
! Title: EasyList (bundled subset)
! Ad servers
||doubleclick.net^
||googlesyndication.com^
||googleadservices.com^
||adnxs.com^
||adsrvr.org^
||amazon-adsystem.com^
||criteo.com^
||criteo.net^
||outbrain.com^
||taboola.com^
||pubmatic.com^
||rubiconproject.com^
||openx.net^
||media.net^
||moatads.com^
||smartadserver.com^
`;
