// uBlock filters, video ads: a bundled subset of its domain rules, in the list's own syntax.
var UBLOCK_VIDEO = `! Title: uBlock filters - video ads (bundled subset)
||imasdk.googleapis.com^
||pubads.g.doubleclick.net^
||innovid.com^
||spotxchange.com^
||springserve.com^
||tremorhub.com^
||teads.tv^
||jwpltx.com^
`;
