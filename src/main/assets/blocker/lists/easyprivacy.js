// EasyPrivacy (trackers): a bundled subset of its domain rules, in the list's own syntax.
var EASYPRIVACY = `[Adblock Plus 2.0]
! Title: EasyPrivacy (bundled subset)
! Tracking servers
||google-analytics.com^
||scorecardresearch.com^
||quantserve.com^
||hotjar.com^
||mixpanel.com^
||chartbeat.com^
||omtrdc.net^
||demdex.net^
||segment.io^
||hs-analytics.net^
||nr-data.net^
||clarity.ms^
`;
