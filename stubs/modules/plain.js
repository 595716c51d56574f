// A module without the entry function sasRun.
var plain = true;
